// Stand-in for the ad service's interstitial ad: the ad service is not rebuilt here. It never
// loads or shows an ad, calls no listener and touches no network.
package com.google.android.gms.ads;

import android.content.Context;

public class g {

    private String adUnitId;
    private a listener;

    public g(Context context) {
    }

    /** Sets the ad unit id. */
    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Would load an ad for the request; loads nothing. */
    public void a(c request) {
    }

    /** Sets the listener, which the stand-in never calls. */
    public void a(a listener) {
        this.listener = listener;
    }

    /** Whether an ad is loaded: never. */
    public boolean a() {
        return false;
    }

    /** Would show the loaded ad; shows nothing. */
    public void b() {
    }
}
