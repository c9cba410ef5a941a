/*
 * Tests the main screen's history and gallery tabs, DownloadStore's persistence and its handling
 * of finished downloads, and DownloadItem's JSON form, with AndroidDownloadManager installed as
 * the DownloadManager shadow. Before each test the store is rebuilt through restart, the cursor
 * list and FileProvider's root cache are cleared, and dm is fetched anew. Tests enqueue real
 * requests, set their status directly on the shadow, and mark them finished by broadcasting
 * ACTION_DOWNLOAD_COMPLETE through complete. waitFor, row and restart are static so
 * DownloadActivityTest shares them; waitFor advances the main looper while polling because the
 * checked state changes over time.
 */
package io.zne.instadownload;

import static android.app.DownloadManager.STATUS_FAILED;
import static android.app.DownloadManager.STATUS_PENDING;
import static android.app.DownloadManager.STATUS_RUNNING;
import static android.app.DownloadManager.STATUS_SUCCESSFUL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static io.zne.instadownload.model.MediaInfo.MediaType.IMAGE;
import static io.zne.instadownload.model.MediaInfo.MediaType.VIDEO;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.zne.instadownload.cache.DownloadStore;
import io.zne.instadownload.model.DownloadItem;
import io.zne.instadownload.model.MediaInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

