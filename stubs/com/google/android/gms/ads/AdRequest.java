// Stand-in for the ad service's ad request: the ad service is not rebuilt here, so a request
// carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    /** Builds a request. */
    public static class Builder {

        /** Would add a test device id; the stand-in has no use for it. */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        /** Builds the request. */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
