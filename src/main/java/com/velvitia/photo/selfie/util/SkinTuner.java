/*
 * Draws makeup effects using FaceShape landmark points, each shifted by frameRect's top-left
 * corner into bitmap or canvas coordinates. drawBlush paints two radial gradients whose positions
 * and sizes come from a LipColorParams. A caller moves one side by calling saveOrigin and then
 * offsetBy with the delta since that save, and resizes it by calling updateSize with a factor and
 * then commitScale. smoothSkin blurs the whole source and copies it back only through a clip path
 * built by smoothPathFromPoints. applyLips widens a lip polygon with buildLipPath, crops the
 * source to the polygon's padded bounds, tints and masks the crop, and draws it back at
 * params.alpha.
 */
package com.velvitia.photo.selfie.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;

import com.velvitia.base.shape.FaceShape;
import com.velvitia.photo.selfie.HamProcessing;
import com.velvitia.base.util.Logger;

public class SkinTuner {
	/**
	 * Per-side offsets and scales for the blush; every editing method treats any side other than
	 * MODE_LEFT, MODE_NONE included, as the right side.
	 */
	public static class LipColorParams {
		public int tint;

		public float leftScale = 1.0f;
		public float leftBaseScale = 1.0f;
		public float rightScale = 1.0f;
		public float rightBaseScale = 1.0f;

		public PointF leftPos = new PointF(0, 0);
		public PointF leftOrigin = new PointF(0, 0);
		public PointF rightPos = new PointF(0, 0);
		public PointF rightOrigin = new PointF(0, 0);

		public static final int MODE_NONE = 0;
		public static final int MODE_LEFT = 1;
		public static final int MODE_RIGHT = 2;

		public int side = MODE_NONE;

		public LipColorParams() {
		}

		/**
		 * Makes the current scale the base, so the next updateSize factor compounds from it
		 * instead of from the scale before the last commit.
		 */
		public void commitScale() {
			if (this.side == MODE_LEFT) {
				leftBaseScale = leftScale;
			} else {
				rightBaseScale = rightScale;
			}
		}

		/**
		 * The factor is relative to the committed base and the result is clamped to 0.5..1.5; base
		 * 1.2 with factor 1.5 gives 1.8, which clamps to 1.5.
		 */
		public void updateSize(float sizeScale) {
			if (this.side == MODE_LEFT) {
				leftScale = leftBaseScale * sizeScale;
				if (leftScale > 1.5f )
					leftScale = 1.5f;
				if (leftScale < 0.5f) {
					leftScale = 0.5f;
				}

				Logger.debug("++++ updateSize left : "+ leftScale);
			} else {
				rightScale = rightBaseScale * sizeScale;
				if (rightScale > 1.5f)
					rightScale = 1.5f;
				if (rightScale < 0.5f) {
					rightScale = 0.5f;
				}
				Logger.debug("++++ updateSize right : "+ rightScale);
			}
		}

		public void saveOrigin() {
			if (this.side == MODE_LEFT)
				this.leftOrigin.set(this.leftPos);
			else
				this.rightOrigin.set(this.rightPos);
		}

		/**
		 * Maps both (0,0) and (x,y) through the inverse canvas matrix and subtracts them, so
		 * translation cancels and only scale and rotation convert the screen delta; under a 2x
		 * scale, (10,4) becomes (5,2). A non-invertible matrix leaves the inverse as identity, so
		 * the delta is used unchanged.
		 */
		public void offsetBy(Matrix canvasMatrix, float x, float y) {
			float[] pt = new float[4];
			pt[0] = 0.0f;
			pt[1] = 0.0f;
			pt[2] = x;
			pt[3] = y;

			Matrix inverseInterestPointMatrix = new Matrix();
			canvasMatrix.invert(inverseInterestPointMatrix);

			inverseInterestPointMatrix.mapPoints(pt);

			x = pt[2] - pt[0];
			y = pt[3] - pt[1];

			// The position is reset to the saved origin before offsetting, so x and y must be the
			// total delta since saveOrigin, not a per-event step.
			if (this.side == MODE_LEFT) {
				leftPos.set(this.leftOrigin);
				leftPos.offset(x, y);
			} else {
				rightPos.set(this.rightOrigin);
				rightPos.offset(x, y);
			}
		}
	}

