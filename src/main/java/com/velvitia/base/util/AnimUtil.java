/*
 * Shows or hides a View with a matching enter or exit animation, and plays one-shot shake and pop
 * animations on it. Every animation is loaded by an id from Resources2.AnimRes through
 * AnimationUtils.loadAnimation. The slide and fade methods only pick an in/out pair and pass it to
 * animateVisibility, which changes the visibility and starts the animation in the same call.
 */
package com.velvitia.base.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;

public class AnimUtil {
    public static void slideUp(View v, Context context, boolean on) {
        animateVisibility(v, context, on,
                Resources2.AnimRes.anim_up_in,
                Resources2.AnimRes.anim_up_out);
    }

    public static void slideDown(View v, Context context, boolean on) {
        animateVisibility(v, context, on,
                Resources2.AnimRes.anim_down_in,
                Resources2.AnimRes.anim_down_out);
    }

    public static void slideLeft(View v, Context context, boolean on) {
        animateVisibility(v, context, on,
                Resources2.AnimRes.anim_left_in,
                Resources2.AnimRes.anim_right_out);
    }

    public static void slideRight(View v, Context context, boolean on) {
        animateVisibility(v, context, on,
                Resources2.AnimRes.anim_right_in,
                Resources2.AnimRes.anim_left_out);
    }

    public static void fade(View v, Context context, boolean on) {
        animateVisibility(v, context, on,
                Resources2.AnimRes.anim_fade_in,
                Resources2.AnimRes.anim_fade_out);
    }

    /**
     * Does nothing unless the view is VISIBLE, and never changes its visibility.
     */
    public static void shake(View v, Context context) {
        if (View.VISIBLE == v.getVisibility()) {
            Animation shake = AnimationUtils.loadAnimation(context, Resources2.AnimRes.anim_shake_in);
            v.startAnimation(shake);
        }
    }

    public static void popNotification(View v, Context context) {
        // The set is built, but only the single animation is started on the view, so the set does
        // not affect what plays.
        AnimationSet set = new AnimationSet(false);

        Animation animation = AnimationUtils.loadAnimation(context,
                Resources2.AnimRes.anim_pop_noti);
        set.addAnimation(animation);
        v.startAnimation(animation);
    }

    /**
     * A call that would not change the state does nothing. With on=true the view must be GONE or
     * INVISIBLE, and with on=false it must be VISIBLE, so repeated calls don't restart the
     * animation.
     */
    private static void animateVisibility(View v, Context context, boolean on, int inId, int outId) {
        if (on) {
            if (View.GONE == v.getVisibility() || View.INVISIBLE == v.getVisibility()) {
                Animation inAni = AnimationUtils.loadAnimation(context, inId);
                // The view is made VISIBLE before the in animation starts, so it is drawn while it
                // animates.
                v.setVisibility(View.VISIBLE);
                v.startAnimation(inAni);
            }
        } else {
            if (View.VISIBLE == v.getVisibility()) {
                Animation outAni = AnimationUtils.loadAnimation(context, outId);
                // Hiding uses GONE rather than INVISIBLE, so the view gives up its layout space at
                // once. A later show call accepts either state.
                v.setVisibility(View.GONE);
                v.startAnimation(outAni);
            }
        }
    }
}
