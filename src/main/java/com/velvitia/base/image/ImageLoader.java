/*
 * Loads images off the UI thread and shows them on it. displayImage tags the view with the address
 * and queues a task on the worker pool. The task downloads the address into a cache file unless
 * that file already exists, decodes it scaled down toward targetSize times scale, and posts the
 * bitmap back to the main thread. The same address always maps to the same file, since the name
 * comes from the address's hash code.
 */
package com.velvitia.base.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.velvitia.base.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads an image from its address into a cache file, then shows it in an ImageView. A cached
 * file is shown without fetching it again.
 */
public class ImageLoader {
    /** Size in pixels that the longer side of a shown image is decoded down to. */
    public int targetSize = 0;

    private final File cacheDir;
    /**
     * Bound to the main looper so that setImageBitmap runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private int timeoutMs = 0;
    private float scale = 1.0f;

    public ImageLoader(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        cacheDir.mkdirs();
    }

    /**
     * Sets how many images load at once, the network time-out in milliseconds (negative for the
     * default) and a scale applied to targetSize.
     */
    public void configure(int threadCount, int timeoutMs, float scale) {
        // The old pool is shut down rather than dropped, so tasks already queued on it still run;
        // new requests go to the new pool.
        executor.shutdown();
        executor = Executors.newFixedThreadPool(Math.max(threadCount, 1));
        this.timeoutMs = Math.max(timeoutMs, 0);
        this.scale = scale;
    }

    public File getCacheFile(String url) {
        if (url == null) {
            return null;
        }
        return new File(cacheDir, Integer.toHexString(url.hashCode()));
    }

    public void displayImage(final String url, final ImageView view) {
        final File file = getCacheFile(url);
        if (file == null) {
            return;
        }
        // Set before the task is queued; the posted result is applied only while the tag still
        // equals this address.
        view.setTag(url);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url, file);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // the view may have been given another image meanwhile
                        if (bitmap != null && url.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private Bitmap load(String url, File file) {
        try {
            if (!file.exists()) {
                // Downloading into a .part file and renaming it only after both streams close
                // keeps a half-written download from passing the exists check as a cached image.
                File part = new File(file.getPath() + ".part");
                URLConnection connection = new URL(url).openConnection();
                connection.setConnectTimeout(timeoutMs);
                connection.setReadTimeout(timeoutMs);
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
                part.renameTo(file);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the width and height and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            int size = (int) (targetSize * scale);
            options.inSampleSize = 1;
            // Doubles the sample size while halving once more still leaves the longer side at
            // least size. For example, size 500 and a 3000 px side give 2, then 4 (750 px), and
            // stop because 375 < 500. With size 0 nothing is reduced.
            while (size > 0 && Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= size) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(file.getPath(), options);
        } catch (Exception e) {
            // Network and file errors end here with a null result, which displayImage skips,
            // leaving the view as it was.
            Logger.debug("[ImageLoader] " + url + " : " + e);
            return null;
        }
    }
}
