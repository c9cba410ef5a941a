// Stand-in for the ad service's ad listener: the ad service is not rebuilt here, and nothing in
// the stand-in ever calls these methods.
package com.google.android.gms.ads;

public abstract class AdListener {

    /** An ad was loaded. */
    public void onAdLoaded() {
    }

    /** An ad failed to load with the given error code. */
    public void onAdFailedToLoad(int errorCode) {
    }

    /** A shown ad was closed. */
    public void onAdClosed() {
    }
}
