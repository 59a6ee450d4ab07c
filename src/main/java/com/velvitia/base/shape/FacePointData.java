package com.velvitia.base.shape;

/**
 * Face points as the detector and the built-in reference layout give them: 77 x,y pairs, with the
 * size of the image they lie on.
 */
public class FacePointData {
    /**
     * Flat x,y pairs: point n is at xy[2n-2] and xy[2n-1]. Empty until parsed or set.
     */
    float[] xy = new float[0];
    /**
     * A width or height of 0 means the size is unknown, and FaceShape then skips fitting the
     * points.
     */
    int width = 0;
    int height = 0;

    /**
     * Reads "x,y,x,y,..." and moves every point by dx, dy.
     */
    public void parsePoints(String csv, int dx, int dy) {
        String[] values = csv.split(",");
        xy = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            // Even indexes are x and take dx, odd ones are y and take dy. An empty or non-numeric
            // value throws NumberFormatException.
            xy[i] = Float.parseFloat(values[i].trim()) + (i % 2 == 0 ? dx : dy);
        }
    }

    public void setPoints(int[] points) {
        xy = new float[points.length];
        for (int i = 0; i < points.length; i++) {
            xy[i] = points[i];
        }
    }

    public void scale(float sx, float sy) {
        for (int i = 0; i < xy.length; i++) {
            // Same rule: even indexes scale by sx, odd ones by sy.
            xy[i] *= i % 2 == 0 ? sx : sy;
        }
    }

    public void setImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
