package com.velvitia.base.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import com.velvitia.base.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The 75 points of a face, numbered from 1: 1-13 jaw, 14-18 forehead, 19-30 eyebrows, 31-38 left
 * eye ring, 39 and 40 the pupils, 41-48 right eye ring, 49-55 nose, 56-73 mouth, 74 and 75 the
 * cheeks. angle is the direction of the line from pupil 39 to pupil 40, in degrees, and center
 * their midpoint.
 */
public class FaceShape {
    /**
     * Ids run from 1 to 75; id n is stored at index n-1.
     */
    public static final int POINT_COUNT = 75;
    protected static final int[] CONTOUR_IDS = ids(1, 18);
    protected static final int[] MOUTH_IDS = ids(56, 73);
    protected static final int[] NOSE_IDS = ids(49, 55);

    /**
     * Model point for each of the 77 raw points (raw 1 first), 0 where the model has none. Raw 49
     * and 51 are the sides of the nose bridge; model 15, 17, 74 and 75 are derived.
     */
    static final int[] RAW_TO_MODEL = {
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 18,
            19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 0, 0,
            31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48,
            49, 0, 50, 0, 0, 0,
            51, 52, 53, 54, 55,
            56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73};

    /** Touch radius of a point, in dp. */
    static final int HIT_RADIUS_DP = 20;

    /**
     * getPoint hands out these objects themselves, so changing one changes the shape.
     */
    public List<PointF> points = new ArrayList<PointF>();
    public double angle = 0;
    public PointF center = new PointF();

    /**
     * -1 means no point is selected. Ids start at 1, so any value above 0 is a selection.
     */
    int selected = -1;
    /**
     * Where the selected point was when it was picked; drags are measured from here.
     */
    PointF selectedOrigin = new PointF();

