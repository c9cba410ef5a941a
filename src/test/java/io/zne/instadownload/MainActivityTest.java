/*
 * Robolectric tests that run MainActivity through its real lifecycle and check the cache files it
 * creates, its toolbar and tabs, and which activities it starts. DownloadJobsTest.restart() is
 * called before every test. Downloads are checked with assertStartedDownload, which takes one
 * queued start-for-result at a time. Links and the history extra reach the activity through its
 * launch intent or through ActivityController.newIntent on a running activity.
 */
package io.zne.instadownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * One shared link, used both as typed text and as the data of a sent VIEW intent, so each
     * check compares against the same value.
     */
    private static final String POST = "https://example.com/p/ABC123/";

    @Before
    public void cleanStore() {
        DownloadJobsTest.restart();
    }

    @Test
    public void startsWithStoreToolbarAndTwoTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // setup() runs create, start and resume, so these three cache files must exist after
        // launch alone.
        for (String name : new String[]{"downloads.json", "pending_downloads.json", "downloads_history.json"}) {
            assertTrue(name, new File(activity.getCacheDir(), name).exists());
        }
        // The action bar is the toolbar itself: a title set on one shows on the other.
        activity.getSupportActionBar().setTitle("title");
        assertEquals("title", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertNotNull(tabs.getTabAt(0).getIcon());
        assertNotNull(tabs.getTabAt(1).getIcon());

        // With no downloads yet, the empty view is expected to show.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.downloads_empty_view).getVisibility());
    }

    /**
     * Each call consumes one entry from the shadow's queue of started-for-result intents, so every
     * trigger below needs its own call; on an empty queue started is null and the next line throws
     * instead of failing an assert.
     */
    private static void assertStartedDownload(MainActivity activity, String url) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DownloadActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(url, started.intent.getStringExtra("url"));
    }

    @Test
    public void buttonDoneAndMenuStartDownloadOnlyWithText() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText field = activity.findViewById(R.id.download_edittext);
        View clear = activity.findViewById(R.id.download_clear_button);
        assertEquals(View.GONE, clear.getVisibility());

        // Typing text must reveal the clear button, and each of the three triggers (button, Done
        // key, menu item) must start one download with that exact text as the url extra.
        field.setText(POST);
        assertEquals(View.VISIBLE, clear.getVisibility());
        activity.findViewById(R.id.download_action_button).performClick();
        assertStartedDownload(activity, POST);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertStartedDownload(activity, POST);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_download));
        assertStartedDownload(activity, POST);

        // Once cleared, none of the three triggers may start anything; a single null check covers
        // all three because the earlier starts were already consumed.
        clear.performClick();
        assertEquals("", field.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
        activity.findViewById(R.id.download_action_button).performClick();
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(activity).clickMenuItem(R.id.action_download);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void sentLinkStartsDownloadAndHistoryExtraSelectsHistory() {
        // First confirms the manifest routes a browsable VIEW link to MainActivity, then launches
        // with that same intent.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(POST)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, view).setup();
        MainActivity activity = controller.get();
        assertEquals(POST, ((EditText) activity.findViewById(R.id.download_edittext)).getText().toString());
        assertStartedDownload(activity, POST);

        String other = "http://example.com/p/XYZ/";
        // newIntent delivers to the already running activity; the http link must start a second
        // download.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(other)));
        assertStartedDownload(activity, other);

        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Tab 1 is selected first so that landing on tab 0 shows the extra changed the selection.
        tabs.getTabAt(1).select();
        controller.newIntent(new Intent().putExtra("io.zne.instaldownload.VIEW_DOWNLOAD_HISTORY_EXTRA", true));
        assertEquals(0, tabs.getSelectedTabPosition());
    }

    @Test
    public void menuOpensAbout() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_about));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
        // The first child of android.R.id.content is the about layout's root, whose first child
        // must show the app name.
        ViewGroup layout = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(about.getString(R.string.app_name), ((TextView) layout.getChildAt(0)).getText().toString());
    }
}
