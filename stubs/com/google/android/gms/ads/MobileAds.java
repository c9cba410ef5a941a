// Stand-in for the ad service's entry point: the ad service is not rebuilt here. It sets nothing up
// and touches no network.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /** Would start the ad service for the given app id; does nothing. */
    public static void initialize(Context context, String appId) {
    }
}
