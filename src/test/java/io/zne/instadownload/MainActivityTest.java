package io.zne.instadownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithStoreToolbarAndTwoTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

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

        assertEquals(View.VISIBLE, activity.findViewById(R.id.downloads_empty_view).getVisibility());
    }
}
