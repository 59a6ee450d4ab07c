/*
 * A self-contained view that keeps its own Matrix and updates it from pan and pinch gestures using
 * the same state machine as TransformController. A press waits for more than 10 px of travel
 * before panning. A second finger spaced more than 10 px from the first starts a zoom about their
 * midpoint, with rotation when rotateEnabled is set. Every touch event ends with invalidate(), but
 * onDraw here only calls the superclass, so subclasses must draw with the matrix.
 */
package com.velvitia.photo.selfie.surface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import com.velvitia.base.util.Logger;

public class ZoomView extends View {

	String name;

	static final int STATE_IDLE = 0;
	static final int STATE_DRAG = 1;
	static final int STATE_ZOOM = 2;
	static final int STATE_PENDING = 10;

	int touchState = STATE_IDLE;

	PointF downPoint = new PointF();
	PointF zoomCenter = new PointF();
	float baseDistance = 1.0f;

	/**
	 * Owned by the view and used as the lock while moves update it.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	protected boolean rotateEnabled = false;
	protected float baseAngle = 0;

	public ZoomView(final Context context) {
		super(context);
	}

	public ZoomView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public ZoomView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Pending until the finger moves more than 10 px, so taps leave the matrix alone.
			touchState = STATE_PENDING;
			downPoint.set(event.getX(), event.getY());
			savedMatrix.set(matrix);
			break;
		case MotionEvent.ACTION_UP:
			touchState = STATE_IDLE;
			break;
		case MotionEvent.ACTION_MOVE:{
			synchronized (matrix) {
				if(touchState==STATE_PENDING){
					float gap = distance(downPoint.x, downPoint.y, event.getX(), event.getY());
					if(gap > 10){
						touchState = STATE_DRAG;
						// The pan is measured from the point where the slop was crossed, which
						// avoids a 10 px jump.
						downPoint.set(event.getX(), event.getY());
						savedMatrix.set(matrix);
					}
				}else if(touchState==STATE_DRAG){
					// Each move restarts from the copy saved when the gesture began, so steps
					// never add up.
					matrix.set(savedMatrix);
					matrix.postTranslate(event.getX() - downPoint.x, event.getY() - downPoint.y);
				}else if(touchState==STATE_ZOOM){
					float newDistance = pointerSpacing(event);
					if(newDistance > 1f){
						// Example: a base spacing of 200 px and a current spacing of 300 px give a
						// scale of 1.5 about the start midpoint.
						float scale = newDistance / baseDistance;
						matrix.set(savedMatrix);
						matrix.postScale(scale, scale, zoomCenter.x, zoomCenter.y);
						if(rotateEnabled){
							// The rotation is the change in finger angle since the pinch began,
							// applied about the same centre.
							final float angle = baseAngle - pointerAngle(event, newDistance);
							matrix.postRotate(angle, zoomCenter.x, zoomCenter.y);
						}
					}
				}
			}
			break;
		}
		case MotionEvent.ACTION_POINTER_UP:
			// After one of several fingers lifts, nothing moves until a fresh press.
			touchState = STATE_IDLE;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:{
			// Extra fingers during a zoom are ignored, so the start matrix, midpoint and base
			// distance stay fixed.
			if (pointerSpacing(event) > 10f && touchState!=STATE_ZOOM) {
				baseDistance = pointerSpacing(event);
				savedMatrix.set(matrix);
				computeMidpoint(zoomCenter, event);
				touchState = STATE_ZOOM;
				baseAngle = pointerAngle(event, pointerSpacing(event));
			}
			break;
		}
		default:
			break;
		}

		// The view is redrawn after every event, including ones that changed nothing.
		invalidate();
		return true;
	}

	/**
	 * Uses pointers 0 and 1, so it needs a multi-touch event.
	 */
	protected float pointerSpacing(final MotionEvent event) {
		final float x = event.getX(0) - event.getX(1);
		final float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
	protected void computeMidpoint(final PointF midPoint, final MotionEvent event) {
		midPoint.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
	}
	protected float distanceFromDown(final MotionEvent event){
		final float x = downPoint.x - event.getX();
		final float y = downPoint.y - event.getY();
		return (float)Math.sqrt(x * x + y * y);
	}

	protected void redraw(){
		invalidate();
	}

	protected float distance(final float x0, final float y0, final float x1, final float y1) {
		final double x = x0 - x1;
		final double y = y0 - y1;
		return (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
	}
	/**
	 * 位相角の計算
	 *
	 * @param event
	 * @param spacing
	 * @return
	 */
	protected float pointerAngle(final MotionEvent event, final float spacing) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);

		// Returns degrees: acos gives the angle from the x component, and a pointer 0 below
		// pointer 1 (positive y) selects the lower half-turn.
		float rad = (float) Math.acos(x / spacing);
		if(-y > 0){
			return (float)Math.toDegrees(rad);
		}else{
			return (float)Math.toDegrees(Math.PI * 2 - rad);
		}
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only logs the new size; the matrix is not adjusted.
		Logger.debugFormat("onSizeChanged [%d/%d]", w, h);
	}

}
