package com.velvitia.photo.selfie;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/**
 * Test helpers: waits for background work to reach the main thread, and taps list items.
 */
public class Wait {
    public static void until(Callable<Boolean> condition) throws Exception {
        // A wall-clock limit of 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        // Idling first runs work already posted, so a condition that is already met returns at
        // once.
        ShadowLooper.idleMainLooper();
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Sleeping gives background threads time to post their results.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Taps the item at an adapter position of a laid-out RecyclerView. */
    public static void tap(RecyclerView list, int position) {
        // The position must be laid out, or the child is null.
        View child = list.getLayoutManager().findViewByPosition(position);
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up comes 50 ms after down, which makes a short tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }
}
