/*
 * Refines detected face landmark positions by rebuilding parts of the contour, mouth and nose from
 * their neighbouring points. Each pass copies its group's points into a flat x/y array and rotates
 * them by the negative of a tilt angle about a center. It then re-places chosen points as
 * midpoints, ratios and offsets of their neighbours in that upright frame, rotates them back by
 * the same angle and writes them into the inherited points list. Point ids are 1-based, so id n
 * lives at list index n - 1, while LandmarkMath reads a flat array through a from_index that names
 * the id held in its first slot. The contour pass and shiftPoints rotate about the inherited
 * center and angle, while the mouth and nose passes derive their own center and angle from two of
 * their own points.
 */
package com.velvitia.photo.selfie.facepoint;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.velvitia.base.shape.FacePointData;
import com.velvitia.base.shape.FaceShape;
import com.velvitia.base.shape.LandmarkMath;
import com.velvitia.base.util.Logger;

/**
 * Every constructor only forwards to the matching FaceShape constructor and keeps no state of its
 * own, so the passes below work purely on the inherited points, center and angle.
 */
public class FacePointAdjuster extends FaceShape {
    public FacePointAdjuster(String faceDetPath, String geoPath) {
        super(faceDetPath, geoPath);
    }

    public FacePointAdjuster(String geoPath) {
        super(geoPath);
    }

    public FacePointAdjuster(FacePointData pointData) {
        super(pointData);
    }

    public FacePointAdjuster(FaceShape faceShape) {
        super(faceShape);
    }

