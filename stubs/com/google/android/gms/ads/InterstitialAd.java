// Stand-in for the ad service's interstitial ad: the ad service is not rebuilt here. It never
// loads or shows an ad, calls no listener and touches no network.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    /** Would set the ad unit id; the stand-in has no use for it. */
    public void setAdUnitId(String adUnitId) {
    }

    /** Would load an ad for the request; loads nothing. */
    public void loadAd(AdRequest request) {
    }

    /** Would set the listener; the stand-in never calls one. */
    public void setAdListener(AdListener listener) {
    }

    /** Whether an ad is loaded: never. */
    public boolean isLoaded() {
        return false;
    }

    /** Would show the loaded ad; shows nothing. */
    public void show() {
    }
}
