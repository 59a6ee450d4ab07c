/*
 * Image view that takes the user through marking a face in three steps. In eye mode the photo is
 * panned, pinched and twisted under two fixed eye circles. In mouth mode a dashed oval is dragged
 * up or down. In adjust mode the fitted face points are drawn over a zoomable photo and tapped to
 * select one. toggleViewMode advances the steps, and leaving mouth mode maps the guide positions
 * back into photo coordinates to fit the point editor. imageMatrix maps photo to view and is also
 * the lock shared by drawing, touch handling and bitmap replacement; updateLayout places the image
 * only once a bitmap is set and a layout pass has supplied bounds.
 */
package com.velvitia.photo.selfie.facepoint;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.velvitia.base.shape.FaceShape;
import com.velvitia.base.util.DisplayUtils;
import com.velvitia.base.util.Logger;
import com.velvitia.photo.selfie.HelpActivity;
import com.velvitia.photo.selfie.face.FaceLandmarkIndices;
import com.velvitia.photo.selfie.util.Preferences;

public class FacePointImageView extends ImageView {
    /**
     * toggleViewMode steps through these in order, EYE to MOUTH to ADJUST, and showEyeMode jumps
     * back to EYE.
     */
    public static final int MODE_EYE = 0;
    public static final int MODE_MOUTH = 1;
    public static final int MODE_ADJUST = 2;

    int viewMode = MODE_EYE;
    /**
     * Gesture states for touchState; STATE_SCALE is entered only when two fingers start more than
     * 10 px apart.
     */
    static final int STATE_NONE = 0;
    static final int STATE_MOVE = 1;
    static final int STATE_SCALE = 2;

    /**
     * Held by the first finger until it travels more than 10 px. In eye mode this delays panning
     * so small jitter does not move the photo, and in adjust mode tapState uses it to recognise a
     * tap.
     */
    static final int STATE_PENDING = 10;

    int touchState = STATE_NONE;
    /**
     * Angle in degrees of the two-finger line when the pinch began, as returned by
     * getRotationAngle.
     */
    protected float initialAngle = 0;
    /**
     * Maps source-bitmap coordinates to view coordinates, and is also the lock guarding
     * overlayBitmap and matrix edits across drawing, touch handling and setImageBitmap.
     */
    Matrix imageMatrix = new Matrix();
    /**
     * Plain fit-to-view placement of the whole bitmap, without face alignment; the overlay guides
     * are drawn through it, so they stay still while imageMatrix moves the photo.
     */
    Matrix baseMatrix = new Matrix();
    /**
     * Transparent layer the size of the source bitmap, cleared and repainted on every draw in eye
     * and mouth mode.
     */
    Bitmap overlayBitmap = null;
    Canvas overlayCanvas = null;

    /**
     * Face as given to setFaceInfo; it places the eye-mode image and the default mouth oval.
     */
    FaceShape faceInfo = null;
    /**
     * Second copy of the face, handed to each FacePointAdjuster this view creates.
     */
    public FaceShape workingFaceInfo = null;
    float initialRoll = 0;

    /**
     * Last bounds seen by onLayout; -1 means not laid out yet, and updateLayout does nothing until
     * all four are set.
     */
    int layoutLeft = -1;
    int layoutRight = -1;
    int layoutTop = -1;
    int layoutBottom = -1;

    /**
     * Photo last passed to setImageBitmap with a non-null bitmap; its size drives the fit and the
     * guide positions.
     */
    Bitmap sourceBitmap = null;
    /**
     * Inverse of imageMatrix, refreshed by updateLayout in eye and mouth mode.
     */
    Matrix inverseMatrix = new Matrix();

    /**
     * Created on entering adjust mode; adjust drawing, hit tests and point moves all go through
     * it, so they require that mode to have been entered.
     */
    public FacePointAdjuster pointEditor = null;

    /**
     * imageMatrix at the start of the current gesture; every move rebuilds imageMatrix from it
     * plus the total finger change, so steps do not compound.
     */
    Matrix savedMatrix = new Matrix();
    PointF touchDown = new PointF();
    /**
     * Midpoint between the two fingers when the pinch began, used as the fixed point for scaling
     * and rotation.
     */
    PointF pivot = new PointF();
    /**
     * Finger spacing when the pinch began; a pinch starts only when this spacing exceeds 10 px.
     */
    float startDistance = 1.0f;

