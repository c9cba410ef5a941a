/*
 * Main screen with a URL field and two tabs, download history and gallery. A non-empty URL opens
 * DownloadActivity for a result, whether it comes from the field's Done key, the download button,
 * the menu item or an incoming intent. On RESULT_OK it shows an interstitial ad if one is loaded,
 * and when a download id is returned it also selects the history tab. Incoming intents are handled
 * on first creation and in onNewIntent. onPause saves DownloadStore on a background thread. The
 * banner and interstitial ads are loaded in onCreate, and the interstitial is reloaded after each
 * close or failure.
 */
package io.zne.instadownload;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import io.zne.instadownload.cache.DownloadStore;
import io.zne.instadownload.fragment.DownloadHistoryFragment;
import io.zne.instadownload.fragment.GalleryFragment;

public class MainActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private EditText urlEditText;
    private ImageButton downloadActionButton;

    private AdView adView;
    private InterstitialAd interstitialAd;

    private SectionsPagerAdapter pagerAdapter;

    /**
     * Set by the pager adapter when the history page is created or restored; onActivityResult
     * switches tabs only once it is set.
     */
    private DownloadHistoryFragment downloadFragment;
    private GalleryFragment galleryFragment;

    /**
     * 43763 is the request code that onActivityResult matches for DownloadActivity's result.
     */
    private void startDownload(String url){
        Intent downloadIntent = new Intent(MainActivity.this, DownloadActivity.class);
        downloadIntent.putExtra("url", url);
        startActivityForResult(downloadIntent, 43763);
    }

    /**
     * A data URI is copied into the field and the download button is clicked for it, which starts
     * DownloadActivity; otherwise the history extra selects tab 0.
     */
    private void handleIntent(Intent intent){
        if (intent.getData() != null) {
            Uri url = intent.getData();
            urlEditText.setText(url.toString());
            downloadActionButton.performClick();
        } else if(intent.hasExtra("io.zne.instaldownload.VIEW_DOWNLOAD_HISTORY_EXTRA")){
            TabLayout.Tab tab = tabLayout.getTabAt(0);
            if(tab != null) {
                tab.select();
            }
        }
    }

    private void openAbout(){
        startActivity(new Intent(getApplicationContext(), AboutActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode){
            case 43763: //DownloadActivity
                if(resultCode == RESULT_OK && data != null) {
                    // -1 stands for a missing extra; any other id selects the history tab,
                    // provided the history fragment exists.
                    long downloadId = data.getLongExtra("downloadId", -1);
                    if (downloadId != -1 && downloadFragment != null) {
                        TabLayout.Tab tab = tabLayout.getTabAt(0);
                        if (tab != null) {
                            tab.select();
                        }
                    }
                    // Shown for every successful result while one is loaded; onAdClosed then loads
                    // the next.
                    if(interstitialAd != null && interstitialAd.isLoaded()){
                        interstitialAd.show();
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        urlEditText = (EditText) findViewById(R.id.download_edittext);
        urlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done with an empty field is still consumed (returns true) but starts nothing;
                // other editor actions fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    String url = urlEditText.getText().toString();
                    if(url != null && !url.isEmpty()) {
                        startDownload(url);
                    }
                    return true;
                }

                return false;
            }
        });
        downloadActionButton = (ImageButton) findViewById(R.id.download_action_button);
        downloadActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = urlEditText.getText().toString();
                if(url != null && !url.isEmpty()) {
                    startDownload(url);
                }
            }
        });

        final ImageButton clearButton = (ImageButton) findViewById(R.id.download_clear_button);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                urlEditText.setText("");
            }
        });
        urlEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is shown only while the field has text.
                if (s != null && !s.toString().isEmpty()){
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Icons are set only when the layout has exactly the adapter's two tabs, so tabs 0 and 1
        // exist.
        if(tabLayout.getTabCount() == 2){
            tabLayout.getTabAt(0).setIcon(R.drawable.ic_download);
            tabLayout.getTabAt(1).setIcon(R.drawable.ic_collections);
        }

        adView = (AdView) findViewById(R.id.main_ad_view);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();
        adView.loadAd(adRequest);
        // The banner is made visible only from onAdLoaded, so a failed load leaves it as the
        // layout set it.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.download_activity_interstitial_ad_unit_id));
        AdRequest request = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();
        interstitialAd.loadAd(request);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        loadInterstitialAd();
                    }
                }, 250);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                loadInterstitialAd();
            }

            private void loadInterstitialAd(){
                AdRequest request = new AdRequest.Builder()
                        .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                        .build();
                interstitialAd.loadAd(request);
            }
        });

        // After recreation savedInstanceState is non-null and the launch intent is skipped, so an
        // intent URL does not start a second download on rotation.
        if(savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                handleIntent(intent);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

        if(adView != null){
            adView.destroy();
        }
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Intents delivered to the running activity get the same handling as the launch intent.
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        switch(id){
            case R.id.action_download:
                // The menu action is consumed even when the field is empty.
                String url = urlEditText.getText().toString();
                if(url != null && !url.isEmpty()) {
                    startDownload(url);
                }
                handled = true;
                break;
            case R.id.action_about:
                openAbout();
                handled = true;
                break;
        }

        if(!handled) {
            return super.onOptionsItemSelected(item);
        }else return true;
    }

    @Override
    protected void onPause(){
        super.onPause();

        // DownloadStore.save runs off the main thread through AsyncTask, once per pause, while the
        // banner is paused right away.
        new AsyncTask<Object, Object, Object>(){
            @Override
            protected Object doInBackground(Object... params) {
                DownloadStore.getInstance().save();
                return null;
            }
        }.execute();

        if(adView != null){
            adView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(adView != null){
            adView.resume();
        }
    }

    /**
     * Serves the two pages, history at 0 and gallery at 1, and keeps the activity's fragment
     * fields pointing at them.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch(position){
                case 0:
                    // The chained assignment stores the new fragment in the field as well as
                    // returning it.
                    fragment = downloadFragment = new DownloadHistoryFragment();
                    break;
                case 1:
                    fragment = galleryFragment = new GalleryFragment();
                    break;
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Fragments restored after recreation do not pass through getItem, so the field is
            // set here too.
            Object fragment = super.instantiateItem(container, position);
            if (fragment instanceof DownloadHistoryFragment) {
                downloadFragment = (DownloadHistoryFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the two cases in getItem and the two tab icons set in onCreate.
            return 2;
        }
    }
}
