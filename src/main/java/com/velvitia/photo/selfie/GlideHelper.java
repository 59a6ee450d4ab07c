/*
 * Passes calls through to Glide for the cache directories, singleton setup and teardown, and
 * per-context request managers, handing the request managers back typed as PhotoRequestManager.
 */
package com.velvitia.photo.selfie;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * Static forwarders to Glide. Keep it free of state; it cannot be instantiated.
 */
public final class GlideHelper {
    private GlideHelper() {}

    public static File getCacheDirectory(Context context) {
        return Glide.getPhotoCacheDir(context);
    }

    /**
     * Resolves cacheName as a directory inside the application's cache directory.
     */
    public static File getNamedCacheDirectory(Context context, String cacheName) {
        return Glide.getPhotoCacheDir(context, cacheName);
    }

    /**
     * Returns the process-wide Glide singleton, which Glide builds on its first use.
     */
    public static Glide getGlide(Context context) {
        return Glide.get(context);
    }

    public static void init(Glide theGlide) {
        Glide.init(theGlide);
    }

    public static void tearDown() {
        Glide.tearDown();
    }

    /**
     * Each with overload casts Glide's request manager to PhotoRequestManager; the cast holds only
     * when Glide is set up to create that type, and otherwise throws ClassCastException.
     */
    public static PhotoRequestManager with(Context context) {
        return (PhotoRequestManager) Glide.with(context);
    }

    public static PhotoRequestManager with(Activity activity) {
        return (PhotoRequestManager) Glide.with(activity);
    }

    public static PhotoRequestManager with(FragmentActivity activity) {
        return (PhotoRequestManager) Glide.with(activity);
    }

    public static PhotoRequestManager with(Fragment fragment) {
        return (PhotoRequestManager) Glide.with(fragment);
    }

    public static PhotoRequestManager with(android.support.v4.app.Fragment fragment) {
        return (PhotoRequestManager) Glide.with(fragment);
    }

    public static PhotoRequestManager with(View view) {
        return (PhotoRequestManager) Glide.with(view);
    }
}
