/*
 * Drives DownloadActivity, and MainActivity where it starts it, against a local HTTP server that
 * serves small post pages and one PNG, then checks what reaches Robolectric's DownloadManager and
 * DownloadStore. Before each test the store is rebuilt through DownloadJobsTest.restart and a
 * server is bound to a free loopback port. The short code after /p/ picks the page's content: its
 * prefix decides the medium, the preview link and whether a video link is given. start builds the
 * activity from a "url" extra and waits, with DownloadJobsTest.waitFor, until the page has loaded
 * or failed.
 */
package io.zne.instadownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static io.zne.instadownload.DownloadJobsTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import io.zne.instadownload.cache.DownloadStore;
import io.zne.instadownload.model.DownloadItem;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * DownloadActivity against post pages served on 127.0.0.1, with Robolectric's DownloadManager.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    /**
     * Created and started in serve and stopped in stop, so each test gets its own server and port.
     */
    private HttpServer server;
    /**
     * Scheme, loopback host and the port chosen at bind time; both the handler and the tests
     * append paths to it, and it is set before start so the first request already sees it.
     */
    private String base;

    @Before
    public void cleanStore() {
        // Rebuilds the process-wide DownloadStore so history, downloads and pending items from an
        // earlier test don't carry over.
        DownloadJobsTest.restart();
    }

    @Before
    public void serve() throws IOException {
        // An 8x8 RGB image encoded once as PNG; every /media/ path answers with these bytes
        // whatever file name is asked for, clip.mp4 included.
        BufferedImage picture = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        final byte[] pngBytes = png.toByteArray();

        // Port 0 lets the system pick a free port; the second 0 asks for the default backlog.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getRawPath();
            byte[] body = "not found".getBytes(StandardCharsets.UTF_8);
            // Only /media/ and /p/ answer 200; every other path, /missing/ included, gets 404 with
            // the "not found" body.
            int status = path.startsWith("/media/") || path.startsWith("/p/") ? 200 : 404;
            // Any path containing SLOW waits 300 ms before answering, which gives the pause/resume
            // test time to cut the fetch short.
            if (path.contains("SLOW")) {
                try { Thread.sleep(300); } catch (InterruptedException e) { throw new IOException(e); }
            }
            if (path.startsWith("/media/")) {
                body = pngBytes;
            } else if (path.startsWith("/p/")) {
                // substring(3) drops "/p/" and removing every slash leaves the code, e.g.
                // "/p/IMAGE/" gives "IMAGE"; the raw path keeps escapes, so "/p/AB%2FCD/" gives
                // "AB%2FCD".
                String code = path.substring(3).replace("/", "");
                // Codes starting with VIDEO get a "video" medium meta tag, all others "image".
                String medium = code.startsWith("VIDEO") ? "video" : "image";
                // REFUSED codes get an ftp preview link, VIDEONOPREVIEW points at /missing/ and so
                // gets a 404, and the rest point at the served PNG, e.g. base +
                // "/media/IMAGE.png".
                String image = code.startsWith("REFUSED") ? "ftp://127.0.0.1/photo.png"
                        : base + (code.equals("VIDEONOPREVIEW") ? "/missing/" : "/media/") + code + ".png";
                // Only VIDEONOLINK leaves out the og:video tag; every other page, image pages too,
                // links to /media/clip.mp4.
                String video = !code.equals("VIDEONOLINK") ? "<meta property=\"og:video\" content=\"" + base + "/media/clip.mp4\">" : "";
                body = ("<html><head><meta name=\"medium\" content=\"" + medium + "\">"
                        + "<meta property=\"og:title\" content=\"Title " + code + "\">"
                        + "<meta property=\"og:description\" content=\"About " + code + "\">"
                        + "<meta property=\"og:image\" content=\"" + image + "\">" + video
                        + "</head><body></body></html>").getBytes(StandardCharsets.UTF_8);
            }
            // The content length is the exact body size, so each response is sent at fixed length
            // rather than chunked.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Runs the activity's full setup with the URL as its "url" extra, then polls until the title
     * text is filled or an error snackbar exists, so callers start with the page either loaded or
     * failed.
     */
    private static DownloadActivity start(String url) throws Exception {
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class,
                new Intent().putExtra("url", url)).setup().get();
        waitFor(() -> ((TextView) activity.findViewById(R.id.media_title)).getText().length() > 0
                || activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        return activity;
    }

    /**
     * The activity's result intent carries the queued download's id under "downloadId"; -1 comes
     * back when there is none.
     */
    private static long downloadId(Activity activity) {
        return shadowOf(activity).getResultIntent().getLongExtra("downloadId", -1);
    }

    /**
     * Fails unless exactly one request was enqueued, then returns the shadow of the request whose
     * id the activity reported.
     */
    private static ShadowDownloadManager.ShadowRequest onlyRequest(Activity activity) {
        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, manager.getRequestCount());
        return shadowOf(manager.getRequest(downloadId(activity)));
    }

    @Test
    public void readsPostPageThenTypedUrl() throws Exception {
        DownloadActivity activity = start(base + "/p/IMAGE/");
        Button download = activity.findViewById(R.id.download_button);
        assertEquals("Title IMAGE", ((TextView) activity.findViewById(R.id.media_title)).getText().toString());
        assertTrue(download.isEnabled());
        waitFor(() -> ((ImageView) activity.findViewById(R.id.media_preview)).getDrawable() != null);

        ((EditText) activity.findViewById(R.id.url_edittext)).setText(base + "/p/VIDEO/");
        // Checked straight after the edit, before any looper idling: the new URL disables the
        // button at once, and it is then awaited until the video page has loaded.
        assertFalse(download.isEnabled());
        waitFor(download::isEnabled);
        assertEquals("Title VIDEO", ((TextView) activity.findViewById(R.id.media_title)).getText().toString());
    }

    @Test
    public void missingPageShowsErrorAndKeepsDownloadDisabled() throws Exception {
        // The server answers /missing with 404, so the info fetch fails and the snackbar text is
        // the media-info error.
        DownloadActivity activity = start(base + "/missing");
        assertEquals(activity.getString(R.string.error_downloading_media_info),
                ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        assertFalse(activity.findViewById(R.id.download_button).isEnabled());
    }

    @Test
    public void queuesImageAndMainScreenShowsHistory() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Selecting the second tab first lets the last assertion show that an OK result sends the
        // main screen back to tab 0.
        tabs.getTabAt(1).select();
        ((EditText) main.findViewById(R.id.download_edittext)).setText(base + "/p/IMAGE/");
        main.findViewById(R.id.download_action_button).performClick();
        // The action button starts DownloadActivity for a result; its intent is reused to build
        // the activity as the system would.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();

        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class, started.intent).setup().get();
        Button download = activity.findViewById(R.id.download_button);
        waitFor(download::isEnabled);
        download.performClick();

        ShadowDownloadManager.ShadowRequest request = onlyRequest(activity);
        // For an image page the download link is the og:image URL, the title is the fixed prefix
        // plus the short code, the description is the page's og:title and the MIME type follows
        // from the .png name.
        assertEquals(Uri.parse(base + "/media/IMAGE.png"), request.getUri());
        assertEquals("Instadownload - IMAGE", request.getTitle().toString());
        assertEquals("Title IMAGE", request.getDescription().toString());
        assertEquals("image/png", request.getMimeType().toString());
        assertEquals(Uri.fromFile(new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "IMAGE.png")),
                request.getDestination());

        // The same id heads the history and keys a pending item whose path is only the file name,
        // relative to the Downloads folder.
        long id = downloadId(activity);
        DownloadStore store = DownloadStore.getInstance();
        assertEquals(Long.valueOf(id), store.getHistory().get(0));
        DownloadItem pending = store.getPending(id);
        assertEquals("IMAGE.png", pending.getDownloadPath());
        assertEquals("image/png", pending.getMimeType());
        assertEquals(DownloadItem.ItemType.IMAGE, pending.getType());

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Hands the activity's result back to MainActivity as the framework would when it returns.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        assertEquals(0, tabs.getSelectedTabPosition());
    }

    @Test
    public void queuesVideoWithSavedThumbnail() throws Exception {
        // The test waits for the preview image to be shown before clicking; afterwards the
        // thumbnail file exists in external Pictures as "<code>_thumb.jpg" and the pending item
        // records that name.
        DownloadActivity activity = start(base + "/p/VIDEO/");
        waitFor(() -> ((ImageView) activity.findViewById(R.id.media_preview)).getDrawable() != null);
        activity.findViewById(R.id.download_button).performClick();

        ShadowDownloadManager.ShadowRequest request = onlyRequest(activity);
        // For a video page the download link is og:video, not og:image, and the type is video/mp4.
        assertEquals(Uri.parse(base + "/media/clip.mp4"), request.getUri());
        assertEquals("video/mp4", request.getMimeType().toString());
        assertTrue(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "VIDEO_thumb.jpg").exists());
        DownloadItem pending = DownloadStore.getInstance().getPending(downloadId(activity));
        assertEquals(DownloadItem.ItemType.VIDEO, pending.getType());
        assertEquals("VIDEO_thumb.jpg", pending.getThumbPath());
    }

    @Test
    public void videoWithoutPreviewIsQueuedWithoutThumbnail() throws Exception {
        // This page's preview link answers 404, yet the video is still queued; only the pending
        // item's thumbnail path stays null.
        DownloadActivity activity = start(base + "/p/VIDEONOPREVIEW/");
        activity.findViewById(R.id.download_button).performClick();
        assertEquals(Uri.parse(base + "/media/clip.mp4"), onlyRequest(activity).getUri());
        assertNull(DownloadStore.getInstance().getPending(downloadId(activity)).getThumbPath());
    }

    @Test
    public void fetchCutShortByPauseStartsAgainOnResume() throws Exception {
        // The SLOW page takes 300 ms, so pause arrives while its fetch is still running; the title
        // and enabled button afterwards show that a fetch completed after resume.
        ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class,
                new Intent().putExtra("url", base + "/p/SLOW/")).setup();
        controller.pause().resume();
        waitFor(() -> controller.get().findViewById(R.id.download_button).isEnabled());
        assertEquals("Title SLOW", ((TextView) controller.get().findViewById(R.id.media_title)).getText().toString());
    }

    @Test
    public void refusedMediaLinkOffersTryAgain() throws Exception {
        // This page's download link uses ftp, so creating the download fails: the snackbar offers
        // to try again, the button stays enabled and no request is recorded.
        DownloadActivity activity = start(base + "/p/REFUSED/");
        Button download = activity.findViewById(R.id.download_button);
        download.performClick();
        // Runs the main looper's queued tasks so the snackbar is in the view tree before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.error_creating_download),
                ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        assertEquals(activity.getString(R.string.try_again),
                ((TextView) activity.findViewById(android.support.design.R.id.snackbar_action)).getText().toString());
        assertTrue(download.isEnabled());
        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void backAndUpCancelAndMainScreenIgnoresIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();

        DownloadActivity back = start(base + "/p/IMAGE/");
        // Back and the up item both finish the activity with RESULT_CANCELED.
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());

        DownloadActivity up = start(base + "/p/IMAGE/");
        assertTrue(shadowOf(up).clickMenuItem(android.R.id.home));
        assertTrue(up.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(up).getResultCode());

        // A cancelled result delivered to MainActivity leaves the second tab selected.
        shadowOf(main).callOnActivityResult(43763, Activity.RESULT_CANCELED, shadowOf(up).getResultIntent());
        assertEquals(1, tabs.getSelectedTabPosition());
    }

    @Test
    public void mediumDecidesWhatIsQueued() throws Exception {
        // A video page without og:video has no download path, so nothing is queued.
        DownloadActivity activity = start(base + "/p/VIDEONOLINK/");
        activity.findViewById(R.id.download_button).performClick();
        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        assertTrue(activity.findViewById(R.id.download_button).isEnabled());
        // The preview spinner is hidden even though nothing was queued.
        assertEquals(View.GONE, activity.findViewById(R.id.media_preview_progress).getVisibility());
    }

    @Test
    public void shortCodeIsLastSegmentWithoutSlashes() throws Exception {
        // %2F is an escaped slash inside the code segment; the request title comes out as "ABCD",
        // so the slash it stands for is dropped from the short code.
        DownloadActivity activity = start(base + "/p/AB%2FCD/");
        activity.findViewById(R.id.download_button).performClick();
        assertEquals("Instadownload - ABCD", onlyRequest(activity).getTitle().toString());
    }
}
