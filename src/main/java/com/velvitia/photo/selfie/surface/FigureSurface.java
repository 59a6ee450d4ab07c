/*
 * Lets the user place a shaped figure over the photo and cut it out of a result layer. initBitmaps
 * must run after construction: it builds a mesh-drawn back copy, an empty mask, a result layer and
 * a figure loaded from a drawable, then centres the figure. On every touch event, handleTouch
 * moves or scales the figure's matrix and then calls reset. reset rebuilds the result as the mask
 * with the figure's shape erased through DST_OUT. draw shows the back copy under the result, plus
 * a fading outline of the figure while an animation runs, and release paints the result onto the
 * source bitmap.
 */
package com.velvitia.photo.selfie.surface;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import com.bbteam.photo.selfie.R;
import com.velvitia.base.util.Logger;
import com.velvitia.photo.selfie.face.FaceMesh;

public class FigureSurface extends TransformController {
	Bitmap backBitmap = null;
	Bitmap maskBitmap = null;
	Bitmap resultBitmap = null;

	Bitmap figureBitmap = null;
	Paint figurePaint = null;
	Matrix figureMatrix = new Matrix();

	public static final int MODE_DRAG = 1;
	public static final int MODE_ALT = 2;

	Matrix savedMatrix2 = new Matrix();

	public FigureSurface(View v, Matrix parentMatrix, Bitmap sourceBitmap,
			FaceMesh mesh) {
		super(v, parentMatrix, sourceBitmap, mesh);
	}

	/**
	 * Until this runs, reset returns early because its bitmaps are null, and draw shows the plain
	 * source.
	 */
	public void initBitmaps() {
		// create back bitmap
		backBitmap = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(backBitmap);
		canvas.drawBitmap(bitmap, 0, 0, null);

		// if face identified
		if (faceData != null && faceData.detected) {
			// create texture bitmap
			Bitmap texBitmap = Bitmap.createBitmap(faceData.faceRect.width(),
					faceData.faceRect.height(), Bitmap.Config.ARGB_8888);
			Canvas texCanvas = new Canvas(texBitmap);
			texCanvas.drawBitmap(bitmap, -faceData.faceRect.left,
					-faceData.faceRect.top, null);

			// draw mesh
			createTexturePaint(texBitmap);
			drawMesh(canvas, texturePaint);

			texturePaint = null;
			texBitmap.recycle();
		}

		// default offset
		horizontalOffset = 100;

		// create mask bitmap
		maskBitmap = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);