	public static void drawBlush(Canvas canvas, Rect frameRect,
			FaceShape faceShape, LipColorParams params, float f) {
		if (params == null)
			return;

		float dx = frameRect.left;
		float dy = frameRect.top;

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(false);
		paint.setDither(true);
		// f scales the overall alpha: 1.0 gives 171 and 0.5 gives 85, and this multiplies the
		// gradient's own alpha.
		paint.setAlpha((int) (171.0f * f));

		Color color = new Color();

		// The tint is added to an alpha byte, so it must carry only RGB bits; the gradient fades
		// from alpha 0x77 at the center to 0x33 at half radius to transparent at the edge.
		int colors[] = { 0x77000000 + params.tint, 0x33000000 + params.tint,
				0 };
		float[] positions = { 0.0f, 0.5f, 1.0f };

		colors[0] = 0x77000000 + params.tint;
		colors[1] = 0x33000000 + params.tint;
		colors[2] = 0;

		// blush centers and radii
		PointF pLeft = new PointF();
		PointF pRight = new PointF();

		pLeft.set(faceShape.getPoint(74));
		pRight.set(faceShape.getPoint(75));

		// Center is the landmark plus the frame origin plus the side's user offset.
		pLeft.offset(frameRect.left + params.leftPos.x, frameRect.top + params.leftPos.y);
		pRight.offset(frameRect.left + params.rightPos.x, frameRect.top + params.rightPos.y);

		// Radius is 0.4 of the landmark distance times the side's scale; a distance of 100 at
		// scale 1.5 gives 60.
		float lr = (float) faceShape.distance(35, 56) * 0.4f * params.leftScale;
		float rr = (float) faceShape.distance(45, 62) * 0.4f * params.rightScale;

		Shader lensShader = new RadialGradient(pLeft.x,
				pLeft.y, lr, colors, positions, Shader.TileMode.CLAMP);
		paint.setShader(lensShader);
		canvas.drawCircle(pLeft.x, pLeft.y, lr, paint);
		paint.setShader(null);

		lensShader = new RadialGradient(pRight.x, pRight.y, rr,
				colors, positions, Shader.TileMode.CLAMP);
		paint.setShader(lensShader);
		canvas.drawCircle(pRight.x, pRight.y, rr, paint);
		paint.setShader(null);

		// The selected side gets a flat white disk over its blush; setColor resets alpha to
		// opaque, so setAlpha(100) must come after it.
		if (params.side != LipColorParams.MODE_NONE) {
			paint.setColor(Color.WHITE);
			paint.setAlpha(100);

			switch (params.side) {
			case LipColorParams.MODE_LEFT:
				canvas.drawCircle(pLeft.x, pLeft.y, lr, paint);
				break;
			case LipColorParams.MODE_RIGHT:
				canvas.drawCircle(pRight.x, pRight.y, rr, paint);
				break;
			default:
				break;
			}
		}

		Logger.debugFormat("Makeup pLeft [%f/%f] size [%f]", pLeft.x, pLeft.y, lr);
		return;
	}

	/**
	 * Evens out the skin: src blurred is drawn into out at params.alpha, inside the face outline
	 * (points 1-18) but not over the eyes and the mouth.
	 */
	public static void smoothSkin(Bitmap srcBitmap, Bitmap outBitmap,
			Rect frameRect, FaceShape faceShape, SkinSmoothParams params) {
		// smoothPathFromPoints sets EVEN_ODD on skin, and addPath keeps that fill type, so the
		// inner contours lying inside the outline become holes in the clip.
		Path skin = smoothPathFromPoints(faceShape, frameRect, FaceShape.ids(1, 18));
		skin.addPath(smoothPathFromPoints(faceShape, frameRect, FaceShape.ids(31, 38)));
		skin.addPath(smoothPathFromPoints(faceShape, frameRect, FaceShape.ids(41, 48)));
		skin.addPath(smoothPathFromPoints(faceShape, frameRect, FaceShape.ids(56, 67)));

		// initProcessing runs before processing is used on each call; blur radius is width/60 with
		// a floor of 2, so a 600 px frame gives 10 and a 90 px frame gives 2.
		Bitmap blurred = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		AppConfig.initProcessing();
		AppConfig.processing.enhanceEffect(srcBitmap, blurred, HamProcessing.EFFECT_BLUR,
				Math.max(2, frameRect.width() / 60), 0);

		Canvas canvas = new Canvas(outBitmap);
		canvas.save();
		canvas.clipPath(skin);
		Paint paint = new Paint();
		paint.setAlpha(params.alpha);
		// Only pixels inside the clip are replaced, blended at params.alpha; the temporary blurred
		// bitmap is recycled after the restore.
		canvas.drawBitmap(blurred, 0, 0, paint);
		canvas.restore();
		blurred.recycle();
	}

