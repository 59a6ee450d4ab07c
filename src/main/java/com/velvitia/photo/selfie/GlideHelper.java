package com.velvitia.photo.selfie;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.io.File;

/**
 * Static forwarders to com.a.a.e_2. Keep it free of state; it cannot be instantiated.
 */
public final class GlideHelper {
    private GlideHelper() {}

    public static File getCacheDirectory(Context context) {
        return com.a.a.e_2.a(context);
    }

    public static File getNamedCacheDirectory(Context context, String cacheName) {
        return com.a.a.e_2.a(context, cacheName);
    }

    public static com.a.a.e_2 getGlide(Context context) {
        return com.a.a.e_2.b(context);
    }

    public static void tearDown(com.a.a.e_2 theGlide) {
        // Forwards the given instance unchanged. Passing one obtained from getGlide hands it back
        // to the same class.
        com.a.a.e_2.a(theGlide);
    }

    public static void trimMemory() {
        com.a.a.e_2.a();
    }

    public static PhotoRequestManager with(Context context) {
        // Each with overload casts the result to PhotoRequestManager. If the returned object is of
        // another type, the cast throws ClassCastException.
        return (PhotoRequestManager) com.a.a.e_2.c(context);
    }

    public static PhotoRequestManager with(Activity activity) {
        return (PhotoRequestManager) com.a.a.e_2.a(activity);
    }

    public static PhotoRequestManager with(FragmentActivity activity) {
        return (PhotoRequestManager) com.a.a.e_2.a(activity);
    }

    public static PhotoRequestManager with(Fragment fragment) {
        return (PhotoRequestManager) com.a.a.e_2.a(fragment);
    }

    public static PhotoRequestManager with(android.support.v4.app.Fragment fragment) {
        return (PhotoRequestManager) com.a.a.e_2.a(fragment);
    }

    public static PhotoRequestManager with(View view) {
        return (PhotoRequestManager) com.a.a.e_2.a(view);
    }
}