		// create result bitmap
		resultBitmap = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);

		// create figure
		figurePaint = new Paint();
		// Loads the figure before centering, since centerFigure does nothing while the figure is
		// null.
		setFigureResource(R.drawable.figure_circle);

		centerFigure();
	}

	@Override
	public void draw(Canvas canvas) {
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}

		int saveRes = canvas.save();
		canvas.concat(matrix);

		if (backBitmap != null && !backBitmap.isRecycled()) {
			canvas.drawBitmap(backBitmap, 0, 0, null);

			if (resultBitmap != null) {
				canvas.drawBitmap(resultBitmap, 0, 0, null);
			}

			// The figure outline holds at alpha 150 for the first half of the animation, then
			// fades linearly to zero. For example, progress 0.75 gives 150 × 0.25 × 2 = 75.
			if (isAnimating()) {
				double prog = getAnimationProgress();
				if (prog < 0.50) {
					this.drawFigure(canvas, 150);
				} else {
					this.drawFigure(canvas,
							(int) (150.0 * (1.0 - prog) * 2.0));
				}
			}

		} else {
			canvas.drawBitmap(bitmap, 0, 0, null);
		}

		canvas.restoreToCount(saveRes);
	}

	@Override
	public void reset() {
		// Returns while an animation runs, so refresh must call reset before it starts its
		// animation.
		if (backBitmap == null || resultBitmap == null || maskBitmap == null
				|| figureBitmap == null || isAnimating()) {
			return;
		}

		Canvas canvas = new Canvas(resultBitmap);
		// Clears to transparent so each rebuild starts empty instead of stacking on the last
		// result.
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);

		Paint p = new Paint();
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		canvas.drawBitmap(maskBitmap, 0, 0, null);
		// Under DST_OUT, the figure removes result pixels wherever the figure is opaque, leaving
		// the mask only outside its shape.
		canvas.drawBitmap(figureBitmap, figureMatrix, p);
		p.setXfermode(null);

		// While a finger is down, a faint copy of the figure is drawn in so the user can see where
		// it sits.
		if (touchState != STATE_IDLE) {
			drawFigure(canvas, 120);
		}

	}

	private void drawFigure(Canvas canvas, int alpha) {

		if (figureBitmap != null) {
			Paint p = new Paint();
			p.setAlpha(alpha);

			p.setAntiAlias(true);
			p.setFilterBitmap(true);
			canvas.drawBitmap(figureBitmap, figureMatrix, p);
		}
	}

	@Override
	public void initialize() {
		if (backBitmap != null) {
			if (!backBitmap.isRecycled()) {
				backBitmap.recycle();
			}
			backBitmap = null;
		}
		if (maskBitmap != null) {
			if (!maskBitmap.isRecycled()) {
				maskBitmap.recycle();
			}
			maskBitmap = null;
		}

		if (figureBitmap != null) {
			if (!figureBitmap.isRecycled()) {
				figureBitmap.recycle();
			}
			figureBitmap = null;
		}

		if (resultBitmap != null) {
			if (!resultBitmap.isRecycled()) {
				resultBitmap.recycle();
			}
			resultBitmap = null;
		}
	}

	@Override
	public void release() {
		// save result
		Logger.debug("---=============== commit : " + bitmap.getConfig().toString());
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(resultBitmap, 0, 0, null);
	}

	@Override
	public void onModeChanged(boolean entered, int offset) {
	}

	public void setFigureResource(int resId) {
		if (figureBitmap != null) {
			if (!figureBitmap.isRecycled()) {
				figureBitmap.recycle();
			}
			figureBitmap = null;
		}
		// The old figure is recycled before decoding, and the new figure keeps the current matrix.
		// It is not re-centred.
		figureBitmap = BitmapFactory.decodeResource(view.getResources(), resId);
	}

	@Override
	public boolean handleTouch(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			// pressed, not yet moved
			touchState = STATE_PENDING;
			downPoint.set(event.getX(), event.getY());
			// The matrix is saved at press time so each move is applied to it rather than added to
			// the last move.
			savedMatrix2.set(figureMatrix);
			break;

		case MotionEvent.ACTION_OUTSIDE:
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			// Pinch zoom starts only when the fingers are more than 10 pixels apart, which also
			// keeps the scale divisor away from zero; a third finger keeps the base.
			if (pointerSpacing(event) > 10f && touchState != STATE_ZOOM) {
				baseDistance = pointerSpacing(event);
				savedMatrix2.set(figureMatrix);
				computeMidpoint(zoomCenter, event);
				// multi-touch zoom
				touchState = STATE_ZOOM;
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			// Lifting any finger ends the gesture. A finger left on the screen does not resume
			// dragging until a new ACTION_DOWN.
			touchState = STATE_IDLE;
			break;

		case MotionEvent.ACTION_MOVE:
			// STATE_PENDING waits for a move beyond 10 pixels before dragging, so small jitters after a
			// press do not move the figure.
			if (touchState == STATE_PENDING) {
				if (distance(downPoint.x, downPoint.y, event.getX(),
						event.getY()) > 10) {
					// translate
					touchState = STATE_DRAG;
					downPoint.set(event.getX(), event.getY());
					savedMatrix2.set(figureMatrix);
				}
			} else if (touchState == STATE_DRAG) {
				// drag
				figureMatrix.set(savedMatrix2);
				figureMatrix.postTranslate(event.getX() - downPoint.x,
						event.getY() - downPoint.y);

			} else if (touchState == STATE_ZOOM) {
				// scale
				float newDist = pointerSpacing(event);
				if (newDist > 1f) {
					// Scale is the current finger spacing over the spacing when the pinch began,
					// applied around the starting midpoint. For example, 300 / 200 gives 1.5.
					float scale = newDist / baseDistance;
					figureMatrix.set(savedMatrix2);
					figureMatrix.postScale(scale, scale, zoomCenter.x,
							zoomCenter.y);
				}
			}
			break;
		}

		// Runs after every event, including ones that change nothing, so the result and the touch
		// outline always match the current state.
		reset();
		return true;

	}

	private void centerFigure() {
		if (figureBitmap != null) {
			figureMatrix.reset();

			// Integer halves move the figure's centre onto the bitmap's centre.
			float offsetX = (float) (bitmap.getWidth() / 2 - figureBitmap
					.getWidth() / 2);
			float offsetY = (float) (bitmap.getHeight() / 2 - figureBitmap
					.getHeight() / 2);

			float fit = 1.05f;
			figureMatrix.postTranslate(offsetX, offsetY);
			// Scales about the bitmap centre to the largest size that fits with a 5% margin. For
			// example, a 1000x800 bitmap and a 400x400 figure give min(1000/420, 800/420) ≈ 1.90.
			float scale = Math.min((float) bitmap.getWidth()
					/ (figureBitmap.getWidth() * fit), (float) bitmap
					.getHeight() / (figureBitmap.getHeight() * fit));
			figureMatrix.postScale(scale, scale, bitmap.getWidth() / 2.0f,
					bitmap.getHeight() / 2.0f);

			savedMatrix2.set(figureMatrix);
		}
	}

	public void refresh() {
		reset();
		// reset comes first because it returns early while an animation is running.
		startAnimation(700);
		view.invalidate();
	}
}
