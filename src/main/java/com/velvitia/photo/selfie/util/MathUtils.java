/*
 * Euclidean distance between two points, computed with Math.hypot.
 */
package com.velvitia.photo.selfie.util;

import android.graphics.PointF;

public class MathUtils {
    public static float distance(PointF a, PointF b) {
        return (float) Math.hypot(a.x - b.x, a.y - b.y);
    }
}
