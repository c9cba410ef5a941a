// Stand-in for the ad service's banner view: the ad service is not rebuilt here. It is an empty
// view that never loads or shows an ad, calls no listener and touches no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Would load an ad for the request; loads nothing. */
    public void loadAd(AdRequest request) {
    }

    /** Would pause the ad; does nothing. */
    public void pause() {
    }

    /** Would resume the ad; does nothing. */
    public void resume() {
    }

    /** Would release the ad; does nothing. */
    public void destroy() {
    }

    /** Would set the listener; the stand-in never calls one. */
    public void setAdListener(AdListener adListener) {
    }
}