    /**
     * Rebuilds contour points 2 to 18 from a few anchors (points 1, 3, 5, 7, 9, 11, 13, 14, 16,
     * 18) and two reference midpoints, in the upright frame.
     */
    @Override
    protected void updateContour() {
        int[] originIndice = CONTOUR_IDS;

        // LandmarkMath addresses a point by id - from_index, while the copy loop puts
        // CONTOUR_IDS[i] in slot i; the two agree only when CONTOUR_IDS holds consecutive
        // ascending ids starting at its first entry.
        int from_index = originIndice[0];
        float[] updated_points = new float[originIndice.length * 2];

        Matrix rotationMatrix = new Matrix();

        for (int i = 0; i < originIndice.length; i++) {
            int point_index = originIndice[i];

            updated_points[i * 2 + 0] = getPoint(point_index).x;
            updated_points[i * 2 + 1] = getPoint(point_index).y;
        }

        // Rotating by -angle about center puts the face upright, so below "x" means across the
        // face and "y" means along it in that frame.
        PointF rotationCenter = center;
        double rotationAngle = angle;

        // Align the face upright before adjusting the contour points
        rotationMatrix.reset();
        rotationMatrix.postRotate(-(float) rotationAngle, rotationCenter.x, rotationCenter.y);
        rotationMatrix.mapPoints(updated_points);

        // The nose and chin references are mapped with the same matrix, so their coordinates are
        // comparable with the already rotated contour points.
        float[] nosePoint_mapped = new float[2];
        PointF nosePoint = getMidPoint(31, 41);
        nosePoint_mapped[0] = nosePoint.x;
        nosePoint_mapped[1] = nosePoint.y;
        rotationMatrix.mapPoints(nosePoint_mapped);

        float[] chinPoint_mapped = new float[2];
        PointF chinPoint = getMidPoint(64, 67);
        chinPoint_mapped[0] = chinPoint.x;
        chinPoint_mapped[1] = chinPoint.y;
        rotationMatrix.mapPoints(chinPoint_mapped);

        // Worked example: with x5 = 100, x7 = 200, y7 = 500 and chin y = 400, chin_width = 100 and
        // chin_height = 100, giving x6 = 153 and y6 = 491.
        float chin_width = LandmarkMath.getX(updated_points, 7, from_index) -
                LandmarkMath.getX(updated_points, 5, from_index);
        float chin_height = LandmarkMath.getY(updated_points, 7, from_index) -
                chinPoint_mapped[1];

        LandmarkMath.setX(updated_points, 6, from_index,
                LandmarkMath.getX(updated_points, 5, from_index)
                        + /*RATIO*/0.53f * chin_width);
        LandmarkMath.setY(updated_points, 6, from_index,
                LandmarkMath.getY(updated_points, 7, from_index)
                        - /*RATIO*/0.09f * chin_height);

        // chin_width now measures the span from 7 to 9, but chin_height is still the one from 7 to
        // the chin reference, so 6 and 8 get the same y.
        chin_width = LandmarkMath.getX(updated_points, 9, from_index) -
                LandmarkMath.getX(updated_points, 7, from_index);
        LandmarkMath.setX(updated_points, 8, from_index,
                LandmarkMath.getX(updated_points, 9, from_index)
                        - /*RATIO*/0.53f * chin_width);
        LandmarkMath.setY(updated_points, 8, from_index,
                LandmarkMath.getY(updated_points, 7, from_index)
                        - /*RATIO*/0.09f * chin_height);

        // Points 4 and 10 are pulled to the chin reference level.
        LandmarkMath.setY(updated_points, 4, from_index, chinPoint_mapped[1]);
        LandmarkMath.setY(updated_points, 10, from_index, chinPoint_mapped[1]);

        // y5 and y9 change only after x6 and x8 were computed; those used x5 and x9, which stay
        // put, and y6/y8 depend on y7 alone, so this order is safe to keep.
        LandmarkMath.setY(updated_points, 5, from_index, LandmarkMath.getY(updated_points, 7, from_index)
                - 0.48f * chin_height);
        LandmarkMath.setY(updated_points, 9, from_index, LandmarkMath.getY(updated_points, 7, from_index)
                - /*RATIO*/0.48f * chin_height);

        // Example: with x3 = 40 and x5 = 100, chin_width = 60 and x4 = 100 - 42 = 58, i.e. 70
        // percent of the way from 5 back toward 3.
        chin_width = LandmarkMath.getX(updated_points, 5, from_index) -
                LandmarkMath.getX(updated_points, 3, from_index);
        LandmarkMath.setX(updated_points, 4, from_index,
                LandmarkMath.getX(updated_points, 5, from_index)
                        - /*RATIO*/0.7f * chin_width);

        // Mirror of point 4: x10 sits 70 percent of the way from 9 toward 11.
        LandmarkMath.setX(updated_points, 10, from_index,
                LandmarkMath.getX(updated_points, 9, from_index)
                        + /*RATIO*/0.7f * (LandmarkMath.getX(updated_points, 11, from_index) -
                        LandmarkMath.getX(updated_points, 9, from_index)));



        // forehead_height is the distance from the nose reference to the chin reference; example
        // noseY = 300, chinY = 420 gives 120, so points 2 and 12 land at y = 340 and points 3 and
        // 11 at y = 380.
        float forehead_height = chinPoint_mapped[1] - nosePoint_mapped[1];
        LandmarkMath.setY(updated_points, 1, from_index, nosePoint_mapped[1]);
        LandmarkMath.setY(updated_points, 13, from_index, nosePoint_mapped[1]);

        // x1 is unchanged (only y1 was set), so x2 lies 60 percent of the way from 3 toward 1.
        chin_width = LandmarkMath.getX(updated_points, 3, from_index) -
                LandmarkMath.getX(updated_points, 1, from_index);;
        LandmarkMath.setX(updated_points, 2, from_index,
                LandmarkMath.getX(updated_points, 3, from_index)
                        - /*RATIO*/0.60f * chin_width);
        LandmarkMath.setY(updated_points, 2, from_index, nosePoint_mapped[1]
                + /*RATIO*/forehead_height / 3f);

        // Mirror of point 2: x12 lies 60 percent of the way from 11 toward 13.
        LandmarkMath.setX(updated_points, 12, from_index,
                LandmarkMath.getX(updated_points, 11, from_index)
                + /*RATIO*/0.60f * (LandmarkMath.getX(updated_points, 13, from_index) -
                        LandmarkMath.getX(updated_points, 11, from_index)));
        LandmarkMath.setY(updated_points, 12, from_index, nosePoint_mapped[1]
                + /*RATIO*/forehead_height / 3f);
        LandmarkMath.setY(updated_points, 3, from_index, nosePoint_mapped[1]
                + /*RATIO*/2f * forehead_height / 3f);
        LandmarkMath.setY(updated_points, 11, from_index, nosePoint_mapped[1]
                + /*RATIO*/2f * forehead_height / 3f);

        // Measured before x16 changes; only the x of 16 is rewritten below, so this height stays
        // valid for points 14, 15, 17 and 18.
        float center_forehead_height = nosePoint_mapped[1] -
                LandmarkMath.getY(updated_points, 16, from_index);

        // Point 16 is set onto the nose reference x, and the widths that follow use this new x16.
        LandmarkMath.setX(updated_points, 16, from_index, nosePoint_mapped[0]);

        chin_width = LandmarkMath.getX(updated_points, 16, from_index) -
                LandmarkMath.getX(updated_points, 18, from_index);
        // Example: with x16 = 200 and x18 = 100, x17 = 200 - 52 = 148; y17 sits 0.906 of
        // center_forehead_height above the nose reference.
        LandmarkMath.setX(updated_points, 17, from_index,
                LandmarkMath.getX(updated_points, 16, from_index)
                        - /*RATIO*/0.52f * chin_width);
        LandmarkMath.setY(updated_points, 17, from_index, nosePoint_mapped[1]
                - /*RATIO*/0.906f * center_forehead_height);

        // chin_width now holds the span from 16 to 14, and it is still the current value when the
        // ratio below divides by it.
        chin_width = LandmarkMath.getX(updated_points, 14, from_index) -
                LandmarkMath.getX(updated_points, 16, from_index);
        LandmarkMath.setX(updated_points, 15, from_index,
                LandmarkMath.getX(updated_points, 16, from_index)
                        + /*RATIO*/0.52f * chin_width);
        LandmarkMath.setY(updated_points, 15, from_index, nosePoint_mapped[1]
                - /*RATIO*/0.906f * center_forehead_height);

        // Points 18 and 14 get the same y, 0.456 of center_forehead_height above the nose
        // reference.
        LandmarkMath.setY(updated_points, 18, from_index, nosePoint_mapped[1]
                - /*RATIO*/0.456f * center_forehead_height);
        LandmarkMath.setY(updated_points, 14, from_index, nosePoint_mapped[1]
                - /*RATIO*/0.456f * center_forehead_height);


        Logger.debug("--start faceline-------------------------------------------------------------");
        // The first argument after the array is read directly as the y of point 7 at slot (7 -
        // from_index) * 2 + 1; the pairs 6/8 and then 5/9 are passed with that value.
        interpolateY(updated_points, updated_points[(7 - from_index) * 2 + 1], 6, 8,
                from_index, center_forehead_height);

        interpolateY(updated_points, updated_points[(7 - from_index) * 2 + 1], 5, 9,
                from_index, center_forehead_height);

        // left_ratio6 is only logged and never feeds back into the points; its divisor is the
        // 16-to-14 width, so a zero width gives Infinity or NaN in the log only.
        float left_ratio6 = updated_points[(7 - from_index) * 2 + 0] -
                updated_points[(6 - from_index) * 2 + 0];
        left_ratio6 /= chin_width;
        Logger.debugFormat("6x : %f", left_ratio6);

        Logger.debug("\t/////////////////////////////////////");


        /*
        INTERPOLATE VERTICAL LINE
         */
        center_forehead_height = nosePoint_mapped[1] -
                updated_points[(16 - from_index) * 2 + 1];

        // center_forehead_height was recomputed just above from the current y16 after the first
        // two interpolateY calls; these calls pass the nose reference y for pairs 18/14 and 17/15.
        interpolateY(updated_points, nosePoint_mapped[1], 18, 14, from_index, center_forehead_height);
        interpolateY(updated_points, nosePoint_mapped[1], 17, 15, from_index, center_forehead_height);

        chin_width = LandmarkMath.getX(updated_points, 16, from_index) -
                LandmarkMath.getX(updated_points, 18, from_index);

        // Logged ratio of the 16-to-17 span to the 16-to-18 span, again without changing any
        // point.
        left_ratio6 = LandmarkMath.getX(updated_points, 16, from_index) -
                LandmarkMath.getX(updated_points, 17, from_index);
        left_ratio6 /= chin_width;
        Logger.debugFormat("17x : %f", left_ratio6);


        // Rotating by +angle about the same center undoes the earlier -angle rotation, returning
        // the points to image coordinates.
        rotationMatrix.reset();
        rotationMatrix.postRotate((float) rotationAngle, rotationCenter.x, rotationCenter.y);
        rotationMatrix.mapPoints(updated_points);

        // Ids are 1-based, so id n is written to list index n - 1; points must already hold at
        // least as many entries as the largest contour id.
        for (int i = 0; i < originIndice.length; i++) {
            int point_index = originIndice[i];
            point_index -= 1;

            PointF point = new PointF(updated_points[i * 2 + 0], updated_points[i * 2 + 1]);
            points.set(point_index, point);
        }
    }

