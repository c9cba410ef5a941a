// Stand-in for the ad service's ad request: the ad service is not rebuilt here, so a request
// carries nothing.
package com.google.android.gms.ads;

public class c {

    /** Builds a request. */
    public static class a {

        /** Would add a test device id; the stand-in has no use for it. */
        public a b(String deviceId) {
            return this;
        }

        /** Builds the request. */
        public c a() {
            return new c();
        }
    }
}