	/**
	 * Fractions of the distance between landmarks 35 and 45 used as the outward push in pixels; a
	 * distance of 200 gives 6.2 px horizontally at scaleX 1.
	 */
	public static final float LIP_SCALE_X = 0.031f;
	public static final float LIP_SCALE_Y = 0.029f;


	public static void applyLips(Bitmap srcBitmap, Bitmap outBitmap,
			Rect frameRect, FaceShape faceShape, SkinSmoothParams params) {
		Rect excludeRect = new Rect();
		Rect inner_excludeRect = new Rect();

		// Besides widening the outer polygon, buildLipPath writes its padded bounds into
		// excludeRect, which sets the crop.
		Path path = buildLipPath(params, frameRect, excludeRect, faceShape, faceShape.getMidPoint(56, 62), false,
				71, 72, 73, 56, 57, 58, 59, 60, 61, 62, 69, 70);

		Path innerPath = buildLipPath(params, frameRect, inner_excludeRect, faceShape, faceShape.getMidPoint(56, 62), true,
				67, 66, 56, 65, 64, 63, 62, 68);

		// Moves the path into crop-local coordinates, since the mask and stroke work on a bitmap
		// whose origin is excludeRect's top-left.
		path.offset(-excludeRect.left, -excludeRect.top);
		innerPath.offset(-excludeRect.left, -excludeRect.top);
		
		if (excludeRect == null || excludeRect.width() == 0 || excludeRect.height() == 0) {
			return;
		}

		int eyeHeight = excludeRect.height();

		Bitmap portBitmap = Bitmap.createBitmap(excludeRect.width(),
				excludeRect.height(), Bitmap.Config.ARGB_8888);
		Canvas portCanvas = new Canvas(portBitmap);
		// Copies the crop region by drawing the source shifted by the negative crop origin.
		portCanvas
				.drawBitmap(srcBitmap, -excludeRect.left, -excludeRect.top, null);
		
		AppConfig.initProcessing();
		AppConfig.processing.enhanceLips(portBitmap, 1, params.tint );

		Bitmap maskBitmap = BitmapUtils.createMaskBitmap(excludeRect.width(), excludeRect.height(),
				path);
		BitmapUtils.applyMask(portBitmap, maskBitmap);

		// Stroke sizes come from crop height: a 50 px crop gives 2.0 and 1.8.
		float f = eyeHeight * 0.04f;
		BitmapUtils.strokePath(portBitmap, path, f, f * 0.9f, 2);
		
		f = f * 0.8f;

		Canvas canvas = new Canvas(outBitmap);
		Paint paint = new Paint();
		paint.setAlpha(params.alpha);
		paint.setAntiAlias(true);
		// Draws the tinted crop back at its original place, blended at params.alpha.
		canvas.drawBitmap(portBitmap, excludeRect.left, excludeRect.top, paint);

		portBitmap.recycle();
		maskBitmap.recycle();
	}