    /**
     * Rebuilds inner mouth points from the two ends 56 and 62 plus points 58, 60, 64, 67 and 71 in
     * a frame made level by the line between those ends.
     */
    @Override
    protected void updateMouth() {
        int[] originIndice = MOUTH_IDS;
        // The center is the midpoint of 56 and 62 and the angle comes from angleBetween(62, 56);
        // both depend only on mouth points.
        PointF rotationCenter = getMidPoint(62, 56);
        double rotationAngle = angleBetween(62, 56);

        float[] updated_points = new float[originIndice.length * 2];
        Matrix rotationMatrix = new Matrix();

        for (int i = 0; i < originIndice.length; i++) {
            int point_index = originIndice[i];

            updated_points[i * 2 + 0] = getPoint(point_index).x;
            updated_points[i * 2 + 1] = getPoint(point_index).y;
        }

        rotationMatrix.reset();
        rotationMatrix.postRotate(-(float) rotationAngle, rotationCenter.x, rotationCenter.y);
        rotationMatrix.mapPoints(updated_points);
        // from_index is fixed at 56 rather than taken from MOUTH_IDS, so MOUTH_IDS must start at
        // 56 and run consecutively for every lookup to hit the right slot.
        int from_index = 56;

        // Only y values of 58 and 64 are used, and neither changes before this height is read.
        float upper_lip_height = LandmarkMath.getY(updated_points, 64, from_index) -
                LandmarkMath.getY(updated_points, 58, from_index);

        // Point 59 goes midway between 58 and 60 in x and a quarter of the lip height below 58.
        LandmarkMath.setX(updated_points, 59, from_index,
                (LandmarkMath.getX(updated_points, 58, from_index) +
                        LandmarkMath.getX(updated_points, 60, from_index)) / 2f);
        LandmarkMath.setY(updated_points, 59, from_index,
                LandmarkMath.getY(updated_points, 58, from_index)
                        + /*RATIO*/0.25f * upper_lip_height);

        // A rotation leaves its own center fixed, so rotationCenter.x is also the center x in the
        // upright frame; 64, 67 and 71 are aligned vertically under it.
        LandmarkMath.setX(updated_points, 64, from_index, rotationCenter.x);
        LandmarkMath.setX(updated_points, 67, from_index, rotationCenter.x);


        LandmarkMath.setX(updated_points, 71, from_index, rotationCenter.x);


        // The midpoints below use the new x of 64 and 67, so they must run after those are set.
        LandmarkMath.setX(updated_points, 57, from_index,
                (LandmarkMath.getX(updated_points, 56, from_index) +
                        LandmarkMath.getX(updated_points, 58, from_index)) / 2f);
        LandmarkMath.setY(updated_points, 57, from_index,
                (LandmarkMath.getY(updated_points, 56, from_index) +
                        LandmarkMath.getY(updated_points, 58, from_index)) / 2f);

        LandmarkMath.setX(updated_points, 61, from_index,
                (LandmarkMath.getX(updated_points, 60, from_index) +
                        LandmarkMath.getX(updated_points, 62, from_index)) / 2f);
        LandmarkMath.setY(updated_points, 61, from_index,
                (LandmarkMath.getY(updated_points, 60, from_index) +
                        LandmarkMath.getY(updated_points, 62, from_index)) / 2f);

        LandmarkMath.setX(updated_points, 65, from_index,
                (LandmarkMath.getX(updated_points, 56, from_index) +
                        LandmarkMath.getX(updated_points, 64, from_index)) / 2f);
        LandmarkMath.setY(updated_points, 65, from_index,
                (LandmarkMath.getY(updated_points, 56, from_index) +
                        LandmarkMath.getY(updated_points, 64, from_index)) / 2f);
        LandmarkMath.setX(updated_points, 63, from_index,
                (LandmarkMath.getX(updated_points, 64, from_index) +
                        LandmarkMath.getX(updated_points, 62, from_index)) / 2f);
        LandmarkMath.setY(updated_points, 63, from_index,
                (LandmarkMath.getY(updated_points, 64, from_index) +
                        LandmarkMath.getY(updated_points, 62, from_index)) / 2f);


        LandmarkMath.setX(updated_points, 66, from_index,
                (LandmarkMath.getX(updated_points, 56, from_index) +
                        LandmarkMath.getX(updated_points, 67, from_index)) / 2f);
        LandmarkMath.setY(updated_points, 66, from_index,
                (LandmarkMath.getY(updated_points, 56, from_index) +
                        LandmarkMath.getY(updated_points, 67, from_index)) / 2f);
        LandmarkMath.setX(updated_points, 68, from_index,
                (LandmarkMath.getX(updated_points, 67, from_index) +
                        LandmarkMath.getX(updated_points, 62, from_index)) / 2f);
        LandmarkMath.setY(updated_points, 68, from_index,
                (LandmarkMath.getY(updated_points, 67, from_index) +
                        LandmarkMath.getY(updated_points, 62, from_index)) / 2f);


        // Example: x56 = 100, x71 = 160, y56 = 300, y71 = 330 gives width 60 and height 30,
        // placing 73 at (120, 316.5) and 72 at (140, 327.3).
        float left_lower_lip_width = LandmarkMath.getX(updated_points, 71, from_index) -
                LandmarkMath.getX(updated_points, 56, from_index);
        float left_lower_lip_height = LandmarkMath.getY(updated_points, 71, from_index) -
                LandmarkMath.getY(updated_points, 56, from_index);

        LandmarkMath.setX(updated_points, 73, from_index,
                LandmarkMath.getX(updated_points, 56, from_index)
                        + /*RATIO*/left_lower_lip_width / 3f);
        LandmarkMath.setY(updated_points, 73, from_index,
                LandmarkMath.getY(updated_points, 56, from_index)
                        + /*RATIO*/0.55f * left_lower_lip_height);

        LandmarkMath.setX(updated_points, 72, from_index,
                LandmarkMath.getX(updated_points, 56, from_index)
                        + /*RATIO*/left_lower_lip_width * 2f / 3f);
        LandmarkMath.setY(updated_points, 72, from_index,
                LandmarkMath.getY(updated_points, 56, from_index)
                        + /*RATIO*/0.91f * left_lower_lip_height);


        // Mirror of the left side, measured from end 62 toward 71, so 69 sits a third and 70 two
        // thirds of the way from 62.
        float right_lower_lip_width = LandmarkMath.getX(updated_points, 62, from_index) -
                LandmarkMath.getX(updated_points, 71, from_index);
        float right_lower_lip_height = LandmarkMath.getY(updated_points, 71, from_index) -
                LandmarkMath.getY(updated_points, 62, from_index);


        LandmarkMath.setX(updated_points, 69, from_index,
                LandmarkMath.getX(updated_points, 62, from_index)
                        - /*RATIO*/right_lower_lip_width / 3f);
        LandmarkMath.setY(updated_points, 69, from_index,
                LandmarkMath.getY(updated_points, 62, from_index)
                        + /*RATIO*/0.55f * right_lower_lip_height);

        LandmarkMath.setX(updated_points, 70, from_index,
                LandmarkMath.getX(updated_points, 62, from_index)
                        - /*RATIO*/right_lower_lip_width * 2f / 3f);
        LandmarkMath.setY(updated_points, 70, from_index,
                LandmarkMath.getY(updated_points, 62, from_index)
                        + /*RATIO*/0.91f * right_lower_lip_height);

        // Undo the levelling rotation with +angle about the same center before writing back.
        rotationMatrix.reset();
        rotationMatrix.postRotate((float) rotationAngle, rotationCenter.x, rotationCenter.y);
        rotationMatrix.mapPoints(updated_points);

        // Same write-back rule as the contour: id n goes to index n - 1.
        for (int i = 0; i < originIndice.length; i++) {
            int point_index = originIndice[i];
            point_index -= 1;

            PointF point = new PointF(updated_points[i * 2 + 0], updated_points[i * 2 + 1]);
            points.set(point_index, point);
        }
    }

