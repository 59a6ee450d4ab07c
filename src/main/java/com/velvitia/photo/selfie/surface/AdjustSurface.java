/*
 * Applies a lip colour to the face and lets the user tune it by dragging. The constructor builds
 * adjustedBitmap, a copy of the source with the face mesh drawn in, and previewBitmap, a copy of
 * that. After a drag or an alpha change, reset rebuilds the preview by running SkinTuner.applyLips
 * on the target mesh, while release applies the same settings to the source bitmap with the source
 * mesh. All of these steps share one SkinTuner parameter object, which holds both drag amounts,
 * the alpha and the tint. Drags on the view only update those parameters, and the preview is
 * redrawn when the finger lifts.
 */
package com.velvitia.photo.selfie.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.bbteam.photo.selfie.R;
import com.velvitia.base.shape.FaceShape;
import com.velvitia.photo.selfie.face.FaceMesh;
import com.velvitia.photo.selfie.util.SkinTuner;

/**
 * Surface for the lip colour around the mouth; horizontal and vertical drags set two 0..100
 * amounts, and the mode offset sets the alpha of the lip colour.
 */
public class AdjustSurface extends TransformController {
	/**
	 * Starting value for both drag amounts, the middle of the 0..100 range.
	 */
	final int initialAmount = 50;
	final int defaultAlpha = 70;

	int alpha = defaultAlpha;

	/**
	 * Holds the source with the mesh drawn in. It is the base for every preview and is overwritten
	 * again by release.
	 */
	Bitmap adjustedBitmap = null; // intermediate bitmap

	Bitmap previewBitmap = null;

	/**
	 * Shared by reset and release, so any setter on it takes effect on the next of those calls.
	 */
	SkinTuner.SkinSmoothParams adjuster = new SkinTuner.SkinSmoothParams();