	/**
	 * Shifts the landmarks into frame coordinates. When faceScale is false, it rotates them
	 * upright around the interest point, pushes each one outward in proportion to its distance
	 * from center relative to that side's extreme, and rotates them back. It returns a closed
	 * polygon and sets excludeRect to its padded bounds.
	 */
	private static Path buildLipPath(SkinSmoothParams params, Rect frameRect,
			Rect excludeRect, FaceShape faceShape, PointF interestPoint,
			boolean faceScale, int... featurePoint) {
		Path path = new Path();

		if (featurePoint.length == 0) {
			return path;
		}

		float dx = frameRect.left;
		float dy = frameRect.top;

		PointF c = new PointF();
		c.set(interestPoint);
		c.offset(dx, dy);

		float[] src = new float[featurePoint.length * 2];

		for (int i = 0; i < featurePoint.length; i++) {
			PointF pointF = faceShape.getPoint(featurePoint[i]);
			src[2 * i + 0] = pointF.x + dx;
			src[2 * i + 1] = pointF.y + dy;
		}

		float transformLeft = 0;
		float transformRight = 0;
		float transformTop = 0;
		float transformBottom = 0;

		// With faceScale true, the points keep their frame coordinates with no widening.
		if (faceScale == false) {
			Matrix matrix = new Matrix();
			matrix.postRotate((float) -faceShape.angle, c.x, c.y);

			// rotate for path calculate
			matrix.mapPoints(src);

			// Finds the farthest reach on each side of the center in the upright frame; these
			// extents normalize the push below.
			for (int i = 0; i < src.length / 2; i++) {
				float x = src[2 * i + 0];
				float y = src[2 * i + 1];

				if (y < c.y) {
					if (c.y - y > transformTop) {
						transformTop = c.y - y;
					}
				} else {
					if (y - c.y > transformBottom) {
						transformBottom = y - c.y;
					}
				}
				if (x < c.x) {
					if (c.x - x > transformLeft) {
						transformLeft = c.x - x;
					}
				} else {
					if (x - c.x > transformRight) {
						transformRight = x - c.x;
					}
				}
			}

			float eye_scale = computeScaleX(faceShape, params);
			float eye_scaleY = computeScaleY(faceShape, params);

			// A point at the left extreme gets dx_scale 1 and moves a full eye_scale pixels left;
			// a point at the center gets 0. A point with x equal to c.x falls into the right
			// branch.
			for (int i = 0; i < src.length / 2; i++) {
				float x = src[2 * i + 0];
				float y = src[2 * i + 1];
	
				float dx_scale, dy_scale;
				if (x < c.x) {
					dx_scale = (c.x - x) / transformLeft;
				} else {
					dx_scale = (x - c.x) / transformRight;
				}
				if (y < c.y) {
					dy_scale = (c.y - y) / transformTop;
				} else {
					dy_scale = (y - c.y) / transformBottom;
				}
	
				if (x > c.x) {
					src[2 * i + 0] += dx_scale * eye_scale;
				} else {
					src[2 * i + 0] -= dx_scale * eye_scale;
				}
	
				if (y > c.y) {
					src[2 * i + 1] += dy_scale * eye_scaleY;
				} else {
					src[2 * i + 1] -= dy_scale * eye_scaleY;
				}
			}

			matrix.reset();
			matrix.postRotate((float) faceShape.angle, c.x, c.y);

			matrix.mapPoints(src);
		}

		path.moveTo(src[0], src[1]);

		for (int i = 1; i < featurePoint.length; i++) {
			path.lineTo(src[2 * i + 0], src[2 * i + 1]);
		}

		// Closes the polygon explicitly by returning to the first point.
		path.lineTo(src[0], src[1]);

		excludeRect.set(SkinTuner.boundsOf(src));

		return path;
	}

	/**
	 * Constructor sets alpha to 204, overriding the field's 220. The setters take percentages.
	 */
	public static class SkinSmoothParams {
		public float scaleX = 1;
		public float scaleY = 1;
		public int alpha = 220;
		public int tint = 0;

		public SkinSmoothParams() {
			scaleX = 1f;
			scaleY = 1f;
			alpha = (int) (255 * 0.8f);
		}

		/**
		 * Percentage maps to 0..2: 50 gives 1.0, and 150 clamps to 2.
		 */
		public void setScaleX(int scaleX) {
			this.scaleX = (float) scaleX * 0.01f * 2;
			if (this.scaleX < 0f)
				this.scaleX = 0f;
			if (this.scaleX > 2f)
				this.scaleX = 2f;
		}

		public void setScaleY(int scaleY) {
			this.scaleY = (float) scaleY * 0.01f * 2;
			if (this.scaleY < 0f)
				this.scaleY = 0f;
			if (this.scaleY > 2f)
				this.scaleY = 2f;
		}

		/**
		 * Percentage maps to 0..255 with no clamp: 80 gives 204, and values above 100 give more
		 * than 255.
		 */
		public void setAlpha(int alpha) {
			this.alpha = alpha * 255 / 100;
		}

	}