    /**
     * Index returned by the last tap's hit test; drawFeatures receives it to highlight that point.
     */
    int selectedPoint = -1;
    /**
     * tapState is STATE_PENDING while a single finger has not moved, STATE_MOVE after movement
     * and STATE_SCALE after a second finger; only STATE_PENDING selects a point on release.
     */
    Matrix inverseScratch = new Matrix();
    int tapState = STATE_NONE;
    FacePointHitCallback hitCallback = null;


    String label;

    public FacePointImageView(Context context) {
        super(context);
    }

    public FacePointImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FacePointImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCallbackFacePointHit(FacePointHitCallback call)
    {
        hitCallback = call;
    }

    /**
     * The photo is drawn through imageMatrix first, then the current mode's guides on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        switch (viewMode) {
            case MODE_EYE:
                drawEyeGuides(canvas);
                break;

            case MODE_MOUTH:
                drawMouthGuides(canvas);
                break;

            case MODE_ADJUST:
                drawAdjustPoints(canvas);
                break;
        }
    }

    /**
     * Clears the overlay and repaints the eye circles in overlay pixels, then draws the overlay
     * through baseMatrix; restoreToCount keeps that concat from affecting later drawing.
     */
    private void drawEyeGuides(Canvas canvas) {

        int count = canvas.save();
        // overlay guides
        synchronized (imageMatrix) {
            if (overlayBitmap != null) {
                // align image matrix to obtain overlay offset
                canvas.concat(baseMatrix);

                // draw temporary image
                overlayCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
                drawEyeCircles(Color.WHITE, 255, false);
                canvas.drawBitmap(overlayBitmap, 0, 0, null);
            }
        }
        canvas.restoreToCount(count);

    }

    /**
     * Like the eye guides, but the circles are dimmed and dashed as a reference, and the mouth
     * oval moved by verticalOffset is added.
     */
    private void drawMouthGuides(Canvas canvas) {
        int count = canvas.save();
        // overlay guides
        synchronized (imageMatrix) {
            if (overlayBitmap != null) {
                // align image matrix to obtain overlay offset
                canvas.concat(baseMatrix);

                // draw temporary image
                overlayCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
                drawEyeCircles(Color.LTGRAY, 190, true);
                drawMouthOval();

                canvas.drawBitmap(overlayBitmap, 0, 0, null);
            }
        }
        canvas.restoreToCount(count);
    }

    /**
     * Concatenating imageMatrix lets the editor draw in bitmap coordinates, so the points pan and
     * zoom with the photo.
     */
    private void drawAdjustPoints(Canvas canvas) {
        canvas.save();
        canvas.concat(imageMatrix);
        pointEditor.drawFeatures(canvas, selectedPoint, FaceLandmarkIndices.featureIndices, true, true, true, true, true);
        canvas.restore();
    }

    /**
     * Circles sit at 35% and 65% of the width on the getEyeY line, with radius 3.2% of the width;
     * a 1000 px wide photo gives centres at x 350 and 650 and radius 32. The 300 px between them
     * is the spacing updateLayout and computeVerticalOffset scale points 39 and 40 to.
     */
    private void drawEyeCircles(int color, int alpha, boolean bDash) {
        if (null == overlayBitmap || overlayBitmap.isRecycled()) {
            return;
        }
        float r = overlayBitmap.getWidth() * 0.032f;
        float y = getEyeY();
        float x1 = overlayBitmap.getWidth() * 0.35f;
        float x2 = overlayBitmap.getWidth() * 0.65f;

        Paint eyePaint = new Paint();
        eyePaint.setFilterBitmap(true);
        eyePaint.setAntiAlias(true);
        eyePaint.setDither(true);
        eyePaint.setStyle(Style.STROKE);
        eyePaint.setStrokeWidth(2);
        eyePaint.setColor(color);
        eyePaint.setAlpha(alpha);
        if (bDash) {
            eyePaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
        }

        overlayCanvas.drawCircle(x1, y, r, eyePaint);
        overlayCanvas.drawCircle(x2, y, r, eyePaint);

    }

    /**
     * Eye guide line at 40% of the height, or 0 when there is no usable overlay.
     */
    private float getEyeY() {
        if (null == overlayBitmap || overlayBitmap.isRecycled()) {
            return 0;
        } else {
            return overlayBitmap.getHeight() * 0.4f;
        }
    }

