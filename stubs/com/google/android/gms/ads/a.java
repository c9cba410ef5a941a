// Stand-in for the ad service's ad listener: the ad service is not rebuilt here, and nothing in
// the stand-in ever calls these methods.
package com.google.android.gms.ads;

public abstract class a {

    /** An ad was loaded. */
    public void a() {
    }

    /** An ad failed to load with the given error code. */
    public void a(int errorCode) {
    }

    /** A shown ad was closed. */
    public void c() {
    }
}