/** Finished downloads in the history and gallery tabs and the store, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidDownloadManager.class)
public class DownloadJobsTest {

    /**
     * Folder names passed to getExternalFilesDir: downloads land in one, video thumbnails in the
     * other.
     */
    private static final String DOWNLOADS = Environment.DIRECTORY_DOWNLOADS, PICTURES = Environment.DIRECTORY_PICTURES;

    /**
     * Both fields are reset in cleanStore before each test.
     */
    private Context app;
    private DownloadManager dm;

    @Before
    public void cleanStore() {
        app = RuntimeEnvironment.getApplication();
        restart(); // on the fresh cache folder of this test
        // Cleared after restart, so assertCursorsClosed only looks at cursors handed out from here
        // on.
        AndroidDownloadManager.CURSORS.clear();
        dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // FileProvider keeps each authority's roots, which would point into an earlier test's folders
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * Polls for up to 10 s of real time: each round runs main-looper tasks due within the next 100
     * ms of looper time, tests the condition, then sleeps 10 ms of real time; a condition that
     * never holds ends in an AssertionError "timed out".
     */
    static void waitFor(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("timed out");
    }

    /**
     * Waits until layout is done and a holder is bound at that position; a position outside the
     * shown range never gets one, which is why the scroll test scrolls first.
     */
    static View row(RecyclerView list, int position) {
        waitFor(() -> !list.isLayoutRequested() && list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Also fails when no cursor was ever handed out, so a test can't pass by never querying
     * DownloadManager.
     */
    static void assertCursorsClosed() {
        assertFalse(AndroidDownloadManager.CURSORS.isEmpty());
        for (Cursor cursor : AndroidDownloadManager.CURSORS) assertTrue(cursor.isClosed());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int icon(View row) {
        // Returns the resource id the thumb drawable was created from, e.g. R.drawable.ic_movie
        // for a video row.
        return shadowOf(((ImageView) row.findViewById(R.id.download_thumb)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Destination is the app's external Downloads folder under the given file name and the
     * description is the title plus " text"; the status is set on the shadow afterwards because a
     * Request carries none.
     */
    long enqueue(String title, String type, String file, int status) {
        long id = dm.enqueue(new DownloadManager.Request(Uri.parse("https://example.com/" + file))
                .setTitle(title).setDescription(title + " text").setMimeType(type)
                .setDestinationInExternalFilesDir(app, DOWNLOADS, file));
        request(id).setStatus(status);
        return id;
    }

    org.robolectric.shadows.ShadowDownloadManager.ShadowRequest request(long id) {
        return shadowOf(shadowOf(dm).getRequest(id));
    }

    void complete(long id) {
        // Sent as the system does when a download ends; idling afterwards lets the receiver run
        // before the test goes on.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives the video file one frame, in the middle of its 2 s. */
    void video(String file) {
        // The metadata and frame are keyed by the same absolute path that enqueue's destination
        // uses, so a retriever opened on the downloaded file finds them.
        String path = new File(app.getExternalFilesDir(DOWNLOADS), file).getAbsolutePath();
        addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "40");
        addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "30");
        // Frame times are in microseconds, so 1_000_000L is 1 s.
        ShadowMediaMetadataRetriever.addFrame(path, 1_000_000L, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
    }

    static DownloadItem item(MediaInfo.MediaType type, String mime, String file, String thumb) {
        MediaInfo info = new MediaInfo();
        info.setType(type);
        // The title is set to the file name; short code, description and URL stay null.
        info.setTitle(file);
        return new DownloadItem(info, mime, file, thumb);
    }

    static String json(DownloadItem item) throws Exception {
        StringWriter out = new StringWriter();
        item.writeTo(new JsonWriter(out));
        return out.toString();
    }

    /** A new start of the app: a new store that the Application loads. The store is a process-wide singleton. */
    static DownloadStore restart() {
        // With the singleton field cleared, running the Application's onCreate again sets the
        // store up as at process start, loading it from this test's cache folder.
        ReflectionHelpers.setStaticField(DownloadStore.class, "instance", null);
        RuntimeEnvironment.getApplication().onCreate();
        return DownloadStore.getInstance();
    }

    static String dump(DownloadStore store) throws Exception {
        // Needs at least two downloads and a pending item under id 7, as storeSurvivesRestart sets
        // up.
        return json(store.getDownloads().get(0)) + json(store.getDownloads().get(1)) + json(store.getPending(7)) + store.getHistory();
    }

    static DownloadItem top() {
        // Index 0 is the newest download: the gallery test shows the last one added first.
        return DownloadStore.getInstance().getDownloads().get(0);
    }

    static void jpeg(File dir, String name, int width) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // Height is fixed at 4 and only the width varies, so a shown bitmap's width tells
            // which file was decoded.
            Bitmap.createBitmap(width, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    static int shownWidth(View cell) {
        return ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.gallery_image)).getDrawable()).getBitmap().getWidth();
    }

    static MainActivity start(boolean gallery) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab 1 is the gallery; tab 0, the history, is shown when gallery is false.
        if (gallery) ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        return activity;
    }

    static void assertView(Intent intent, String file, String type) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Files are opened through the FileProvider content URI under its downloads root, with the
        // item's MIME type.
        assertEquals("content://io.zne.instadownload.fileprovider/downloads/" + file, intent.getDataString());
        assertEquals(type, intent.getType());
    }

    @Test
    public void completedDownloadMovesToGalleryOrIsRebuiltFromItsRow() throws Exception {
        MainActivity activity = start(true);
        DownloadStore store = DownloadStore.getInstance();
        long ok = enqueue("Instadownload - abc", "video/mp4", "abc.mp4", STATUS_SUCCESSFUL);
        long failed = enqueue("Instadownload - def", "image/jpeg", "def.jpg", STATUS_FAILED);
        store.putPending(ok, item(VIDEO, "video/mp4", "abc.mp4", "abc_thumb.jpg"));
        store.putPending(failed, item(IMAGE, "image/jpeg", "def.jpg", null));
        // A failed download's pending item is dropped without reaching the gallery; the successful
        // one moves there with its stored paths.
        complete(failed);
        assertNull(store.getPending(failed));
        assertTrue(store.getDownloads().isEmpty());
        complete(ok);
        assertNull(store.getPending(ok));
        assertEquals("abc.mp4", top().getDownloadPath());
        RecyclerView grid = activity.findViewById(R.id.gallery_rv);
        assertEquals(View.VISIBLE, row(grid, 0).findViewById(R.id.gallery_image_video_info).getVisibility());

        // This id has no pending item, so the download is rebuilt from its DownloadManager row:
        // title, description, MIME type and a path taken from the local URI, with short code and
        // URL null.
        complete(enqueue("A photo", "image/jpeg", "p.jpg", STATUS_SUCCESSFUL));
        assertEquals("{\"shortCode\":null,\"title\":\"A photo\",\"description\":\"A photo text\",\"type\":\"IMAGE\","
                + "\"mimeType\":\"image/jpeg\",\"url\":null,\"downloadPath\":\"p.jpg\",\"thumbPath\":null}", json(top()));

        // Must come before completion so the frame exists when the thumbnail is made from it; its
        // name comes from the title text after the prefix, "vid123".
        video("v.mp4");
        complete(enqueue("Instadownload - vid123", "video/mp4", "v.mp4", STATUS_SUCCESSFUL));
        assertEquals("{\"shortCode\":null,\"title\":\"Instadownload - vid123\",\"description\":\"Instadownload - vid123 text\","
                + "\"type\":\"VIDEO\",\"mimeType\":\"video/mp4\",\"url\":null,\"downloadPath\":\"v.mp4\","
                + "\"thumbPath\":\"vid123_thumb.jpg\"}", json(top()));
        // The thumbnail is the video's frame
        assertEquals(40, BitmapFactory.decodeFile(new File(app.getExternalFilesDir(PICTURES), "vid123_thumb.jpg").getPath()).getWidth());
        assertCursorsClosed();
    }

    @Test
    public void historyTabShowsEachDownloadAsDownloadManagerHasIt() throws Exception {
        DownloadStore store = DownloadStore.getInstance();
        long done = enqueue("Done", "image/jpeg", "d.jpg", STATUS_SUCCESSFUL);
        long failed = enqueue("Failed", "image/jpeg", "f.jpg", STATUS_FAILED);
        long running = enqueue("Running", "video/mp4", "r.mp4", STATUS_RUNNING);
        request(running).setTotalSize(2000);
        request(running).setBytesSoFar(500);
        long pending = enqueue("Pending", "video/mp4", "q.mp4", STATUS_PENDING);
        // Added in the order done, 999, failed, running, pending; once the screen is shown the
        // history is newest first and 999, unknown to DownloadManager, is gone.
        for (long id : new long[]{done, 999, failed, running, pending}) store.addHistory(id);
        MainActivity activity = start(false);
        assertEquals(Arrays.asList(pending, running, failed, done), store.getHistory());
        RecyclerView list = activity.findViewById(R.id.downloads_rv);

        View row = row(list, 0);
        assertEquals("Pending", text(row, R.id.download_title));
        assertTrue(((ProgressBar) row.findViewById(R.id.download_progress)).isIndeterminate());
        row = row(list, 1);
        assertEquals("Running", text(row, R.id.download_title));
        assertEquals(R.drawable.ic_movie, icon(row));
        ProgressBar bar = row.findViewById(R.id.download_progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertFalse(bar.isIndeterminate());
        // 500 of 2000 bytes gives a determinate bar with max 2000 and progress 500; later a total
        // of -1 makes it indeterminate and a successful status hides it and shows the description.
        assertEquals(2000, bar.getMax());
        assertEquals(500, bar.getProgress());
        request(running).setBytesSoFar(1500);
        waitFor(() -> bar.getProgress() == 1500);
        request(running).setTotalSize(-1);
        waitFor(bar::isIndeterminate);
        request(running).setStatus(STATUS_SUCCESSFUL);
        waitFor(() -> text(row(list, 1), R.id.download_description).equals("Running text"));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.download_progress).getVisibility());

        // A failed row shows "Download failed" instead of its description.
        assertEquals("Download failed", text(row(list, 2), R.id.download_description));
        row = row(list, 3);
        assertEquals("Done text", text(row, R.id.download_description));
        assertEquals(R.drawable.ic_image, icon(row));
        row.performClick();
        assertView(shadowOf(activity).getNextStartedActivity(), "d.jpg", "image/jpeg");

        // Removing position 3 before position 2 keeps the second index valid; each click drops
        // that id from the history.
        row.findViewById(R.id.download_action).performClick();
        row(list, 2).findViewById(R.id.download_action).performClick();
        assertEquals(Arrays.asList(pending, running), store.getHistory());
        // Removing the pending row also removes its request from DownloadManager.
        row(list, 0).findViewById(R.id.download_action).performClick();
        assertNull(shadowOf(dm).getRequest(pending));
        assertEquals(Arrays.asList(running), store.getHistory());
        row(list, 0).findViewById(R.id.download_action).performClick();
        assertTrue(store.getHistory().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.downloads_empty_view).getVisibility());
        assertCursorsClosed();
    }

    @Test
    public void pollingFindsTheRunningRowInAScrolledList() {
        long running = enqueue("Running", "video/mp4", "r.mp4", STATUS_RUNNING);
        request(running).setTotalSize(2000);
        request(running).setBytesSoFar(500);
        DownloadStore.getInstance().addHistory(running);
        // 15 rows in all; the running one was added first, so newest-first order puts it last at
        // position 14, off the first screen until scrolled to.
        for (int i = 0; i < 14; i++) DownloadStore.getInstance().addHistory(enqueue("Done", "image/jpeg", i + ".jpg", STATUS_SUCCESSFUL));
        RecyclerView list = start(false).findViewById(R.id.downloads_rv);
        list.scrollToPosition(14);
        ProgressBar bar = row(list, 14).findViewById(R.id.download_progress);
        assertEquals(500, bar.getProgress());
        request(running).setBytesSoFar(1500);
        waitFor(() -> bar.getProgress() == 1500);
    }

    @Test
    public void galleryTabShowsDownloadsNewestFirst() throws Exception {
        MainActivity activity = start(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gallery_empty_view).getVisibility());
        RecyclerView grid = activity.findViewById(R.id.gallery_rv);
        // Three columns; the video was added after the image, so it sits at position 0.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        jpeg(app.getExternalFilesDir(DOWNLOADS), "a.jpg", 7);
        jpeg(app.getExternalFilesDir(PICTURES), "v_thumb.jpg", 9);
        DownloadStore.getInstance().addDownload(item(IMAGE, "image/jpeg", "a.jpg", null));
        DownloadStore.getInstance().addDownload(item(VIDEO, "video/mp4", "v.mp4", "v_thumb.jpg"));
        assertEquals(View.GONE, activity.findViewById(R.id.gallery_empty_view).getVisibility());

        View video = row(grid, 0), image = row(grid, 1);
        waitFor(() -> ((ImageView) image.findViewById(R.id.gallery_image)).getDrawable() != null
                && ((ImageView) video.findViewById(R.id.gallery_image)).getDrawable() != null);
        // 9 px is the width of the video's thumbnail in Pictures and 7 px that of the image file
        // in Downloads, so each cell decoded the right file.
        assertEquals(9, shownWidth(video));
        assertEquals(View.VISIBLE, video.findViewById(R.id.gallery_image_video_info).getVisibility());
        assertEquals(7, shownWidth(image));
        assertEquals(View.GONE, image.findViewById(R.id.gallery_image_video_info).getVisibility());

        video.performClick();
        assertView(shadowOf(activity).getNextStartedActivity(), "v.mp4", "video/mp4");

        // A reused cell bound to an item with no file keeps nothing of the item it showed before
        DownloadStore.getInstance().addDownload(item(IMAGE, "image/jpeg", null, null));
        View pathless = row(grid, 0);
        assertNull(((ImageView) pathless.findViewById(R.id.gallery_image)).getDrawable());
        assertEquals(View.GONE, pathless.findViewById(R.id.gallery_image_video_info).getVisibility());
    }

    @Test
    public void closedMainScreenNoLongerHearsTheStore() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.downloads_rv), grid = controller.get().findViewById(R.id.gallery_rv);
        // After destroy neither adapter changes when the store does, so the screen no longer
        // listens to it.
        controller.pause().stop().destroy();
        DownloadStore.getInstance().addHistory(enqueue("a", "image/png", "a.png", STATUS_FAILED));
        DownloadStore.getInstance().addDownload(item(IMAGE, "image/png", "a.png", null));
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, grid.getAdapter().getItemCount());
    }

    @Test
    public void storeSurvivesRestart() throws Exception {
        DownloadStore store = DownloadStore.getInstance();
        store.addDownload(item(IMAGE, "image/jpeg", "old.jpg", null));
        store.addDownload(item(VIDEO, "video/mp4", "new.mp4", "new_thumb.jpg"));
        store.putPending(7, item(IMAGE, "image/png", "w.png", null));
        // History keeps only ids that DownloadManager knows
        long first = enqueue("a", "image/png", "a.png", STATUS_FAILED), second = enqueue("b", "image/png", "b.png", STATUS_FAILED);
        store.addHistory(first);
        store.addHistory(second);
        String saved = dump(store);
        // Pausing a main screen is followed by waiting for downloads_history.json to have content
        // before the restart.
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        File history = new File(app.getCacheDir(), "downloads_history.json");
        waitFor(() -> history.length() > 0);

        assertEquals(saved, dump(restart()));

        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "downloads.json"))) {
            // A cut-off second object: the first complete item is kept, the rest of the list is
            // lost, and the pending item and history, kept in other files, load as before.
            out.write("[{\"type\":\"IMAGE\",\"downloadPath\":\"a.jpg\"},{\"type\":\"VID".getBytes("UTF-8"));
        }
        store = restart();
        assertEquals(1, store.getDownloads().size());
        assertEquals("a.jpg", store.getDownloads().get(0).getDownloadPath());
        assertEquals("w.png", store.getPending(7).getDownloadPath());
        // History comes back newest first: second, then first.
        assertEquals(Arrays.asList(second, first), store.getHistory());
    }

    @Test
    public void downloadItemJsonRoundTripSkipsNullAndUnknownFields() throws Exception {
        MediaInfo info = new MediaInfo();
        info.setShortCode("Bx1");
        info.setType(VIDEO);
        info.setUrl("https://example.com/v.mp4");
        String written = json(new DownloadItem(info, "video/mp4", "v.mp4", "Bx1_thumb.jpg"));
        // All eight fields are written in a fixed order, nulls included, and reading that text
        // back writes the same text.
        assertEquals("{\"shortCode\":\"Bx1\",\"title\":null,\"description\":null,\"type\":\"VIDEO\",\"mimeType\":\"video/mp4\","
                + "\"url\":\"https://example.com/v.mp4\",\"downloadPath\":\"v.mp4\",\"thumbPath\":\"Bx1_thumb.jpg\"}", written);
        assertEquals(written, json(new DownloadItem(new JsonReader(new StringReader(written)))));

        DownloadItem read = new DownloadItem(new JsonReader(new StringReader(
                "{\"labels\":[\"a\"],\"type\":\"IMAGE\",\"size\":{\"w\":[1,{}]},\"mimeType\":null,\"downloadPath\":\"p.jpg\"}")));
        assertEquals(DownloadItem.ItemType.IMAGE, read.getType());
        assertNull(read.getMimeType());
        assertEquals("p.jpg", read.getDownloadPath());
        assertNull(read.getThumbPath());
    }

    @Test
    public void thumbnailIsNamedFromTheTitle() throws Exception {
        video("t.mp4");
        // Over 16 characters: the text after "Instadownload - ", the short code DownloadActivity uses
        complete(enqueue("Instadownload - Bx1", "video/mp4", "t.mp4", STATUS_SUCCESSFUL));
        assertEquals("Bx1_thumb.jpg", top().getThumbPath());
        // 16 characters or fewer: 8 hex digits of the title's MD5
        complete(enqueue("Instadownload - ", "video/mp4", "t.mp4", STATUS_SUCCESSFUL));
        assertEquals("47542f33_thumb.jpg", top().getThumbPath());
        // No title: the last 20 characters of a random UUID
        complete(enqueue("", "video/mp4", "t.mp4", STATUS_SUCCESSFUL));
        // A UUID's last 20 characters are 2 hex digits, a dash, 4 hex digits, a dash and 12 hex
        // digits.
        assertTrue(top().getThumbPath(), top().getThumbPath().matches("[0-9a-f]{2}-[0-9a-f]{4}-[0-9a-f]{12}_thumb\\.jpg"));
        // Each of the three thumbnails was actually written to Pictures with content.
        for (DownloadItem item : DownloadStore.getInstance().getDownloads()) {
            assertTrue(new File(app.getExternalFilesDir(PICTURES), item.getThumbPath()).length() > 0);
        }
    }

    @Test
    public void galleryLeavesNoDividerRightOfTheLastColumn() {
        for (int i = 0; i < 7; i++) {
            DownloadStore.getInstance().addDownload(item(IMAGE, "image/jpeg", i + ".jpg", null));
        }
        MainActivity activity = start(true);
        RecyclerView grid = activity.findViewById(R.id.gallery_rv);
        for (int i = 0; i < 7; i++) {
            Rect offsets = new Rect();
            grid.getLayoutManager().calculateItemDecorationsForChild(row(grid, i), offsets);
            // With 7 items in 3 columns, positions 2 and 5 end a row and get no right offset;
            // position 6 starts the third row and gets 2 like the rest, and every cell gets a 2 px
            // bottom offset.
            assertEquals(i % 3 == 2 ? 0 : 2, offsets.right);
            assertEquals(2, offsets.bottom);
        }
    }
}