    /**
     * Oval is 26% of the width by 7% of the height, centred horizontally, with its top at 63% of
     * the height plus verticalOffset; a 1000x1000 overlay with offset 20 gives top 650 and bottom
     * 720. Nothing is drawn until setFaceInfo has run.
     */
    private void drawMouthOval() {
        if (null == overlayBitmap || overlayBitmap.isRecycled() || null == faceInfo) {
            return;
        }
        Paint ovalPaint = new Paint();
        ovalPaint.setStyle(Style.STROKE);
        ovalPaint.setColor(Color.WHITE);
        ovalPaint.setStrokeWidth(2);
        ovalPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
        float h = overlayBitmap.getHeight() * 0.07f;
        float w = overlayBitmap.getWidth() * 0.26f;
        RectF r = new RectF();
        r.left = overlayBitmap.getWidth() / 2.0f - w / 2.0f;
        r.top = overlayBitmap.getHeight() * 0.63f + verticalOffset;
        r.right = r.left + w;
        r.bottom = r.top + h;

        overlayCanvas.drawOval(r, ovalPaint);
        overlayCanvas.drawLine(r.left, r.centerY(), r.right, r.centerY(), ovalPaint);
    }

    private void drawLoupe(Canvas canvas, float x, float y) {
        if (sourceBitmap == null) {
            return;
        }

        int slength = DisplayUtils.dpToPx(getContext(), 40);
        if (x - slength / 2.0f <= 0) {
            x = slength / 2.0f + 1;
        }
        if (x + slength / 2.0f >= sourceBitmap.getWidth()) {
            x = sourceBitmap.getWidth() - slength / 2.0f - 1;
        }
        if (y - slength / 2.0f <= 0) {
            y = slength / 2.0f + 1;
        }
        if (y + slength / 2.0f >= sourceBitmap.getHeight()) {
            y = sourceBitmap.getHeight() - slength / 2.0f - 1;
        }

        Bitmap loupe = Bitmap.createBitmap(sourceBitmap, (int) (x - slength / 2), (int) (y - slength / 2), slength, slength);

        Bitmap zoomed = Bitmap.createScaledBitmap(loupe, slength * 2, slength * 2, true);
        loupe.recycle();

        RectF r = new RectF();
        // loupe loc
        r.left = x - zoomed.getWidth() / 2;
        r.top = y - zoomed.getHeight() * 1.2f;
        r.right = r.left + zoomed.getWidth();
        r.bottom = r.top + zoomed.getHeight();

        canvas.drawBitmap(zoomed, r.left, r.top, null);
        zoomed.recycle();

        // draw rect
        Paint rectPaint = new Paint();
        rectPaint.setStyle(Style.STROKE);
        rectPaint.setStrokeWidth(2);
        rectPaint.setAntiAlias(true);
        rectPaint.setColor(Color.WHITE);
        rectPaint.setAlpha(180);
        canvas.drawRect(r, rectPaint);

        // draw plus!
        canvas.drawLine(r.centerX() - r.width() * 0.1f, r.centerY(), r.centerX() + r.width() * 0.1f, r.centerY(), rectPaint);
        canvas.drawLine(r.centerX(), r.centerY() - r.height() * 0.1f, r.centerX(), r.centerY() + r.height() * 0.1f, rectPaint);
    }

    Matrix savedMatrixBackup = null;

