package com.velvitia.base.shape;

/**
 * Reads and writes points in flat x,y arrays that hold a run of consecutive point ids, the first
 * of which is fromIndex.
 */
public class LandmarkMath {
    public static float getX(float[] points, int id, int fromIndex) {
        // The id equal to fromIndex sits at index 0; e.g. id 58 with fromIndex 56 reads points[4].
        return points[(id - fromIndex) * 2];
    }

    public static float getY(float[] points, int id, int fromIndex) {
        return points[(id - fromIndex) * 2 + 1];
    }

    public static void setX(float[] points, int id, int fromIndex, float x) {
        points[(id - fromIndex) * 2] = x;
    }

    public static void setY(float[] points, int id, int fromIndex, float y) {
        points[(id - fromIndex) * 2 + 1] = y;
    }

    /**
     * Moves the point vertically by dy.
     */
    public static void offset(float[] points, int id, int fromIndex, float dy) {
        // Only y changes.
        points[(id - fromIndex) * 2 + 1] += dy;
    }
}
