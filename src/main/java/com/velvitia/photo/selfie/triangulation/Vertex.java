package com.velvitia.photo.selfie.triangulation;

/**
 * A point of the triangulation. Two vertices at the same place are equal.
 */
public class Vertex {
    private final double[] coords;

    public Vertex(double x, double y) {
        coords = new double[] {x, y};
    }

    /**
     * 0 gives x, 1 gives y.
     */
    public double coord(int i) {
        return coords[i];
    }

    @Override
    public boolean equals(Object other) {
        // Exact == comparison: 0.0 equals -0.0, and a NaN coordinate never equals anything.
        return other instanceof Vertex && coords[0] == ((Vertex) other).coords[0] && coords[1] == ((Vertex) other).coords[1];
    }

    @Override
    public int hashCode() {
        // Mixes both coordinates so points sharing one coordinate rarely collide.
        return Double.valueOf(coords[0]).hashCode() * 31 + Double.valueOf(coords[1]).hashCode();
    }
}
