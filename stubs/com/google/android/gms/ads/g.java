// Stand-in for the ad service's interstitial ad: the ad service is not rebuilt here. It never
// loads or shows an ad, calls no listener and touches no network.
package com.google.android.gms.ads;

import android.content.Context;

public class g {

    public g(Context context) {
    }

    /** Would set the ad unit id; the stand-in has no use for it. */
    public void a(String adUnitId) {
    }

    /** Would load an ad for the request; loads nothing. */
    public void a(c request) {
    }

    /** Would set the listener; the stand-in never calls one. */
    public void a(a listener) {
    }

    /** Whether an ad is loaded: never. */
    public boolean a() {
        return false;
    }

    /** Would show the loaded ad; shows nothing. */
    public void b() {
    }
}
