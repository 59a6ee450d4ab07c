package com.velvitia.photo.selfie.triangulation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A Delaunay triangulation inside a root triangle, built by inserting one vertex at a time: the
 * triangles whose circumcircle holds the new vertex are removed and the hole is fanned out from
 * it. The root's triangles stay in the set.
 */
public class Triangulation implements Iterable<Triangle> {
    private final List<Triangle> triangles = new ArrayList<Triangle>();
    /**
     * Only detects repeated inserts; equality is exact coordinates.
     */
    private final Set<Vertex> vertices = new HashSet<Vertex>();

    public Triangulation(Triangle root) {
        // The root's vertices never enter the vertices set; only inserted ones do.
        triangles.add(root);
    }

    /**
     * Adds v, which must lie inside the root triangle; a vertex already there is ignored.
     */
    public void insert(Vertex v) {
        // A repeat would leave the triangulation unchanged anyway, so it is skipped early.
        if (!vertices.add(v)) {
            return;
        }
        List<Triangle> removed = new ArrayList<Triangle>();
        for (Iterator<Triangle> it = triangles.iterator(); it.hasNext(); ) {
            Triangle t = it.next();
            if (t.circumcircleContains(v)) {
                removed.add(t);
                // Removed through the iterator because the list is being walked.
                it.remove();
            }
        }
        // edges of the hole are the removed triangles' edges that only one of them has
        List<Vertex[]> edges = new ArrayList<Vertex[]>();
        for (Triangle t : removed) {
            for (int i = 0; i < 3; i++) {
                Vertex a = t.get(i);
                Vertex b = t.get((i + 1) % 3);
                boolean shared = false;
                // An edge met twice, in either direction, lies inside the hole and is dropped.
                // What remains is the hole's boundary.
                for (Iterator<Vertex[]> it = edges.iterator(); it.hasNext(); ) {
                    Vertex[] e = it.next();
                    if ((e[0].equals(b) && e[1].equals(a)) || (e[0].equals(a) && e[1].equals(b))) {
                        it.remove();
                        shared = true;
                        break;
                    }
                }
                if (!shared) {
                    edges.add(new Vertex[] {a, b});
                }
            }
        }
        for (Vertex[] e : edges) {
            // Each boundary edge joined to v closes the hole. The winding follows the removed
            // triangle's, and circumcircleContains accepts both windings.
            triangles.add(new Triangle(e[0], e[1], v));
        }
    }

    @Override
    public Iterator<Triangle> iterator() {
        return triangles.iterator();
    }
}