	public AdjustSurface(View v, Matrix m, Bitmap bt, FaceMesh mesh) {
		super(v, m, bt, mesh);

		// create intermedia
		adjustedBitmap = Bitmap.createBitmap(bt.getWidth(), bt.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(adjustedBitmap);

		canvas.drawBitmap(bt, 0, 0, null);

		// if face identified
		if (mesh != null && mesh.detected) {
			// create texture bitmap
			Bitmap texBitmap = Bitmap.createBitmap(mesh.faceRect.width(),
					mesh.faceRect.height(), Bitmap.Config.ARGB_8888);
			Canvas texCanvas = new Canvas(texBitmap);
			// Negative offsets copy just the face rectangle into the texture, so texture
			// coordinates start at the face's top-left corner.
			texCanvas.drawBitmap(bt, -mesh.faceRect.left, -mesh.faceRect.top,
					null);

			// create texture paint
			createTexturePaint(texBitmap);
			drawMesh(canvas, texturePaint);

			// The texture paint is only needed for this one mesh draw, so it is dropped before its
			// bitmap is recycled.
			texturePaint = null;
			texBitmap.recycle();
		}

		// default offset
		horizontalOffset = initialAmount;
		verticalOffset = initialAmount;
		adjuster.setScaleX(horizontalOffset);
		adjuster.setScaleY(verticalOffset);
		adjuster.setAlpha(alpha);

		// The preview starts as a plain copy with no lip colour, because applyLips is not called
		// until the first reset.
		previewBitmap = Bitmap.createBitmap(bt.getWidth(), bt.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas2 = new Canvas(previewBitmap);
		canvas2.drawBitmap(adjustedBitmap, 0, 0, null);

	}

	@Override
	public void draw(Canvas canvas) {
		if (bitmap != null && adjustedBitmap != null) {
			int saveCount = canvas.save();
			canvas.concat(matrix);

			// While locked, the untinted base is shown instead of the preview.
			if (previewBitmap != null && !locked) {
				canvas.drawBitmap(previewBitmap, 0, 0, null);
			} else {
				canvas.drawBitmap(adjustedBitmap, 0, 0, null);
			}

			if (touchState != STATE_IDLE && !locked) {
				drawSpot(canvas, faceData.meshes.target);
			}

			canvas.restoreToCount(saveCount);
		}
	}

	private void drawSpot(Canvas canvas, FaceShape shape) {
		Matrix mat = new Matrix();
		// Both radii take the distance between two landmark pairs and add the current scale from
		// the adjuster, so the oval grows with the drag amounts.
		float rx = (float) shape.distance(56, 62)
				+ SkinTuner.computeScaleX(shape, adjuster);
		float ry = (float) shape.distance(58, 71)
				+ SkinTuner.computeScaleY(shape, adjuster);
		PointF point = new PointF();
		point.set(shape.midpoint(shape.getMidPoint(58, 60), shape.getPoint(71)));
		// Shape points are relative to the face rectangle. Adding its corner moves the centre into
		// bitmap coordinates, the same space the outer matrix draws in.
		point.offset(faceData.faceRect.left, faceData.faceRect.top);

		RectF r = new RectF(point.x - rx / 2, point.y - ry / 2, rx / 2
				+ point.x, ry / 2 + point.y);

		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setAlpha(150);
		p.setStyle(Paint.Style.FILL);

		// Rotates around the oval's own centre so it follows the tilt of the face.
		mat.postRotate((float) shape.angle, point.x, point.y);

		int saveRes = canvas.save();
		canvas.concat(mat);

		canvas.drawOval(r, p);

		canvas.restoreToCount(saveRes);
	}

	@Override
	public void initialize() {
		// Frees both working bitmaps. After this, draw skips its body only if the fields are
		// cleared elsewhere, since they are not set to null here.
		recycleBitmap(adjustedBitmap);
		recycleBitmap(previewBitmap);
	}

	@Override
	public void reset() {
		// The preview is refreshed from the base first, so the lip colour is applied once, not on
		// top of an earlier result.
		Canvas canvas2 = new Canvas(previewBitmap);
		canvas2.drawBitmap(adjustedBitmap, 0, 0, null);
		SkinTuner.applyLips(adjustedBitmap, previewBitmap, faceData.faceRect,
				faceData.meshes.target, adjuster);
	}

	@Override
	public void release() {
		// Works through adjustedBitmap as a scratch copy, then writes the coloured result back
		// into the source bitmap. This leaves adjustedBitmap holding the committed image.
		Canvas canvas = new Canvas(adjustedBitmap);
		canvas.drawBitmap(bitmap, 0, 0, null);
		SkinTuner.applyLips(bitmap, adjustedBitmap, faceData.faceRect,
				faceData.meshes.source, adjuster);

		canvas = new Canvas(bitmap);
		canvas.drawBitmap(adjustedBitmap, 0, 0, null);
	}

	@Override
	public void onModeChanged(boolean entered, int offset) {
		if (entered) {
			// In this mode the offset sets the lip alpha, not a drag amount.
			this.alpha = offset;
			adjuster.setAlpha(this.alpha);
			reset();

			dragCallback.showMessage(true, false, String.valueOf(offset));
		}
	}

	@Override
	public boolean handleTouch(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			// pressed, drag direction not decided yet
			touchState = STATE_PENDING;
			downPoint.set(event.getX(), event.getY());
			break;

		case MotionEvent.ACTION_OUTSIDE:
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			baseDistance = pointerSpacing(event);
			// The 10-pixel minimum skips pinches with fingers almost on top of each other. This
			// class has no zoom handling in ACTION_MOVE, so a zoom state leaves moves inert.
			if (baseDistance > 10f && touchState != STATE_ZOOM) {
				computeMidpoint(zoomCenter, event);
				// multi-touch zoom
				touchState = STATE_ZOOM;
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
			touchState = STATE_IDLE;
			break;

		case MotionEvent.ACTION_UP:
			// Only a finished drag rebuilds the preview. Moves update the adjuster alone, which
			// keeps applyLips out of every move event.
			if (touchState == STATE_SCROLL_H
					|| touchState == STATE_SCROLL_V) {
				reset();
			}
			touchState = STATE_IDLE;
			if (dragCallback != null) {
				dragCallback.showMessage(false, false, "");
			}
			break;

		case MotionEvent.ACTION_MOVE:
			synchronized (matrix) {
				if (touchState == STATE_PENDING) {
					if (distance(downPoint.x, downPoint.y, event.getX(),
							event.getY()) > 10) {
						// The larger axis of the first 10-pixel move fixes the direction for the
						// rest of the gesture. For example, dx 12, dy 5 gives a horizontal drag.
						// The amount at that moment is saved so later moves add to it.
						if (Math.abs(event.getX() - downPoint.x) > Math.abs(event
								.getY() - downPoint.y)) {
							touchState = STATE_SCROLL_H;
							lockedOffset = horizontalOffset;
						} else {
							touchState = STATE_SCROLL_V;
							lockedOffset = verticalOffset;
						}
						downPoint.set(event.getX(), event.getY());
					}
				} else if (touchState == STATE_DRAG
						|| touchState == STATE_SCROLL_H
						|| touchState == STATE_SCROLL_V) {

					if (touchState == STATE_SCROLL_H) {
						// drag horizontal
						horizontalOffset = (int) (horizontalDragPercent(event) + lockedOffset);
						if (horizontalOffset > 100) {
							horizontalOffset = 100;
						}
						if (horizontalOffset < 0) {
							horizontalOffset = 0;
						}
						adjuster.setScaleX(horizontalOffset);

						if (dragCallback != null) {
							String title = view.getContext().getResources()
									.getString(R.string.cosmetic_iu_horizontal);
							String s;
							// The amounts are clamped to 0..100, so the sign is only ever "+" or
							// absent, the latter for zero.
							if (horizontalOffset > 0) {
								s = "+" + String.valueOf(horizontalOffset);
							} else {
								s = String.valueOf(horizontalOffset);
							}

							dragCallback.showMessage(true, false, title + "\n" + s);
						}
					} else if (touchState == STATE_SCROLL_V) {
						// drag vertical
						float drag = verticalDragPercent(event);
						// The vertical percent is subtracted rather than added, and the result is
						// clamped to 0..100 as on the horizontal axis.
						verticalOffset = (int) (lockedOffset - drag);
						if (verticalOffset > 100) {
							verticalOffset = 100;
						}
						if (verticalOffset < 0) {
							verticalOffset = 0;
						}

						adjuster.setScaleY(verticalOffset);

						if (dragCallback != null) {
							String title = view.getContext().getResources()
									.getString(R.string.cosmetic_iu_vertical);
							String s;
							if (verticalOffset > 0) {
								s = "+" + String.valueOf(verticalOffset);
							} else {
								s = String.valueOf(verticalOffset);
							}
							dragCallback.showMessage(true, true, title + "\n" + s);
						}
					}
				}
			}
			break;
		}

		return true;
	}

	@Override
	public int getOffset(boolean finalResult) {
		// The final result reports the lip alpha rather than the drag amount.
		if (finalResult) {
			return alpha;
		} else {
			return super.getOffset(finalResult);
		}
	}

	@Override
	public void onPressedChanged(boolean pressed) {
		super.onPressedChanged(pressed);
	}

	@Override
	public void onEnabledChanged(boolean enabled) {
		super.onEnabledChanged(enabled);
		// On enabling, any message is cleared and the preview is rebuilt with the current settings
		// before a redraw.
		if (enabled) {
			dragCallback.showMessage(false, false, "");
			reset();
			view.invalidate();
		}
	}

	/**
	 * Only updates the parameters. The preview keeps its old alpha until the next reset.
	 */
	public void resetAlpha() {
		alpha = defaultAlpha;
		adjuster.setAlpha(alpha);
	}

	/**
	 * As with resetAlpha, the new tint shows only after the next reset or release.
	 */
	public void setTint(int color) {
		adjuster.tint = color;
	}
}
