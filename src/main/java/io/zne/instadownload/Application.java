/*
 * At app start, initializes DownloadStore with the application context, logging any failure
 * without stopping, then starts the mobile ads SDK with the app id resource.
 */
package io.zne.instadownload;

import android.util.Log;

import com.google.android.gms.ads.MobileAds;

import io.zne.instadownload.cache.DownloadStore;

public class Application extends android.app.Application {

    @Override
    public void onCreate(){
        super.onCreate();
        try {
            DownloadStore.initialize(getApplicationContext());
        } catch (Exception e) {
            Log.e("ContentValues", e.getMessage(), e);
        }

        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.ad_mob_id));
    }
}