    /**
     * Re-places nose points 52 and 54 relative to 53, in a frame levelled by points 51 and 55.
     */
    @Override
    protected void updateNose() {
        int[] originIndice = NOSE_IDS;

        // Stops before NOSE_IDS[0] is read, so an empty id list leaves the points untouched.
        if (originIndice.length == 0)
            return;

        int from_index = NOSE_IDS[0];

        // The center is the midpoint of 55 and 51 and the angle comes from angleBetween(51, 55).
        PointF rotationCenter = getMidPoint(55, 51);
        double rotationAngle = angleBetween(51, 55);

        float[] updated_points = new float[originIndice.length * 2];
        Matrix rotationMatrix = new Matrix();

        for (int i = 0; i < originIndice.length; i++) {
            int point_index = originIndice[i];

            updated_points[i * 2 + 0] = getPoint(point_index).x;
            updated_points[i * 2 + 1] = getPoint(point_index).y;
        }

        rotationMatrix.reset();
        rotationMatrix.postRotate(-(float) rotationAngle, rotationCenter.x, rotationCenter.y);
        rotationMatrix.mapPoints(updated_points);

        // Math.abs makes the placement independent of point order: 54 always lands at a lower x
        // and lower y than 53; e.g. x53 = 200, x55 = 150 gives width 50 and x54 = 169.
        float left_nose_width = Math.abs(LandmarkMath.getX(updated_points, 53, from_index)
                - LandmarkMath.getX(updated_points, 55, from_index));
        float left_nose_height = Math.abs(LandmarkMath.getY(updated_points, 53, from_index)
                - LandmarkMath.getY(updated_points, 55, from_index));

        LandmarkMath.setX(updated_points, 54, from_index,
                LandmarkMath.getX(updated_points, 53, from_index)
                        - 0.62f * left_nose_width);
        LandmarkMath.setY(updated_points, 54, from_index,
                LandmarkMath.getY(updated_points, 53, from_index)
                        - 0.31f * left_nose_height);


        // Mirror case: 52 lands at a higher x than 53 by 62 percent of the 51-to-53 width and at
        // the same 31 percent height fraction.
        float right_nose_width = Math.abs(LandmarkMath.getX(updated_points, 51, from_index)
                - LandmarkMath.getX(updated_points, 53, from_index));
        float right_nose_height = Math.abs(LandmarkMath.getY(updated_points, 53, from_index)
                - LandmarkMath.getY(updated_points, 51, from_index));

        LandmarkMath.setX(updated_points, 52, from_index,
                LandmarkMath.getX(updated_points, 53, from_index)
                        + 0.62f * right_nose_width);
        LandmarkMath.setY(updated_points, 52, from_index,
                LandmarkMath.getY(updated_points, 53, from_index)
                        - 0.31f * right_nose_height);

        // Rotate back and write ids n to index n - 1, as in the other passes.
        rotationMatrix.reset();
        rotationMatrix.postRotate((float) rotationAngle, rotationCenter.x, rotationCenter.y);
        rotationMatrix.mapPoints(updated_points);

        for (int i = 0; i < originIndice.length; i++) {
            int point_index = originIndice[i];
            point_index -= 1;

            PointF point = new PointF(updated_points[i * 2 + 0], updated_points[i * 2 + 1]);
            points.set(point_index, point);
        }
    }

