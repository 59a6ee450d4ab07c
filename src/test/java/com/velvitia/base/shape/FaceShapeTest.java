/*
 * Robolectric tests of the face model that FaceMesh builds from its reference layout when no face
 * is found (input {-1} on a 480 x 640 photo). They check where its points land and that the
 * Triangulation over them is Delaunay and uses every point. They also check how FacePointAdjuster
 * shifts mouth points and moves derived ones, and that edited points survive a serializePoints
 * round trip.
 */
package com.velvitia.base.shape;

import android.graphics.PointF;

import com.velvitia.photo.selfie.face.FaceMesh;
import com.velvitia.photo.selfie.facepoint.FacePointAdjuster;
import com.velvitia.photo.selfie.triangulation.Triangle;
import com.velvitia.photo.selfie.triangulation.Triangulation;
import com.velvitia.photo.selfie.triangulation.Vertex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FaceShapeTest {
    @Test
    public void rawPointsMapOntoTheModel() {
        // no face found: the reference layout on a 480x640 photo
        FaceShape face = new FaceMesh(new int[] {-1}, 480, 640, 1).meshes.source;
        assertEquals(FaceShape.POINT_COUNT, face.points.size());
        assertEquals(new PointF(195, 446), face.getPoint(56)); // raw 60, left mouth corner
        assertEquals(new PointF(286, 451), face.getPoint(62)); // raw 66, right mouth corner
        assertEquals(new PointF(242, 408), face.getPoint(53)); // raw 57, under the nose
        assertEquals(new PointF(302, 315), face.getPoint(40)); // raw 40, right pupil
        assertEquals(new PointF(267, 296), face.getPoint(25)); // raw 23, right eyebrow
        assertEquals(face.getMidPoint(14, 16), face.getPoint(15));
        assertTrue(face.getPoint(74).x < face.getPoint(55).x && face.getPoint(75).x > face.getPoint(51).x);
        // The expected angle is atan2(5, 119) in degrees, about 2.41, within 1e-6.
        assertEquals(Math.toDegrees(Math.atan2(5, 119)), face.angle, 1e-6);
    }

    @Test
    public void meshTrianglesAreDelaunay() {
        FaceMesh mesh = new FaceMesh(new int[] {-1}, 480, 640, 1);
        // The root spans ±10000, far beyond the 480 x 640 photo, so every face point is inside it,
        // as insert requires. Triangles that touch the root corners stay in the set and are
        // checked as well.
        Triangulation triangulation = new Triangulation(new Triangle(new Vertex(-10000, -10000),
                new Vertex(10000, -10000), new Vertex(0, 10000)));
        Set<Vertex> inserted = new HashSet<Vertex>();
        for (PointF p : mesh.meshes.source.points) {
            Vertex v = new Vertex(p.x, p.y);
            triangulation.insert(v);
            inserted.add(v);
        }
        Set<Vertex> used = new HashSet<Vertex>();
        for (Triangle t : triangulation) {
            used.addAll(t);
            double[] c = circumcenter(t);
            // The radius is the distance from the circumcentre to the first vertex. Any inserted
            // point strictly closer than r, beyond a 1e-6 tolerance, would break the Delaunay
            // property.
            double r = Math.hypot(t.get(0).coord(0) - c[0], t.get(0).coord(1) - c[1]);
            for (Vertex v : inserted) {
                if (!t.contains(v)) {
                    assertFalse(Math.hypot(v.coord(0) - c[0], v.coord(1) - c[1]) < r - 1e-6);
                }
            }
        }
        // Every face point must be a corner of some triangle. A point that repeats an earlier
        // position is inserted once and still counts.
        assertTrue(used.containsAll(inserted));

        mesh.buildVertices();
        // buildVertices is checked only for giving a non-empty array whose length is a multiple of
        // 6.
        assertTrue(mesh.vertices.length > 0 && mesh.vertices.length % 6 == 0);
    }

    static double[] circumcenter(Triangle t) {
        double ax = t.get(0).coord(0), ay = t.get(0).coord(1);
        double bx = t.get(1).coord(0), by = t.get(1).coord(1);
        double cx = t.get(2).coord(0), cy = t.get(2).coord(1);
        // d is zero for collinear points, which would make the centre infinite or NaN. For (0,0),
        // (2,0), (0,2), d is 8 and the centre comes out as (1,1).
        double d = 2 * (ax * (by - cy) + bx * (cy - ay) + cx * (ay - by));
        double ux = ((ax * ax + ay * ay) * (by - cy) + (bx * bx + by * by) * (cy - ay) + (cx * cx + cy * cy) * (ay - by)) / d;
        double uy = ((ax * ax + ay * ay) * (cx - bx) + (bx * bx + by * by) * (ax - cx) + (cx * cx + cy * cy) * (bx - ax)) / d;
        return new double[] {ux, uy};
    }

    @Test
    public void mouthShiftMovesTheNamedPoints() {
        FaceShape face = new FaceMesh(new int[] {-1}, 480, 640, 1).meshes.source;
        face.rotateTo(0);
        FacePointAdjuster adjuster = new FacePointAdjuster(face);
        // shiftPoints(10) is expected to move ids 56-73 down by the full 10, points 4 and 53 by 8,
        // and point 16 up by 6. It must leave 74 and 39 where they were.
        adjuster.shiftPoints(10);
        for (int id = 56; id <= 73; id++) {
            assertEquals(face.getPoint(id).y + 10, adjuster.getPoint(id).y, 0.01);
        }
        assertEquals(face.getPoint(4).y + 8, adjuster.getPoint(4).y, 0.01);
        assertEquals(face.getPoint(53).y + 8, adjuster.getPoint(53).y, 0.01);
        assertEquals(face.getPoint(16).y - 6, adjuster.getPoint(16).y, 0.01);
        assertEquals(face.getPoint(74).y, adjuster.getPoint(74).y, 0.01);
        assertEquals(face.getPoint(39).y, adjuster.getPoint(39).y, 0.01);
    }

    @Test
    public void editedPointsReadBackAndDerivedOnesFollow() {
        FaceShape face = new FaceMesh(new int[] {-1}, 480, 640, 1).meshes.source;
        FacePointAdjuster adjuster = new FacePointAdjuster(face);
        PointF corner = adjuster.getPoint(56);
        assertEquals(56, adjuster.hitTest(org.robolectric.RuntimeEnvironment.getApplication(), corner.x + 2, corner.y, 1, null));
        adjuster.dragSelected(-10, 0);
        // Point 55 is recorded after the drag, so the last assert measures only the -20 offset
        // applied below.
        PointF wing = new PointF(adjuster.getPoint(55).x, adjuster.getPoint(55).y);
        adjuster.dragSelected(0, 0);
        // getPoint hands back the stored point, so offsetting it edits the adjuster. updateGuides
        // must then put 74 at the midpoint of 3 and 55.
        adjuster.getPoint(55).offset(-20, 0);
        adjuster.updateGuides();
        assertEquals(adjuster.getMidPoint(3, 55), adjuster.getPoint(74)); // the cheek follows the nose wing
        FaceShape back = new FaceShape(adjuster.serializePoints());
        // Every id from 1 through POINT_COUNT must read back equal after serializing and parsing.
        for (int id = 1; id <= FaceShape.POINT_COUNT; id++) {
            assertEquals(adjuster.getPoint(id), back.getPoint(id));
        }
        assertEquals(wing.x - 20, back.getPoint(55).x, 0.01);
    }
}