	/**
	 * Takes the min and max of the points, each truncated to int, with -1 meaning unset. It then
	 * pads by 13% of the width and 17% of the height on each side; a 100x40 box grows by 13 and
	 * 6.8, and the compound assignment truncates the results to int.
	 */
	private static Rect boundsOf(float[] points) {
		int l = -1, t = -1, r = -1, b = -1;

		for (int i = 0; i < points.length / 2; i++) {
			PointF current = new PointF(points[i * 2 + 0], points[i * 2 + 1]);

			if (l == -1 || l > current.x) {
				l = (int) current.x;
			}
			if (t == -1 || t > current.y) {
				t = (int) current.y;
			}
			if (r == -1 || r < current.x) {
				r = (int) current.x;
			}
			if (b == -1 || b < current.y) {
				b = (int) current.y;
			}
		}

		Rect bounds = new Rect(l, t, r, b);

		float outerX = bounds.width() * 0.13f;
		float outerY = bounds.height() * 0.17f;

		bounds.left -= outerX;
		bounds.top -= outerY;
		bounds.right += outerX;
		bounds.bottom += outerY;

		return bounds;
	}

	/**
	 * Builds straight segments from the landmarks at frame offset without closing the contour;
	 * fewer than two indices yield an empty path.
	 */
	public static Path pathFromPoints(FaceShape faceShape, Rect frameRect,
			int... pointIndexes) {
		Path path = new Path();

		if (pointIndexes.length > 1) {
			int x = frameRect.left;
			int y = frameRect.top;

			path.setFillType(Path.FillType.EVEN_ODD);

			PointF startPoint = faceShape.getPoint(pointIndexes[0]);

			path.moveTo(startPoint.x + x, startPoint.y + y);

			for (int i = 1; i < pointIndexes.length; i++) {
				PointF pF = faceShape.getPoint(pointIndexes[i]);

				path.lineTo(pF.x + x, pF.y + y);
			}
		}

		return path;
	}

	/**
	 * Draws a line to the midpoint of the first two points, then quadratic curves that use each
	 * previous point as the control and end at midpoints. It finishes with straight lines to the
	 * last point and back to the first. For A, B, C: move to A, line to mid(A,B), curve via B to
	 * mid(B,C), line to C, line to A.
	 */
	public static Path smoothPathFromPoints(FaceShape faceShape,
			Rect frameRect, int... pointIndexes) {
		Path path = new Path();

		if (pointIndexes.length > 1) {
			int x = frameRect.left;
			int y = frameRect.top;

			path.setFillType(Path.FillType.EVEN_ODD);

			PointF startPoint = faceShape.getPoint(pointIndexes[0]);

			path.moveTo(startPoint.x + x, startPoint.y + y);

			for (int i = 1; i < pointIndexes.length; i++) {

				PointF prev = faceShape.getPoint(pointIndexes[i - 1]); // === previous point
				PointF cur = faceShape.getPoint(pointIndexes[i]);

				float ppx = prev.x + x;
				float ppy = prev.y + y;
				float cpx = cur.x + x;
				float	cpy = cur.y + y;

				if (i == 1) {
					path.lineTo((ppx + cpx) / 2, (ppy + cpy) / 2);
				} else {
					path.quadTo( ppx, ppy, (cpx + ppx) / 2, (cpy + ppy) / 2);
				}
			}
			
			PointF pF = faceShape.getPoint(pointIndexes[pointIndexes.length - 1]);
			path.lineTo(pF.x + x, pF.y + y);

			startPoint = faceShape.getPoint(pointIndexes[0]);
			path.lineTo(startPoint.x + x, startPoint.y + y);
		}

		return path;
	}

	/**
	 * The landmark distance sets the base push, and params.scaleX (0..2) multiplies it.
	 */
	public static float computeScaleX(FaceShape faceShape,
			SkinSmoothParams params) {
		float scaleX = (float) (faceShape.distance(35, 45) * LIP_SCALE_X);
		return scaleX * params.scaleX;
	}

	public static float computeScaleY(FaceShape faceShape,
			SkinSmoothParams params) {
		float scaleY = (float) (faceShape.distance(35, 45) * LIP_SCALE_Y);
		return scaleY * params.scaleY;
	}
}