    public static int[] ids(int from, int to) {
        // Both ends are included; e.g. ids(56, 73) has 18 entries. to = from - 1 gives an empty
        // array, and a smaller to throws because the size is negative.
        int[] ids = new int[to - from + 1];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = from + i;
        }
        return ids;
    }

    /**
     * Reads the "x,y,x,y,..." text that serializePoints writes.
     */
    public FaceShape(String serialized) {
        String[] values = serialized.split(",");
        // Values are read in pairs; an odd value at the end is dropped, and an empty string gives
        // no points.
        for (int i = 0; i + 1 < values.length; i += 2) {
            points.add(new PointF(Float.parseFloat(values[i].trim()), Float.parseFloat(values[i + 1].trim())));
        }
        // With fewer than 40 points, angle and center keep their defaults.
        updateFrame();
    }

    /**
     * The points with their radii; the radii follow from the points, so they are not read back.
     */
    public FaceShape(String serialized, String radii) {
        // radii is not read.
        this(serialized);
    }

    /**
     * Builds the 75 model points from the 77 raw ones, inside the image when its size is known.
     */
    public FaceShape(FacePointData data) {
        // All 75 points exist first, so raw points can land at any index, and points with no
        // source stay at 0,0.
        for (int i = 0; i < POINT_COUNT; i++) {
            points.add(new PointF());
        }
        // Stops at whichever runs out first, the table or the data; a short array leaves the later
        // points at 0,0.
        for (int raw = 0; raw < RAW_TO_MODEL.length && raw * 2 + 1 < data.xy.length; raw++) {
            if (RAW_TO_MODEL[raw] > 0) {
                points.get(RAW_TO_MODEL[raw] - 1).set(data.xy[raw * 2], data.xy[raw * 2 + 1]);
            }
        }
        // Index 14 is model 15, between points 14 and 16; index 16 is model 17, between points 16
        // and 18.
        points.get(14).set(getMidPoint(14, 16));
        points.get(16).set(getMidPoint(16, 18));
        // The cheeks read jaw and nose points, so they come after the mapping.
        updateCheeks();
        if (data.width > 0 && data.height > 0) {
            // Clamping runs before updateFrame, so angle and center come from the clamped pupils.
            fitToImage(data.width, data.height);
        }
        updateFrame();
    }

    public FaceShape(FaceShape other) {
        copyFrom(other);
    }

    public void copyFrom(FaceShape other) {
        // Each point is copied, so later edits to either shape do not reach the other. selected
        // and selectedOrigin are not copied.
        List<PointF> copy = new ArrayList<PointF>();
        for (PointF point : other.points) {
            copy.add(new PointF(point.x, point.y));
        }
        points = copy;
        angle = other.angle;
        center = new PointF(other.center.x, other.center.y);
    }

    /**
     * The stored point with this id, not a copy.
     */
    public PointF getPoint(int id) {
        // Id 1 is index 0; an id outside 1..size throws IndexOutOfBoundsException.
        return points.get(id - 1);
    }

    public double distance(int a, int b) {
        PointF p = getPoint(a);
        PointF q = getPoint(b);
        return Math.hypot(p.x - q.x, p.y - q.y);
    }

    public PointF getMidPoint(int a, int b) {
        return midpoint(getPoint(a), getPoint(b));
    }

    public PointF midpoint(PointF p, PointF q) {
        return new PointF((p.x + q.x) / 2, (p.y + q.y) / 2);
    }

    /**
     * Direction from point b to point a, in degrees.
     */
    public double angleBetween(int a, int b) {
        PointF p = getPoint(a);
        PointF q = getPoint(b);
        // The result is in -180..180. With y growing downward, a positive angle points below the
        // horizontal.
        return Math.toDegrees(Math.atan2(p.y - q.y, p.x - q.x));
    }

    /**
     * The box of points from..to as left, top, width and height.
     */
    public Rect getBoundingBox(int from, int to) {
        // Starting from the extremes lets the first point set all four bounds.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int id = from; id <= to; id++) {
            PointF p = getPoint(id);
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        // The last two values are width and height, not Rect's usual right and bottom. Coordinates
        // are truncated toward zero.
        return new Rect((int) minX, (int) minY, (int) (maxX - minX), (int) (maxY - minY));
    }

    /**
     * From the line between the eye corners to the middle of the inner lips.
     */
    public float getEyeMouthDistance() {
        PointF eyes = getMidPoint(31, 41);
        PointF mouth = getMidPoint(64, 67);
        return (float) Math.hypot(eyes.x - mouth.x, eyes.y - mouth.y);
    }

    public PointF getEyeCenter(PointF left, PointF right) {
        return midpoint(left, right);
    }

    /**
     * Recomputes angle and center from the pupils.
     */
    void updateFrame() {
        // Needs both pupils, ids 39 and 40; a shorter list keeps the previous angle and center.
        if (points.size() >= 40) {
            // This is the direction from 39 to 40; pupils level with 40 to the right give 0.
            angle = angleBetween(40, 39);
            center = getMidPoint(39, 40);
        }
    }

    private void transform(Matrix matrix) {
        // One flat array lets a Matrix map every point in a single call; applyFloats then updates
        // the frame.
        float[] xy = toFloats();
        matrix.mapPoints(xy);
        applyFloats(xy);
    }

    float[] toFloats() {
        float[] xy = new float[points.size() * 2];
        for (int i = 0; i < points.size(); i++) {
            xy[i * 2] = points.get(i).x;
            xy[i * 2 + 1] = points.get(i).y;
        }
        return xy;
    }

    /**
     * Stores x,y pairs into the points, first pair into point 1.
     */
    public void applyFloats(float[] xy) {
        // Only the shorter of the two is written; extra pairs, or points with no pair, are left
        // alone.
        for (int i = 0; i < points.size() && i * 2 + 1 < xy.length; i++) {
            points.get(i).set(xy[i * 2], xy[i * 2 + 1]);
        }
        updateFrame();
    }

    public void offset(PointF d) {
        Matrix matrix = new Matrix();
        matrix.setTranslate(d.x, d.y);
        transform(matrix);
    }

    /**
     * Makes the points relative to origin.
     */
    public void setOffset(PointF origin) {
        offset(new PointF(-origin.x, -origin.y));
    }

    public void scale(float sx, float sy) {
        Matrix matrix = new Matrix();
        matrix.setScale(sx, sy);
        transform(matrix);
    }

    /**
     * Turns the face about its center until angle is degrees.
     */
    public void rotateTo(double degrees) {
        Matrix matrix = new Matrix();
        // Turns by the difference, about center. E.g. a face at 10 degrees turned to 0 rotates by
        // -10, and the pivot itself does not move.
        matrix.setRotate((float) (degrees - angle), center.x, center.y);
        transform(matrix);
    }

    /**
     * Keeps every point inside a width x height image.
     */
    public void fitToImage(int width, int height) {
        for (PointF p : points) {
            // Clamps to the last pixel; e.g. on a 640-wide image, x = -3 becomes 0 and x = 640
            // becomes 639.
            p.set(Math.max(0, Math.min(width - 1, p.x)), Math.max(0, Math.min(height - 1, p.y)));
        }
        updateFrame();
    }

    /**
     * Selects the nearest point to x, y within the touch radius, leaving out the given ids, which
     * follow from other points. Returns its id, or -1 when none is near.
     */
    public int hitTest(Context context, float x, float y, float scale, int[] excluded) {
        // The radius is in shape units: dp is converted to pixels, then divided by the view's zoom
        // so the touch area stays the same size on screen. A scale of 0 makes it infinite.
        float radius = DisplayUtils.dpToPx(context, HIT_RADIUS_DP) / scale;
        // A miss clears any earlier selection.
        selected = -1;
        for (int id = 1; id <= points.size(); id++) {
            PointF p = getPoint(id);
            float d = (float) Math.hypot(p.x - x, p.y - y);
            if (d <= radius && !contains(excluded, id)) {
                // The radius shrinks to the best distance so far, so a later point wins only if it
                // is as near or nearer. On a tie the higher id wins.
                radius = d;
                selected = id;
            }
        }
        if (selected > 0) {
            selectedOrigin.set(getPoint(selected));
        }
        return selected;
    }

    static boolean contains(int[] ids, int id) {
        // null excludes nothing.
        if (ids != null) {
            for (int i : ids) {
                if (i == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves the selected point to where it was when selected, plus dx, dy.
     */
    public void dragSelected(float dx, float dy) {
        if (selected > 0) {
            // Sets the position from the origin rather than adding to it, so dx and dy are totals
            // since the point was picked. Guides and frame are not updated here.
            getPoint(selected).set(selectedOrigin.x + dx, selectedOrigin.y + dy);
        }
    }

    /**
     * Call after the selected point is moved some other way, so the next drag starts from its new
     * place.
     */
    public void syncSelectedFromPoint() {
        if (selected > 0) {
            selectedOrigin.set(getPoint(selected));
        }
    }

    /**
     * Recomputes the points that follow from the others.
     */
    public void updateGuides() {
        // Contour, mouth and nose do nothing here. Cheeks read jaw and nose points, so they follow
        // those, and the frame comes last.
        updateContour();
        updateMouth();
        updateNose();
        updateCheeks();
        updateFrame();
    }

    protected void updateContour() {
    }

    protected void updateMouth() {
    }

    protected void updateNose() {
    }

    /**
     * Each cheek sits halfway between the jaw at mouth height and the nose wing on its side.
     */
    void updateCheeks() {
        // Index 73 is model 74, from jaw 3 and nose 55; index 74 is model 75, from jaw 11 and nose
        // 51.
        points.get(73).set(getMidPoint(3, 55));
        points.get(74).set(getMidPoint(11, 51));
    }

    /**
     * Sets the Y of points a and b, a left and right pair, to their common level.
     */
    protected void interpolateY(float[] xy, float refY, int a, int b, int fromIndex, float height) {
        // xy holds a run of ids starting at fromIndex. Both points get the mean of the two, e.g.
        // 100 and 110 give 105.
        float y = (LandmarkMath.getY(xy, a, fromIndex) + LandmarkMath.getY(xy, b, fromIndex)) / 2;
        LandmarkMath.setY(xy, a, fromIndex, y);
        LandmarkMath.setY(xy, b, fromIndex, y);
    }

    /**
     * Draws the points; the canvas is already in the shape's coordinates. The flags draw the
     * outlines of the jaw, the eyebrows, the eyes, the nose and the mouth.
     */
    public void drawFeatures(Canvas canvas, int selectedId, int[] derived, boolean jaw, boolean brows,
                             boolean eyes, boolean nose, boolean mouth) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(1);
        paint.setColor(0xAAFFFFFF);
        // A null entry skips that outline. Each outline is joined point to point, and its last
        // point is not joined back to its first.
        int[][] lines = {jaw ? ids(1, 13) : null, brows ? ids(19, 24) : null, brows ? ids(25, 30) : null,
                eyes ? ids(31, 38) : null, eyes ? ids(41, 48) : null, nose ? ids(49, 55) : null,
                mouth ? ids(56, 67) : null};
        for (int[] line : lines) {
            for (int i = 0; line != null && i + 1 < line.length; i++) {
                PointF p = getPoint(line[i]);
                PointF q = getPoint(line[i + 1]);
                canvas.drawLine(p.x, p.y, q.x, q.y, paint);
            }
        }
        for (int id = 1; id <= points.size(); id++) {
            PointF p = getPoint(id);
            // A selected point is drawn red even when it is also derived.
            paint.setColor(id == selectedId ? Color.RED : contains(derived, id) ? Color.GRAY : Color.GREEN);
            canvas.drawCircle(p.x, p.y, id == selectedId ? 4 : 2, paint);
        }
    }

    public String serializePoints() {
        StringBuilder text = new StringBuilder();
        for (PointF p : points) {
            // A comma goes in front of every pair but the first; e.g. two points give
            // "1.0,2.0,3.0,4.0", which the String constructor reads back.
            text.append(text.length() > 0 ? "," : "").append(p.x).append(',').append(p.y);
        }
        return text.toString();
    }

    /**
     * The radii of the left eye, the right eye and the mouth.
     */
    public String serializeRadii() {
        // Each radius is half the distance across its ring: 31 to 35, 41 to 45, and 56 to 62.
        return (float) distance(31, 35) / 2 + "," + (float) distance(41, 45) / 2 + "," + (float) distance(56, 62) / 2;
    }

    /**
     * How far each point of other lies from this shape's point.
     */
    public List<PointF> getPoints(FaceShape other) {
        List<PointF> offsets = new ArrayList<PointF>();
        for (int i = 0; i < points.size(); i++) {
            // other needs at least as many points as this shape, or this throws
            // IndexOutOfBoundsException.
            offsets.add(new PointF(other.points.get(i).x - points.get(i).x, other.points.get(i).y - points.get(i).y));
        }
        return offsets;
    }

    /**
     * Moves each point by its offset, as getPoints measured them.
     */
    public void setPoints(List<PointF> offsets) {
        for (int i = 0; i < points.size() && i < offsets.size(); i++) {
            // Adds to the current points, so setPoints(getPoints(other)) on the same shape gives
            // other's positions.
            points.get(i).offset(offsets.get(i).x, offsets.get(i).y);
        }
        updateFrame();
    }

    public String describe() {
        return points.size() + " points, angle " + angle + ", center " + center.x + "," + center.y;
    }
}