    /**
     * Each mode has its own handler, and every handler returns true so the view keeps receiving
     * the rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (viewMode) {
            case MODE_EYE:
                return handleEyeTouch(event);

            case MODE_MOUTH:
                return handleMouthTouch(event);

            case MODE_ADJUST:
                return handlePointTouch(event);
        }

        return super.onTouchEvent(event);
    }

    /**
     * Pans by 40% of the finger travel once the 10 px threshold is passed; with two fingers it
     * scales at half rate and rotates at quarter rate around the pinch's starting midpoint.
     */
    private boolean handleEyeTouch(MotionEvent event) {
        // Masking drops the pointer index bits so POINTER_DOWN and POINTER_UP match for any
        // finger.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchState = STATE_PENDING;
                touchDown.set(event.getX(), event.getY());
                savedMatrix.set(imageMatrix);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Spacing of 10 px or less is ignored to avoid an unstable scale base, and a
                // third finger keeps the base.
                if (getFingerSpacing(event) > 10f && touchState != STATE_SCALE) {
                    startDistance = getFingerSpacing(event);
                    savedMatrix.set(imageMatrix);
                    getFingerMidpoint(pivot, event);
                    touchState = STATE_SCALE;
                    initialAngle = getRotationAngle(event, getFingerSpacing(event));
                }
                break;

            case MotionEvent.ACTION_UP:
                touchState = STATE_NONE;
                break;

            // Lifting any finger ends the gesture; a remaining finger does nothing until a new
            // ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
                touchState = STATE_NONE;
                break;

            case MotionEvent.ACTION_MOVE:
                synchronized (imageMatrix) {
                    if (touchState == STATE_PENDING) {
                        // touchDown and savedMatrix are reset at the threshold so panning starts
                        // from here without a jump of 10 px.
                        if (distanceBetween(touchDown.x, touchDown.y, event.getX(), event.getY()) > 10) {
                            touchState = STATE_MOVE;
                            touchDown.set(event.getX(), event.getY());
                            savedMatrix.set(imageMatrix);
                        }
                    } else if (touchState == STATE_MOVE) {
                        imageMatrix.set(savedMatrix);
                        imageMatrix.postTranslate((event.getX() - touchDown.x) * 0.4f, (event.getY() - touchDown.y) * 0.4f);
                    } else if (touchState == STATE_SCALE) {
                        float dist = getFingerSpacing(event);
                        if (dist > 1f) {

                            // Half-rate zoom: fingers moving from 200 to 300 px apart give a ratio
                            // of 1.5 and a scale of 1.25, and 200 to 100 px gives 0.75.
                            float scale = 1 + (dist / startDistance - 1) * 0.5f;
                            imageMatrix.set(savedMatrix);
                            imageMatrix.postScale(scale, scale, pivot.x, pivot.y);
                            // Wraps the change into -180..180 so crossing the 0/360 boundary is
                            // not read as a near-full turn: start 350 and now 10 gives 340,
                            // wrapped to -20, applied as -5 degrees.
                            float angle = initialAngle - getRotationAngle(event, dist);
                            if (angle > 180) {
                                angle -= 360;
                            }
                            if (angle < -180) {
                                angle += 360;
                            }
                            float mode_angle = angle * 0.25f;

                            Logger.debug("getangle : " + (getRotationAngle(event, dist)) + ", mode_angle : " + mode_angle);
                            imageMatrix.postRotate(mode_angle, pivot.x, pivot.y);

                        }

                    }
                }
                break;

        }
        // Applied on every event, including ones that changed nothing.
        setImageMatrix(imageMatrix);
        return true;
    }

    /**
     * acos(dx / dist) gives 0..180 degrees. When pointer 0 is above pointer 1 (dy negative in
     * screen coordinates) that angle is returned; otherwise it becomes 360 minus it, so results
     * cover 0..360. dist must be the current nonzero spacing, which callers ensure by checking it
     * first.
     */
    protected float getRotationAngle(MotionEvent event, float dist) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        float rotAngle = (float) Math.acos(dx / dist);

        if (-dy > 0) {
            return (float) Math.toDegrees(rotAngle);
        } else {

            return (float) Math.toDegrees(2 * Math.PI - rotAngle);
        }
    }

    /**
     * Only vertical drags count: the oval moves by 40% of the vertical finger travel, clamped to
     * 12% of the overlay height either way, e.g. ±120 px for a 1000 px tall photo. A second finger
     * stops the drag, and invalidate redraws the oval because the image matrix is not touched.
     */
    private boolean handleMouthTouch(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchState = STATE_MOVE;
                touchDown.set(event.getX(), event.getY());
                // Each move recomputes from this start value instead of accumulating.
                savedOffset = verticalOffset;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                touchState = STATE_NONE;
                break;

            case MotionEvent.ACTION_UP:
                touchState = STATE_NONE;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                touchState = STATE_NONE;
                break;

            case MotionEvent.ACTION_MOVE:
                synchronized (imageMatrix) {
                    if (touchState == STATE_MOVE) {
                        verticalOffset = savedOffset + (event.getY() - touchDown.y) * 0.4f;
                        if (verticalOffset > overlayBitmap.getHeight() * 0.12f) {
                            verticalOffset = overlayBitmap.getHeight() * 0.12f;
                        }
                        if (verticalOffset < -overlayBitmap.getHeight() * 0.12f) {
                            verticalOffset = -overlayBitmap.getHeight() * 0.12f;
                        }
                    }
                }
                break;

        }
        invalidate();
        return true;
    }

    /**
     * Pans at full rate and pinches by the raw spacing ratio without rotation, while tapState
     * tracks whether the touch still counts as a tap.
     */
    private boolean handlePointTouch(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchState = STATE_MOVE;
                savedMatrix.set(imageMatrix);
                touchDown.set(event.getX(), event.getY());
                tapState = STATE_PENDING;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (getFingerSpacing(event) > 10f && touchState != STATE_SCALE) {
                    startDistance = getFingerSpacing(event);
                    savedMatrix.set(imageMatrix);
                    getFingerMidpoint(pivot, event);
                    touchState = STATE_SCALE;
                }
                // Any second finger cancels the tap, even one too close to start a pinch.
                tapState = STATE_SCALE;
                break;

            case MotionEvent.ACTION_UP:
                touchState = STATE_NONE;
                // A tap is mapped through the inverse of imageMatrix into bitmap coordinates, and
                // the mean of the x and y scale entries gives the hit test the current zoom, which
                // holds while the matrix only translates and scales. At zoom 2 with translation
                // (100, 50), a tap at (300, 250) lands on bitmap point (100, 100).
                if (tapState == STATE_PENDING) {
                    float[] values = new float[9];
                    imageMatrix.getValues(values);
                    imageMatrix.invert(inverseScratch);
                    float[] point = {event.getX(), event.getY()};
                    inverseScratch.mapPoints(point);
                    int selectResult = pointEditor.hitTest(getContext(), point[0], point[1], (values[0] + values[4]) / 2.0f, FaceLandmarkIndices.featureIndices);
                    // The listener hears only about a change of selection; selectedPoint is
                    // updated either way.
                    if (selectResult != selectedPoint) {
                        if (hitCallback != null) {
                            hitCallback.onFacePointHit(selectResult);
                        }
                        invalidate();
                    }
                    selectedPoint = selectResult;
                }
                tapState = STATE_NONE;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                touchState = STATE_NONE;
                tapState = STATE_NONE;
                break;

            case MotionEvent.ACTION_MOVE:
                synchronized (imageMatrix) {
                    if (touchState == STATE_MOVE) {
                        imageMatrix.set(savedMatrix);
                        imageMatrix.postTranslate(event.getX() - touchDown.x, event.getY() - touchDown.y);
                    } else if (touchState == STATE_SCALE) {
                        float dist = getFingerSpacing(event);
                        if (dist > 1f) {
                            float scale = dist / startDistance;
                            imageMatrix.set(savedMatrix);
                            imageMatrix.postScale(scale, scale, pivot.x, pivot.y);
                        }
                    }
                }
                // Once the finger travels more than 10 px from touchDown, release no longer
                // selects.
                if (tapState == STATE_PENDING) {
                    if (distanceBetween(touchDown.x, touchDown.y, event.getX(), event.getY()) > 10) {
                        tapState = STATE_MOVE;
                    }
                }
                break;

        }
        setImageMatrix(imageMatrix);
        return true;
    }

    private void refreshView() {
        onFaceUpdated();
        invalidate();
    }

    /**
     * Stores two copies, faceInfo for eye and mouth placement and workingFaceInfo for the point
     * editor, records the detected angle, then places the image again.
     */
    public void setFaceInfo(FaceShape fi) {
        faceInfo = new FaceShape(fi);
        workingFaceInfo = new FaceShape(fi);
        initialRoll = (float) workingFaceInfo.angle;
        updateLayout();
    }

    /**
     * Moves to index1 and draws lines through every point from index1 to index2 inclusive, so the
     * first lineTo repeats the start; closewithStart adds a segment back to index1. With index2
     * below index1 the path is only the starting move.
     */
    public Path buildFacePath(FaceShape fi, int index1, int index2, boolean closewithStart) {
        Path path = new Path();
        PointF tp = fi.getPoint(index1);
        path.moveTo(tp.x, tp.y);
        for (int index = index1; index <= index2; index++) {
            tp = fi.getPoint(index);
            path.lineTo(tp.x, tp.y);
        }
        if (closewithStart) {
            tp = fi.getPoint(index1);
            path.lineTo(tp.x, tp.y);
        }
        return path;
    }

    /**
     * Bounds are stored and the image placed again only in eye and adjust mode, and only when they
     * changed; in mouth mode a layout pass leaves bounds and matrices as they were.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Logger.debug("onLayout : " + changed + ", " + left + ", " + top + ", " + right + ", " + bottom);
        switch (viewMode) {
            case MODE_EYE:
            case MODE_ADJUST:
                if (changed) {
                    layoutLeft = left;
                    layoutTop = top;
                    layoutRight = right;
                    layoutBottom = bottom;
                    updateLayout();
                }
                break;
        }
    }

    /**
     * Needs both a live bitmap and known bounds, so every caller that can supply the last of them
     * calls it. imageScale fits the whole bitmap: a 1080x1920 view with a 2000x3000 photo gives
     * min(0.54, 0.64) = 0.54.
     */
    private void updateLayout() {
        if (null == sourceBitmap || sourceBitmap.isRecycled()) {
            return;
        }
        if (layoutLeft < 0 || layoutTop < 0 || layoutRight < 0 || layoutBottom < 0) {
            return;
        }

        float width = layoutRight - layoutLeft;
        float height = layoutBottom - layoutTop;

        float imageScale = Math.min(width / (float) sourceBitmap.getWidth(), height / (float) sourceBitmap.getHeight());

        switch (viewMode) {
            case MODE_EYE:
            case MODE_MOUTH:
                // Without face points the image is just centred and fitted, and baseMatrix equals
                // imageMatrix.
                if (null == faceInfo || faceInfo.points.size() == 0) {
                    imageMatrix.reset();
                    imageMatrix.postTranslate(width / 2.0f - sourceBitmap.getWidth() / 2.0f, height / 2.0f - sourceBitmap.getHeight() / 2.0f);
                    imageMatrix.postScale(imageScale, imageScale, width / 2.0f, height / 2.0f);
                    imageMatrix.invert(inverseMatrix);
                    setImageMatrix(imageMatrix);
                    baseMatrix.set(imageMatrix);

                    break;

                } else {

                    baseMatrix.reset();
                    baseMatrix.postTranslate(width / 2.0f - sourceBitmap.getWidth() / 2.0f, height / 2.0f - sourceBitmap.getHeight() / 2.0f);
                    baseMatrix.postScale(imageScale, imageScale, width / 2.0f, height / 2.0f);

                    imageMatrix.reset();
                    // Face placement in bitmap units before baseMatrix: the midpoint of points 39
                    // and 40 moves to half the width and 40% of the height, the face is rotated by
                    // minus its angle about that spot, and it is scaled so those points sit 30% of
                    // the width apart, matching the eye circles. A 1000 px wide photo with the
                    // points 150 px apart gives 300 / 150 = 2.
                    PointF fpCenter = faceInfo.getMidPoint(39, 40);

                    PointF faceLoc = new PointF(sourceBitmap.getWidth() / 2.0f, sourceBitmap.getHeight() * 0.4f);
                    imageMatrix.postTranslate(faceLoc.x - fpCenter.x, faceLoc.y - fpCenter.y);
                    imageMatrix.postRotate(-(float) faceInfo.angle, faceLoc.x, faceLoc.y);

                    float faceLength = (float) faceInfo.distance(39, 40);
                    float imgLength = sourceBitmap.getWidth() * 0.3f;

                    float eyefaceScale = imgLength / faceLength;

                    imageMatrix.postScale(eyefaceScale, eyefaceScale, faceLoc.x, faceLoc.y);
                    // baseMatrix comes last, so the photo reaches view space through the same
                    // final mapping as the overlay.
                    imageMatrix.postConcat(baseMatrix);

                    imageMatrix.invert(inverseMatrix);
                    setImageMatrix(imageMatrix);

                }
                break;
            // Adjust mode starts from the plain fit, and savedMatrix is set to the same value.
            case MODE_ADJUST:
                imageMatrix.reset();
                imageMatrix.postTranslate(width / 2.0f - sourceBitmap.getWidth() / 2.0f, height / 2.0f - sourceBitmap.getHeight() / 2.0f);
                imageMatrix.postScale(imageScale, imageScale, width / 2.0f, height / 2.0f);
                savedMatrix.set(imageMatrix);
                setImageMatrix(imageMatrix);

                break;
        }

    }

    /**
     * Under the imageMatrix lock the old overlay is recycled and a transparent one the size of the
     * new bitmap is made, so drawing and touch code see either the old or the new overlay. A null
     * bitmap leaves sourceBitmap unchanged and the overlay null, which turns the guides off.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        synchronized (imageMatrix) {
            if (overlayBitmap != null) {
                if (!overlayBitmap.isRecycled()) {
                    overlayBitmap.recycle();
                }
                overlayBitmap = null;
            }
            if (bm != null) {
                sourceBitmap = bm;
                overlayBitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
                overlayCanvas = new Canvas(overlayBitmap);
            }
        }
        updateLayout();
    }

    public void onFaceUpdated() {

    }

    private PointF subtractPoints(PointF p1, PointF p2) {
        return new PointF(p2.x - p1.x, p2.y - p1.y);
    }

    /**
     * Direction in degrees of the vector from p2 to p1, in -180..180; with y pointing down, p2 at
     * (0, 0) and p1 at (100, 10) give about 5.7.
     */
    private double angleBetween(PointF p1, PointF p2) {
        return Math.atan2((p1.y - p2.y), (p1.x - p2.x)) * 180.0 / Math.PI;

    }

    private double pointDistance(PointF p1, PointF p2) {
        return Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

    private double intPointDistance(Point p1, Point p2) {
        return Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

    private PointF midpoint(PointF p1, PointF p2) {
        return new PointF((p1.x + p2.x) / 2.0f, (p1.y + p2.y) / 2.0f);
    }

    /**
     * Vertical displacement of the mouth oval in overlay pixels; positive moves it down.
     */
    float verticalOffset = 0;

    /**
     * Requires pointEditor to exist and a bitmap to be set.
     */
    public void normalizeFace() {
        pointEditor.fitToImage(sourceBitmap.getWidth(), sourceBitmap.getHeight());
    }

    /**
     * Enters adjust mode straight from workingFaceInfo, without the eye and mouth fitting that
     * toggleViewMode performs.
     */
    public void switchToPointMode() {
        pointEditor = new FacePointAdjuster(workingFaceInfo);
        viewMode = MODE_ADJUST;
        updateLayout();
        invalidate();
    }

    /**
     * Requires at least two pointers in the event.
     */
    protected float getFingerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    protected void getFingerMidpoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }


    private float distanceBetween(float x0,float y0, float x1,float y1){
        return (float)Math.sqrt(Math.pow(x0 - x1, 2) + Math.pow(y0 - y1, 2));
    }

    /**
     * Treats (newx, newy) as a view-space displacement: mapping both the origin and that vector
     * through the inverse cancels the translation and leaves the displacement in bitmap units, so
     * at zoom 2 a 10 px move becomes 5.
     */
    public void moveSelectedPoint(float newx, float newy) {
        imageMatrix.invert(inverseScratch);
        float[] points = {0, 0, newx, newy};
        inverseScratch.mapPoints(points);
        float dx = points[2] - points[0];
        float dy = points[3] - points[1];

        pointEditor.dragSelected(dx, dy);
        pointEditor.updateGuides();
        invalidate();
    }

    public void finishEditing() {
        pointEditor.syncSelectedFromPoint();
    }

    /**
     * switch FPEYE(0) -> FPMOUTH(1) -> ADJUST(2); returns false if already in ADJUST.
     */
    public boolean toggleViewMode() {
        boolean changed = true;
        switch (viewMode) {
            case MODE_EYE:
                // Remembers the eye-mode framing so showEyeMode can return to it.
                savedMatrixBackup = null;
                savedMatrixBackup = new Matrix();
                savedMatrixBackup.set(imageMatrix);

                // The oval starts where the detected face puts the mouth rather than at the
                // default spot.
                verticalOffset = computeVerticalOffset();
                viewMode = MODE_MOUTH;
                break;

            case MODE_MOUTH:
                // Runs before the offsets are reset and while imageMatrix still holds the eye-mode
                // framing, because initFacePoints reads both.
                initFacePoints();
                savedOffset = 0;
                verticalOffset = 0;
                viewMode = MODE_ADJUST;
                break;

            case MODE_ADJUST:
                changed = false;
                break;
        }
        invalidate();
        return changed;
    }

    /**
     * Scales a copy of faceInfo by the eye-mode factor and returns how far its getEyeMouthDistance
     * exceeds the default gap from the eye line to the oval centre. For a 1000 px tall overlay
     * that gap is 665 - 400 = 265, so a scaled distance of 300 gives an offset of 35. The result
     * is not held to the ±12% drag limit.
     */
    private float computeVerticalOffset() {
        if (null == overlayBitmap || overlayBitmap.isRecycled()) {
            return 0;
        }
        float faceScale = overlayBitmap.getWidth() * 0.3f / (float) faceInfo.distance(39, 40);
        FaceShape scaledFace = new FaceShape(faceInfo);
        scaledFace.scale(faceScale, faceScale);
        // Mouth centre is the middle of the oval before any drag, matching drawMouthOval.
        float mouthY = overlayBitmap.getHeight() * 0.63f + overlayBitmap.getHeight() * 0.07f / 2.0f;
        float eyeY = overlayBitmap.getHeight() * 0.4f;

        return (scaledFace.getEyeMouthDistance() - (mouthY - eyeY));
    }

    /**
     * Guide positions in overlay pixels go through baseMatrix to the view and through the inverse
     * of imageMatrix back into bitmap coordinates, giving where the user put the eyes and mouth on
     * the photo. A new editor is then scaled so points 39 and 40 are as far apart as the eye
     * guides, rotated to the guides' angle, and moved so its 39/40 midpoint lies on theirs.
     * Finally it is shifted by the eye-to-mouth distance minus the distance between the 31/41 and
     * 64/67 midpoints.
     */
    private void initFacePoints() {
        eyeLeft.x = overlayBitmap.getWidth() * 0.35f;
        eyeLeft.y = overlayBitmap.getHeight() * 0.4f;
        eyeRight.x = overlayBitmap.getWidth() * 0.65f;
        eyeRight.y = overlayBitmap.getHeight() * 0.4f;
        mouthCenter.x = overlayBitmap.getWidth() / 2.0f;
        // The mouth guide is the oval's centre, including the user's drag.
        mouthCenter.y = overlayBitmap.getHeight() * 0.63f + verticalOffset + overlayBitmap.getHeight() * 0.07f / 2.0f;

        float[] facefp = new float[6];
        facefp[0] = eyeLeft.x;
        facefp[1] = eyeLeft.y;
        facefp[2] = eyeRight.x;
        facefp[3] = eyeRight.y;
        facefp[4] = mouthCenter.x;
        facefp[5] = mouthCenter.y;

        Matrix mat = new Matrix();
        imageMatrix.invert(mat);
        Matrix infoMatrix = new Matrix();
        infoMatrix.reset();
        infoMatrix.postConcat(baseMatrix);
        infoMatrix.postConcat(mat);

        infoMatrix.mapPoints(facefp);

        eyeLeft.x = facefp[0];
        eyeLeft.y = facefp[1];
        eyeRight.x = facefp[2];
        eyeRight.y = facefp[3];
        mouthCenter.x = facefp[4];
        mouthCenter.y = facefp[5];

        pointEditor = new FacePointAdjuster(workingFaceInfo);
        // Set here so the updateLayout call below applies the adjust-mode fit.
        viewMode = MODE_ADJUST;

        // resize eye dist, rotate, center
        float scaling = (float) pointDistance(eyeLeft, eyeRight) / (float) pointEditor.distance(39, 40);
        pointEditor.scale(scaling, scaling);

        double eyeAngle = angleBetween(eyeRight, eyeLeft);
        pointEditor.rotateTo(eyeAngle);

        PointF faceCtr = midpoint(eyeLeft, eyeRight);
        PointF adjCtr = pointEditor.getMidPoint(39, 40);
        // Moves the editor's eye centre onto the eye guides' centre.
        pointEditor.offset(new PointF(faceCtr.x - adjCtr.x, faceCtr.y - adjCtr.y));

        // transplant x,y
        PointF eCenter = pointEditor.getEyeCenter(new PointF(eyeLeft.x, eyeLeft.y), new PointF(eyeRight.x, eyeRight.y));
        PointF mCenter = new PointF(mouthCenter.x, mouthCenter.y);

        PointF mTop = pointEditor.getMidPoint(31, 41);
        PointF mBottom = pointEditor.getMidPoint(64, 67);
        double eyeSpace = pointDistance(eCenter, mCenter);
        double mSpace = pointDistance(mTop, mBottom);
        pointEditor.shiftPoints((float) (eyeSpace - mSpace));

        updateLayout();
        invalidate();
    }

    float savedOffset = 0;
    /**
     * Guide positions, in bitmap coordinates once initFacePoints has mapped them.
     */
    PointF eyeLeft = new PointF();
    PointF eyeRight = new PointF();
    PointF mouthCenter = new PointF();

    public int getCurrentViewMode() {
        return viewMode;
    }

    /**
     * Restores the framing saved when eye mode was left, so the user's alignment survives going
     * back; with none saved the image is placed again from scratch.
     */
    public void showEyeMode() {
        viewMode = MODE_EYE;
        if (savedMatrixBackup == null) {
            updateLayout();

        } else {
            imageMatrix.set(savedMatrixBackup);
            savedMatrix.set(savedMatrixBackup);
            imageMatrix.invert(inverseScratch);
            setImageMatrix(imageMatrix);

        }
        invalidate();
    }

    /**
     * Opens the help screen the first time eye or mouth mode is shown, then records a preference
     * flag so it is not opened again; adjust mode has no help. The intent is built from sContext
     * and started from activity.
     */
    public void showHelpIfNeeded(Context context, Context sContext, Activity activity) {
        Preferences prefs = new Preferences(context);

        switch (viewMode) {
            case MODE_EYE:
                if (prefs.getBoolean("help_fpeye")) {
                } else {
                    Intent intent = new Intent(sContext, HelpActivity.class);
                    intent.putExtra("helptype", 0);
                    activity.startActivity(intent);
                    prefs.putBoolean("help_fpeye", true);
                }
                break;

            case MODE_MOUTH:
                if (prefs.getBoolean("help_fpmouth")) {
                } else {
                    Intent intent = new Intent(sContext, HelpActivity.class);
                    intent.putExtra("helptype", 1);
                    activity.startActivity(intent);
                    prefs.putBoolean("help_fpmouth", true);
                }
                break;

            case MODE_ADJUST:
                break;

        }
    }

}