    /**
     * Offsets groups of points by scaled multiples of diff in the upright frame, then rotates them
     * back and passes the array to applyFloats.
     */
    public void shiftPoints(float diff) {
        Matrix rotationMatrix = new Matrix();
        rotationMatrix.reset();
        // Uses the inherited center and angle, like the contour pass.
        rotationMatrix.postRotate(-(float) this.angle, this.center.x, this.center.y);

        // Every point is flattened, so id n sits in slot n - 1, which is why each offset call
        // below passes from_index 1.
        float[] points_mapped = new float[this.points.size() * 2];

        for (int i = 0; i < this.points.size(); i++) {
            PointF point = this.points.get(i);

            points_mapped[i * 2 + 0] = point.x;
            points_mapped[i * 2 + 1] = point.y;
        }

        rotationMatrix.mapPoints(points_mapped);


        for (int i = 56; i <= 73; i++) {
            // Point ids start at 1, so 1 is the from_index of the whole array.
            LandmarkMath.offset(points_mapped, i, 1, 1 * diff);
        }

        // Points 4 and 10 move by 0.8 of diff, less than the lower contour points 5 to 9, which
        // move by the full amount.
        LandmarkMath.offset(points_mapped, 4, 1, 0.8f * diff);
        LandmarkMath.offset(points_mapped, 10, 1, 0.8f * diff);

        LandmarkMath.offset(points_mapped, 5, 1, 1 * diff);
        LandmarkMath.offset(points_mapped, 6, 1, 1 * diff);
        LandmarkMath.offset(points_mapped, 7, 1, 1 * diff);
        LandmarkMath.offset(points_mapped, 8, 1, 1 * diff);
        LandmarkMath.offset(points_mapped, 9, 1, 1 * diff);

        // Nose points 52 to 54 get half of diff and 51 and 55 get 0.35 of it, while 49 and 50 get
        // 0.2.
        LandmarkMath.offset(points_mapped, 52, 1, 0.5f * diff);
        LandmarkMath.offset(points_mapped, 53, 1, 0.5f * diff);
        LandmarkMath.offset(points_mapped, 54, 1, 0.5f * diff);
        LandmarkMath.offset(points_mapped, 51, 1, 0.35f * diff);
        LandmarkMath.offset(points_mapped, 55, 1, 0.35f * diff);

        LandmarkMath.offset(points_mapped, 49, 1, 0.2f * diff);
        LandmarkMath.offset(points_mapped, 50, 1, 0.2f * diff);

        // Each of 49 to 55 receives a second offset here in addition to the one given above.
        for (int i = 49; i <= 55; i++) {
            LandmarkMath.offset(points_mapped, i, 1, 0.3f * diff);
        }

        // Negative factors offset 14 and 18 by -0.3 and 15 to 17 by -0.6 of diff, opposite in sign
        // to all earlier offsets.
        LandmarkMath.offset(points_mapped, 18, 1, -0.3f * diff);
        LandmarkMath.offset(points_mapped, 14, 1, -0.3f * diff);

        LandmarkMath.offset(points_mapped, 15, 1, -0.6f * diff);
        LandmarkMath.offset(points_mapped, 16, 1, -0.6f * diff);
        LandmarkMath.offset(points_mapped, 17, 1, -0.6f * diff);

        // Rotating by +angle about the same center returns every point to image coordinates before
        // applyFloats receives the array.
        rotationMatrix.reset();
        rotationMatrix.postRotate((float) this.angle, this.center.x, this.center.y);
        rotationMatrix.mapPoints(points_mapped);

        applyFloats(points_mapped);
    }
}
