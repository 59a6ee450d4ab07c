/*
 * Stand-in for the Google Mobile Ads banner view, whose SDK is not available here. It is a plain
 * empty layout: it loads and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public void pause() {
    }

    public void resume() {
    }

    /**
     * Empty; the real destroy frees the ad view.
     */
    public void destroy() {
    }
}
