/*
 * A triangle held as a fixed list of three vertices, with the circumcircle test that the Delaunay
 * insertion uses to pick the triangles a new vertex removes.
 */
package com.velvitia.photo.selfie.triangulation;

import java.util.AbstractList;

/**
 * Three vertices.
 */
public class Triangle extends AbstractList<Vertex> {
    private final Vertex[] vertices;

    public Triangle(Vertex a, Vertex b, Vertex c) {
        vertices = new Vertex[] {a, b, c};
    }

    @Override
    public Vertex get(int index) {
        return vertices[index];
    }

    @Override
    public int size() {
        return 3;
    }

    /**
     * Whether v lies strictly inside the circle through the three vertices.
     */
    boolean circumcircleContains(Vertex v) {
        double ax = get(0).coord(0) - v.coord(0), ay = get(0).coord(1) - v.coord(1);
        double bx = get(1).coord(0) - v.coord(0), by = get(1).coord(1) - v.coord(1);
        double cx = get(2).coord(0) - v.coord(0), cy = get(2).coord(1) - v.coord(1);
        // The in-circle determinant of the vertices, shifted so that v sits at the origin. Its
        // sign shows whether v is inside the circumcircle, but only for one winding order of the
        // vertices.
        double det = (ax * ax + ay * ay) * (bx * cy - cx * by)
                - (bx * bx + by * by) * (ax * cy - cx * ay)
                + (cx * cx + cy * cy) * (ax * by - bx * ay);
        double orientation = (get(1).coord(0) - get(0).coord(0)) * (get(2).coord(1) - get(0).coord(1))
                - (get(1).coord(1) - get(0).coord(1)) * (get(2).coord(0) - get(0).coord(0));
        // The orientation sign flips the test for the other winding order, so vertex order does
        // not matter. A point exactly on the circle (det 0) counts as outside.
        return orientation > 0 ? det > 0 : det < 0;
    }
}
