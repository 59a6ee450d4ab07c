/*
 * Stand-in for the Kakao AdFit banner view, whose SDK is not available here. It is a plain empty
 * layout: it loads and shows no ad.
 */
package com.kakao.adfit.publisher;

import android.content.Context;
import android.widget.RelativeLayout;

import com.kakao.adfit.publisher.impl.AdError;

public class AdView extends RelativeLayout {
    public interface OnAdFailedListener {
        void OnAdFailed(AdError error, String message);
    }

    public AdView(Context context) {
        super(context);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
