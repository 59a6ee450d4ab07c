/*
 * Shows one bitmap scaled to fit and centered through displayMatrix, and in crop mode lets the
 * user move, resize by handles or pinch a crop rectangle kept in bitmap pixel coordinates. A
 * bitmap set with setBitmap is only drawn once fitBitmapToView has run, which onSizeChanged
 * triggers; until then matrixReady keeps onDraw empty. Entering crop mode copies the bitmap and
 * allocates a same-size overlay, detectFace places cropRect around the face nearest the center and
 * shows the overlay, and each touch turns screen deltas into bitmap units through the inverse of
 * displayMatrix. Every change to cropRect is followed by updateOverlay, which repaints the
 * overlay, and saveCroppedImage hands the integer rect to CropImageLoader.
 */
package com.velvitia.photo.selfie.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.velvitia.base.util.DisplayUtils;
import com.velvitia.base.util.Logger;
import com.velvitia.photo.selfie.util.AppConfig;
import com.velvitia.photo.selfie.util.MatrixSnapshot;

public class HPhotoView extends View {
	/**
	 * MODE_VIEW draws only the base bitmap and ignores touches; MODE_CROP also draws the overlay
	 * and routes touches to handleTouch; MODE_RESERVED only changes currentMode, so onDraw draws
	 * nothing for it.
	 */
	public static final int MODE_VIEW = 0;
	public static final int MODE_CROP = 1;
	public static final int MODE_RESERVED = 2;

	/**
	 * Half-side of the square hit zone around each handle, in dp; getHandleTouchRadius converts it
	 * to bitmap pixels so the zone keeps the same on-screen size at any zoom.
	 */
	final static int HANDLE_TOUCH_RADIUS_DP = 25;
	final static int STATE_IDLE = 0;
	final static int STATE_DRAG = 1;
	final static int STATE_SCALE = 2;
	final static int STATE_ROTATE = 3;
	final static int STATE_POINTER_ZOOM = 4;
	/**
	 * Set on finger down and turned into STATE_DRAG only after the finger moves more than 10
	 * screen px, so a plain tap never shifts the rect.
	 */
	final static int STATE_PENDING_DRAG = 10;

	/**
	 * Handle ids; selectHandle tests corners before edge midpoints, so where hit zones overlap on
	 * a small rect a corner wins.
	 */
	final static int HANDLE_NONE = 0;
	final static int HANDLE_TOP_LEFT = 1;
	final static int HANDLE_TOP_RIGHT = 2;
	final static int HANDLE_TOP = 3;
	final static int HANDLE_LEFT = 4;
	final static int HANDLE_BOTTOM_LEFT = 5;
	final static int HANDLE_BOTTOM = 6;
	final static int HANDLE_BOTTOM_RIGHT = 7;
	final static int HANDLE_RIGHT = 8;

	static final String TAG = AppConfig.buildLogTag(HPhotoView.class);

	int touchState = STATE_IDLE;
	/**
	 * Screen coordinates of the gesture start; reset when a drag begins so deltas are measured
	 * from there.
	 */
	PointF touchDownPoint = new PointF();
	PointF pinchCenter = new PointF();
	float pinchBaseDistance = 1;
	int activeHandle = HANDLE_NONE;

	Bitmap bitmap = null;
	/**
	 * Maps bitmap pixels to view pixels; its inverse converts touch points and deltas into bitmap
	 * pixels. savedMatrix holds the start matrix of an animation.
	 */
	Matrix displayMatrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	int currentMode = MODE_VIEW;

	Bitmap overlayBitmap = null;
	/**
	 * Kept in bitmap pixels, not screen pixels. cropRectStart is the snapshot taken at gesture
	 * start: each move restores it and applies the total delta since the start, so rounding errors
	 * do not pile up.
	 */
	RectF cropRect = new RectF();
	RectF cropRectStart = new RectF();
	RectF savedCropRect = new RectF();
	/**
	 * isAnimating treats a non-zero startTime as a running animation toward animator.matrix.
	 */
	MatrixSnapshot animator = new MatrixSnapshot();
	boolean enableAnimation = false;

	boolean showOverlay = false;
	boolean matrixReady = false;
	boolean cropToggled = false;
	/**
	 * Size of the source image; (-1, -1) means unknown, and detectFace then uses a scale factor of
	 * 1.
	 */
	Point originalSize = new Point(-1, -1);

	static {
		// A missing library only prints the error; loading of the class continues.
		try {
			System.loadLibrary("velvitia_photoselfie");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}

	public HPhotoView(Context context) {
		super(context);
	}

	public HPhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (!matrixReady) {
			return;
		}
		int saveCount = canvas.save(); // 일단 Matrix를 반영하기 전의 Canvas 상태를 보관해 놓음
		canvas.concat(displayMatrix); // Matrix를 Canvas에 반영

		// The step runs after concat has already copied the old matrix into the canvas, so its
		// result shows on the next frame; the invalidate at the end keeps frames coming until the
		// animation ends.
		boolean animFrame = false;
		if (isAnimating()) {
			stepAnimation();
			animFrame = true;
		}

		switch (currentMode) {
			case MODE_VIEW:
				drawBaseBitmap(canvas);
				break;
			case MODE_CROP:
				drawWithOverlay(canvas);
				break;
		}

		canvas.restoreToCount(saveCount); // 이전 Canvas 상태로 원복

		if (animFrame) {
			invalidate();
		}
	}

	/**
	 * The overlay has the base bitmap's size and origin, so both go through the same
	 * displayMatrix; showOverlay stays false until detectFace has placed the rect.
	 */
	private void drawWithOverlay(Canvas canvas) {
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, 0, 0, null);
			if (overlayBitmap != null && showOverlay) {
				canvas.drawBitmap(overlayBitmap, 0, 0, null);
			}
		}
	}

	private void drawBaseBitmap(Canvas canvas) {
		if (bitmap != null && !bitmap.isRecycled()) {
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
	}

	/**
	 * Neither refits nor redraws; fitBitmapToView must follow. Entering crop mode recycles this
	 * bitmap and replaces it with a copy, so the caller must not keep using it after that.
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Refits only on a real size change to a non-zero size, which also covers the first
		// layout.
		if ((oldw != w || oldh != h) && (w != 0 && h != 0)) {
			fitBitmapToView();
		}
	}

	/**
	 * Example: view 1080x1920, bitmap 4000x3000 gives a translation of (-1460, -540), ratioX 0.27
	 * and ratioY 0.64; the smaller ratio, 0.27, scaled about the view center makes the bitmap
	 * 1080x810, centered. The translation uses integer division.
	 */
	public void fitBitmapToView() {
		if (getWidth() == 0 || getHeight() == 0 || bitmap == null) {
			return;
		}

		int bufWidth = bitmap.getWidth();
		int bufHeight = bitmap.getHeight();
		Logger.debugFormat("recompute Matrix mBitmapBase [%d/%d], view [%d/%d]", bufWidth, bufHeight, getWidth(), getHeight());
		Matrix m = new Matrix();
		m.reset();

		// bitmap을 중앙에 위치
		m.postTranslate(getWidth() / 2 - bitmap.getWidth() / 2, getHeight() / 2 - bitmap.getHeight() / 2);

		// bitmap을 화면 안에 들어오도록 최대한 크게 표시
		float ratioX = (float) getWidth() / bufWidth;
		float ratioY = (float) getHeight() / bufHeight;
		float ratio = Math.min(ratioX, ratioY);
		m.postScale(ratio, ratio, getWidth() / 2, getHeight() / 2);

		// With animation on, displayMatrix eases from its current value to m; savedMatrix is then
		// set by animateToMatrix, not here.
		if (enableAnimation) {
			animateToMatrix(m);
		} else {
			displayMatrix.set(m);
			savedMatrix.set(m);
		}
		matrixReady = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Only the overlay is recycled here; the base bitmap is left alone.
		recycleBitmap(overlayBitmap);
	}

	/**
	 * Entering crop mode recopies the bitmap and allocates a fresh overlay, even when already in
	 * crop mode, and hides the overlay until detectFace sets showOverlay.
	 */
	public void setCurrentMode(int mode) {
		currentMode = mode;
		switch (currentMode) {
			case MODE_VIEW:
				recycleBitmap(overlayBitmap);
				break;
			case MODE_CROP:
				showOverlay = false;
				createEditBitmaps();
				updateOverlay();
				break;
		}
		invalidate();
	}

	/**
	 * Same switch as setCurrentMode, but it neither paints the overlay nor invalidates, so the
	 * caller must call redraw afterwards.
	 */
	public void setCurrentModeForCropEdit(int mode) {
		currentMode = mode;
		switch (currentMode) {
			case MODE_VIEW:
				recycleBitmap(overlayBitmap);
				break;
			case MODE_CROP:
				showOverlay = false;
				createEditBitmaps();
				break;
		}
	}

	/**
	 * Centered rect with 60% of each side; e.g. bitmap 1000x800 gives (200, 160, 800, 640).
	 * cropRectStart is reset to match.
	 */
	private void initCropRect() {
		if (bitmap == null) {
			return;
		}
		float ratio = 0.6f;
		float width = bitmap.getWidth() * ratio;
		float height = bitmap.getHeight() * ratio;
		float centerX = bitmap.getWidth() / 2.0f;
		float centerY = bitmap.getHeight() / 2.0f;
		cropRect.set(centerX - width / 2, centerY - height / 2, width / 2 + centerX, height / 2 + centerY);
		cropRectStart.set(cropRect);
	}

	public void updateOverlay() {
		switch (currentMode) {
			case MODE_CROP:
				drawCropOverlay();
				break;
		}
	}

	private void setHandlePaint(int handle, Paint paint) {
		if (handle == activeHandle) {
			paint.setColor(Color.RED);
		} else {
			paint.setColor(Color.WHITE);
		}
	}

	/**
	 * The overlay is drawn through displayMatrix, so stroke widths are scaled into bitmap pixels
	 * to keep a fixed width on screen.
	 */
	private void drawCropOverlay() {
		if (bitmap == null) {
			return;
		}
		if (overlayBitmap == null || overlayBitmap.isRecycled()) {
			return;
		}
		Canvas canvas = new Canvas(overlayBitmap);
		// The overlay bitmap is reused, so the previous frame must be wiped first.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// Maps two screen points 2 px apart into bitmap pixels; e.g. at a display ratio of 0.5 the
		// scale is 4, and the 3 px corner stroke becomes 12 bitmap px, which is 6 screen px.
		float[] pt = {0, 0, 2, 0};
		Matrix m = new Matrix();
		displayMatrix.invert(m);
		m.mapPoints(pt);
		float scale = Math.abs(pt[2] - pt[0]);
		if (scale < 1.0f) {
			scale = 1.0f;
		}

		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setAlpha(150);
		// Dims the whole overlay; the DST_OUT fill with opaque white then clears the crop area to
		// full transparency, so the photo shows there undimmed.
		canvas.drawPaint(paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(cropRect, paint);
		// Resets the transfer mode so the strokes below paint normally.
		paint.setXfermode(null);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1.5f * scale);
		canvas.drawRect(cropRect, paint);

		paint.setStrokeWidth(scale);
		paint.setColor(Color.argb(150, 255, 255, 255));
		// 가로선 3분할
		canvas.drawLine(cropRect.left, cropRect.top + cropRect.height() / 3, cropRect.right, cropRect.top + cropRect.height() / 3, paint);
		canvas.drawLine(cropRect.left, cropRect.top + 2 * cropRect.height() / 3, cropRect.right, cropRect.top + 2 * cropRect.height() / 3, paint);
		// 세로선 3분할
		canvas.drawLine(cropRect.left + cropRect.width() / 3, cropRect.top, cropRect.left + cropRect.width() / 3, cropRect.bottom, paint);
		canvas.drawLine(cropRect.left + 2 * cropRect.width() / 3, cropRect.top, cropRect.left + 2 * cropRect.width() / 3, cropRect.bottom, paint);

		// Corner arms are 8% of each side, e.g. 48 by 38.4 px for a 600x480 rect.
		float cornerLen_w = cropRect.width() * 0.08f;
		float cornerLen_h = cropRect.height() * 0.08f;

		// 각 코너마다 L자형 선 그리기
		float lineWidth = 3;
		paint.setStrokeWidth(lineWidth * scale);
		// Top-Left
		setHandlePaint(HANDLE_TOP_LEFT, paint);
		// The horizontal arm reaches half a stroke width past the corner so that it fills the
		// square left by the vertical arm's flat end.
		canvas.drawLine(cropRect.left - lineWidth * scale / 2, cropRect.top, cropRect.left + cornerLen_w, cropRect.top, paint); // 가로 부분
		canvas.drawLine(cropRect.left, cropRect.top, cropRect.left, cropRect.top + cornerLen_h, paint); // 세로 부분
		// Top-Right
		setHandlePaint(HANDLE_TOP_RIGHT, paint);
		canvas.drawLine(cropRect.right + lineWidth * scale / 2, cropRect.top, cropRect.right - cornerLen_w, cropRect.top, paint); // 가로 부분
		canvas.drawLine(cropRect.right, cropRect.top, cropRect.right, cropRect.top + cornerLen_h, paint); // 세로 부분
		// Bottom-Left
		setHandlePaint(HANDLE_BOTTOM_LEFT, paint);
		canvas.drawLine(cropRect.left - lineWidth * scale / 2, cropRect.bottom, cropRect.left + cornerLen_w, cropRect.bottom, paint); // 가로 부분
		canvas.drawLine(cropRect.left, cropRect.bottom, cropRect.left, cropRect.bottom - cornerLen_h, paint); // 세로 부분
		// Bottom-Right
		setHandlePaint(HANDLE_BOTTOM_RIGHT, paint);
		canvas.drawLine(cropRect.right + lineWidth * scale / 2, cropRect.bottom, cropRect.right - cornerLen_w, cropRect.bottom, paint); // 가로 부분
		canvas.drawLine(cropRect.right, cropRect.bottom, cropRect.right, cropRect.bottom - cornerLen_h, paint); // 세로 부분
	}

	private void recycleBitmap(Bitmap bmp) {
		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
		}
	}

	/**
	 * Starts from the current displayMatrix; nothing here invalidates, so stepping begins at the
	 * next onDraw.
	 */
	public void animateToMatrix(Matrix mTo) {
		savedMatrix.set(displayMatrix);
		animator.startTime = System.currentTimeMillis();
		animator.matrix.set(mTo);
	}

	public boolean isAnimating() {
		return animator != null && animator.startTime != 0;
	}

	public void stepAnimation() {
		// Linear over 250 ms, and only for translation and scale; e.g. at 125 ms a scale going
		// from 1 to 0.5 is 0.75. Once the time has passed, the full target matrix is set and the
		// animator cleared.
		long passedTime = System.currentTimeMillis() - animator.startTime;
		long totalTime = 250;
		if (passedTime > totalTime) {
			displayMatrix.set(animator.matrix);
			animator.clear();
		} else {
			float[] from = new float[9];
			float[] to = new float[9];
			savedMatrix.getValues(from);
			animator.matrix.getValues(to);

			from[Matrix.MTRANS_X] += (to[Matrix.MTRANS_X] - from[Matrix.MTRANS_X]) * passedTime / totalTime;
			from[Matrix.MTRANS_Y] += (to[Matrix.MTRANS_Y] - from[Matrix.MTRANS_Y]) * passedTime / totalTime;
			from[Matrix.MSCALE_X] += (to[Matrix.MSCALE_X] - from[Matrix.MSCALE_X]) * passedTime / totalTime;
			from[Matrix.MSCALE_Y] += (to[Matrix.MSCALE_Y] - from[Matrix.MSCALE_Y]) * passedTime / totalTime;
			displayMatrix.setValues(from);
		}
	}

	/**
	 * RGB_565 has no alpha, so the copy is opaque; the overlay uses ARGB_8888 because it needs
	 * transparency for the crop hole.
	 */
	private void createEditBitmaps() {
		if (bitmap == null) {
			return;
		}
		// 기존 overlayBitmap 해제
		recycleBitmap(overlayBitmap);
		// bitmap의 deep copy 생성 (RGB_565 포맷)
		Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(newBitmap);
		canvas.drawBitmap(bitmap, 0, 0, null);
		// 기존 bitmap을 newBitmap으로 교체
		bitmap.recycle();
		bitmap = null;
		bitmap = newBitmap;
		// overlayBitmap을 bitmap과 같은 사이즈로 생성
		overlayBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	}

	private boolean handleTouch(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				// A drag only starts once the finger has moved far enough; the handle under the
				// finger is picked now.
				touchState = STATE_PENDING_DRAG;
				touchDownPoint.set(event.getX(), event.getY());
				selectHandle(event);
				break;
			}
			case MotionEvent.ACTION_POINTER_DOWN: {
				// Ignores a second finger closer than 10 px, which would make the base distance
				// useless for scaling, and a third finger during a pinch.
				if (pinchDistance(event) > 10 && touchState != STATE_POINTER_ZOOM) {
					pinchBaseDistance = pinchDistance(event);
					// The pinch measures from the rect and finger spread at this moment.
					cropRectStart.set(cropRect);
					pinchMidpoint(pinchCenter, event);
					touchState = STATE_POINTER_ZOOM;
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				synchronized (displayMatrix) {
					if (touchState == STATE_PENDING_DRAG) {
						if (pointDistance(touchDownPoint.x, touchDownPoint.y, event.getX(), event.getY()) > 10) {
							touchState = STATE_DRAG;
							// The start point moves to where the threshold was crossed so the rect
							// does not jump by those 10 px.
							touchDownPoint.set(event.getX(), event.getY());
							cropRectStart.set(cropRect);
						}
					} else if (touchState == STATE_DRAG) {
						// Always restarts from the snapshot and applies the total delta since the
						// gesture began.
						cropRect.set(cropRectStart);
						if (activeHandle == HANDLE_NONE) {
							moveCropRect(event.getX() - touchDownPoint.x, event.getY() - touchDownPoint.y);
						} else {
							resizeCropRectByHandle(event.getX() - touchDownPoint.x, event.getY() - touchDownPoint.y);
						}
					} else if (touchState == STATE_POINTER_ZOOM) {
						float activeDistance = pinchDistance(event);
						// Ignores spreads of 1 px or less.
						if (activeDistance > 1) {
							cropRect.set(cropRectStart);
							// The change in finger spread in screen px grows or shrinks every side
							// at once.
							resizeCropRect(activeDistance - pinchBaseDistance);
						}
					}
					break;
				}
			}
			case MotionEvent.ACTION_POINTER_UP: {
				// Lifting any one finger ends the gesture; moves in STATE_IDLE are ignored until a
				// new down event.
				touchState = STATE_IDLE;
				break;
			}
			case MotionEvent.ACTION_UP: {
				touchState = STATE_IDLE;
				activeHandle = HANDLE_NONE;
				break;
			}
		}
		// The overlay is repainted after every event, even when the rect did not change.
		updateOverlay();
		invalidate();
		return true;
	}

	// RectF를 bitmap 경계 안에 들어오도록 평행이동시키는 함수
	private void shiftRectIntoBounds(RectF rect) {
		if (rect.left < 0) {
			rect.offset(-rect.left, 0);
		}
		if (rect.top < 0) {
			rect.offset(0, -rect.top);
		}
		if (rect.right > bitmap.getWidth()) {
			rect.offset(bitmap.getWidth() - rect.right, 0);
		}
		if (rect.bottom > bitmap.getHeight()) {
			rect.offset(0, bitmap.getHeight() - rect.bottom);
		}
	}

	/**
	 * Trims sides instead of moving the rect; right and bottom are capped at size minus 1.
	 */
	private void clampRect(RectF rect) {
		if (bitmap == null) {
			return;
		}
		if (rect.left < 0) {
			rect.left = 0;
		}
		if (rect.top < 0) {
			rect.top = 0;
		}
		if (rect.right >= bitmap.getWidth()) {
			rect.right = bitmap.getWidth() - 1;
		}
		if (rect.bottom >= bitmap.getHeight()) {
			rect.bottom = bitmap.getHeight() - 1;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (currentMode) {
			case MODE_CROP:
				return handleTouch(event);
		}
		return true;
	}

	/**
	 * Reads pointers 0 and 1, so it needs at least two pointers; it is only called from
	 * pointer-down and from moves in the pinch state.
	 */
	protected float pinchDistance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	protected void pinchMidpoint(PointF point, MotionEvent event) {
		point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
	}

	protected float pointDistance(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
	}

	// dp 단위의 터치 핸들 반경을 이미지 좌표계 길이로 변환하여 반환
	private float getHandleTouchRadius() {
		float px = DisplayUtils.dpToPx(getContext(), HANDLE_TOUCH_RADIUS_DP);
		Matrix inv = new Matrix();
		displayMatrix.invert(inv);
		float[] pt = {0, 0, px, 0};
		inv.mapPoints(pt);
		return (int) Math.abs(pt[2] - pt[0]);
	}

	/**
	 * Square zone with side 2 * handleSize, centered on the handle point.
	 */
	private boolean isInsideHandle(float handleSize, float hx, float hy, float tx, float ty) {
		return tx >= hx - handleSize && tx <= hx + handleSize && ty >= hy - handleSize && ty <= hy + handleSize;
	}

	private void selectHandle(MotionEvent event) {
		float handleSize = getHandleTouchRadius();
		Matrix inv = new Matrix();
		displayMatrix.invert(inv);
		// The touch point is mapped into bitmap pixels so it can be compared with cropRect
		// directly.
		float[] pt = {event.getX(), event.getY()};
		inv.mapPoints(pt);

		RectF corrected = new RectF();
		float left = cropRect.left;
		float top = cropRect.top;
		float right = cropRect.right;
		float bottom = cropRect.bottom;

		if (isInsideHandle(handleSize, left, top, pt[0], pt[1])) {
			activeHandle = HANDLE_TOP_LEFT;
		} else if (isInsideHandle(handleSize, right, top, pt[0], pt[1])) {
			activeHandle = HANDLE_TOP_RIGHT;
		} else if (isInsideHandle(handleSize, left, bottom, pt[0], pt[1])) {
			activeHandle = HANDLE_BOTTOM_LEFT;
		} else if (isInsideHandle(handleSize, right, bottom, pt[0], pt[1])) {
			activeHandle = HANDLE_BOTTOM_RIGHT;
		} else if (isInsideHandle(handleSize, (left + right) / 2.0f, top, pt[0], pt[1])) {
			activeHandle = HANDLE_TOP;
		} else if (isInsideHandle(handleSize, left, (top + bottom) / 2.0f, pt[0], pt[1])) {
			activeHandle = HANDLE_LEFT;
		} else if (isInsideHandle(handleSize, right, (top + bottom) / 2.0f, pt[0], pt[1])) {
			activeHandle = HANDLE_RIGHT;
		} else if (isInsideHandle(handleSize, (left + right) / 2.0f, bottom, pt[0], pt[1])) {
			activeHandle = HANDLE_BOTTOM;
		} else {
			activeHandle = HANDLE_NONE;
		}
	}

	// cropRect를 평행이동
	private void moveCropRect(float dx, float dy) {
		// dx, dy를 이미지 좌표계로 변환
		Matrix inv = new Matrix();
		displayMatrix.invert(inv);
		// A delta is mapped as the difference of two mapped points, so the matrix's translation
		// cancels out; at ratio 0.5 a 100 px drag moves the rect 200 bitmap px.
		float[] src = new float[] {0, 0, dx, dy};
		inv.mapPoints(src);
		float dxImg = src[2] - src[0];
		float dyImg = src[3] - src[1];
		cropRect.offset(dxImg, dyImg);
		// 이미지 경계 밖에 걸치지 않도록 cropRect를 오프셋
		shiftRectIntoBounds(cropRect);
	}

	// cropRect를 크기조절 (이미지 경계를 넘기지 않음)
	private void resizeCropRect(float dxy) {
		// 1. dxy를 이미지 좌표계로 변환
		Matrix inv = new Matrix();
		displayMatrix.invert(inv);
		float[] src = new float[] {0, 0, dxy, 0};
		inv.mapPoints(src);
		// Half the mapped change goes to each side; e.g. at ratio 0.5 a 40 px wider spread maps to
		// 80, so each side moves 40 and the width grows by 80.
		float dxyImg = (src[2] - src[0]) / 2.0f;
		// 2. cropRect의 크기조절 (이미지 좌표계 기준)
		cropRect.left -= dxyImg;
		cropRect.top -= dxyImg;
		cropRect.right += dxyImg;
		cropRect.bottom += dxyImg;
		// Neither side may drop below 15% of the bitmap; a rect that is too small is widened again
		// around its current center before the sides are clamped to the bitmap.
		final float minRatio = 0.15f;
		float minCropWidth = bitmap.getWidth() * minRatio; // 최소 너비
		float minCropHeight = bitmap.getHeight() * minRatio; // 최소 높이
		float cx = cropRect.centerX();
		float cy = cropRect.centerY();
		// 최소 너비 제한
		if (cropRect.width() < minCropWidth) {
			cropRect.left = cx - minCropWidth / 2;
			cropRect.right = cx + minCropWidth / 2;
		}
		// 최소 높이 제한
		if (cropRect.height() < minCropHeight) {
			cropRect.top = cy - minCropHeight / 2;
			cropRect.bottom = cy + minCropHeight / 2;
		}
		// 3. bitmap 경계 밖으로 나가면 가장자리에 두는 것으로 보정
		if (cropRect.left < 0) {
			cropRect.left = 0;
		}
		if (cropRect.top < 0) {
			cropRect.top = 0;
		}
		if (cropRect.right >= bitmap.getWidth()) {
			cropRect.right = bitmap.getWidth() - 1;
		}
		if (cropRect.bottom >= bitmap.getHeight()) {
			cropRect.bottom = bitmap.getHeight() - 1;
		}
	}

	// cropRect를 드래그한 핸들 위치에 따라 부분적으로 크기조절 (이미지 경계를 넘기지 않음)
	private void resizeCropRectByHandle(float dx, float dy) {
		// 1. dx, dy를 이미지 좌표계로 변환
		Matrix inv = new Matrix();
		displayMatrix.invert(inv);
		float[] src = new float[] {0, 0, dx, dy};
		inv.mapPoints(src);

		float dxImg = src[2] - src[0];
		float dyImg = src[3] - src[1];
		final float minRatio = 0.15f;
		float minCropWidth = bitmap.getWidth() * minRatio; // 최소 너비
		float minCropHeight = bitmap.getHeight() * minRatio; // 최소 높이

		boolean moveLeft = false, moveTop = false, moveRight = false, moveBottom = false;
		switch (activeHandle) {
			case HANDLE_NONE:
				return;
			case HANDLE_TOP_LEFT:
				moveLeft = true;
				moveTop = true;
				break;
			case HANDLE_TOP_RIGHT:
				moveRight = true;
				moveTop = true;
				break;
			case HANDLE_BOTTOM_LEFT:
				moveLeft = true;
				moveBottom = true;
				break;
			case HANDLE_BOTTOM_RIGHT:
				moveRight = true;
				moveBottom = true;
				break;
			case HANDLE_TOP:
				moveTop = true;
				break;
			case HANDLE_BOTTOM:
				moveBottom = true;
				break;
			case HANDLE_LEFT:
				moveLeft = true;
				break;
			case HANDLE_RIGHT:
				moveRight = true;
				break;
			default:
				break;
		}

		if (moveLeft) {
			cropRect.left += dxImg;
			if (cropRect.width() < minCropWidth) {
				cropRect.left = cropRect.right - minCropWidth;
			}
		}
		if (moveTop) {
			cropRect.top += dyImg;
			if (cropRect.height() < minCropHeight) {
				cropRect.top = cropRect.bottom - minCropHeight;
			}
		}
		if (moveRight) {
			cropRect.right += dxImg;
			if (cropRect.width() < minCropWidth) {
				cropRect.right = cropRect.left + minCropWidth;
			}
		}
		if (moveBottom) {
			cropRect.bottom += dyImg;
			if (cropRect.height() < minCropHeight) {
				cropRect.bottom = cropRect.top + minCropHeight;
			}
		}
		// bitmap 경계 밖으로 나가면 가장자리에 두는 것으로 보정
		if (cropRect.left < 0) {
			cropRect.left = 0;
		}
		if (cropRect.top < 0) {
			cropRect.top = 0;
		}
		if (cropRect.right >= bitmap.getWidth()) {
			cropRect.right = bitmap.getWidth() - 1;
		}
		if (cropRect.bottom >= bitmap.getHeight()) {
			cropRect.bottom = bitmap.getHeight() - 1;
		}
	}

	/**
	 * The rect is truncated to whole pixels of the displayed bitmap, so that bitmap's size goes
	 * along with it. The result is false when a parameter or the bitmap is null, or when the
	 * loader returns null.
	 */
	public boolean saveCroppedImage(Activity activity, String srcImage, String newImage) {
		boolean result = false;
		if (activity == null || srcImage == null || bitmap == null || newImage == null) {
			return false;
		}
		int longLen = AppConfig.computeLayoutSize(activity);
		RectF src = cropRect;
		Rect dst = new Rect();
		// bitmap 좌표계의 cropRect를 dst에 할당.
		dst.set((int) src.left, (int) src.top, (int) src.right, (int) src.bottom);
		Bitmap croppedBitmap = CropImageLoader.loadCroppedBitmap(srcImage, bitmap.getWidth(), bitmap.getHeight(), dst, longLen);
		if (croppedBitmap != null) {
			AppConfig.initProcessing();
			AppConfig.processing.saveImageJPG(croppedBitmap, newImage);
			croppedBitmap.recycle();
			result = true;
		}
		return result;
	}

	public void detectFace(Activity activity) {
		if (activity == null || bitmap == null) {
			return;
		}
		long timeStart = System.currentTimeMillis();
		FaceDetector faceDetector = new FaceDetector.Builder(activity.getApplicationContext()).setTrackingEnabled(false).build();
		// Detection runs on a copy whose longer side is at most 660 px; e.g. 4000x3000 gives a
		// scale of 0.165 and a 660x495 frame. Smaller bitmaps keep scale 1.
		float scale = 660.0f / Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (scale > 1) {
			scale = 1;
		}
		int width = (int) (bitmap.getWidth() * scale);
		int height = (int) (bitmap.getHeight() * scale);
		Bitmap srcBitmap;
		if (width != bitmap.getWidth() && height != bitmap.getHeight()) {
			srcBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		} else {
			srcBitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
		}
		Frame frame = new Frame.Builder().setBitmap(srcBitmap).build();
		SparseArray<Face> faces = faceDetector.detect(frame);
		// The detection copy is recycled right away; only the face positions are kept.
		recycleBitmap(srcBitmap);
		// If the detector is not operational, only the default centred rect is used.
		if (!faceDetector.isOperational()) {
			initCropRect();
			faceDetector.release();
			showOverlay = true;
		} else {
			if (faces == null || faces.size() == 0) {
				initCropRect();
			} else {
				Face face;
				PointF centerOfBase = new PointF(width / 2.0f, height / 2.0f);
				PointF centerOfFace = new PointF();
				int nearestFace = 0;
				int imageSize = width * height;
				// Starts at the frame's pixel count, which exceeds the distance from the center to
				// any point inside a frame of at least 2x2 px; the face whose center is nearest
				// the frame center is chosen.
				double nearestDistance = imageSize;
				for (int i = 0; i < faces.size(); i++) {
					face = faces.valueAt(i);
					centerOfFace.set(face.getPosition().x + face.getWidth() / 2,
							face.getPosition().y + face.getHeight() / 2);
					double dist = Math.sqrt(Math.pow(centerOfBase.x - centerOfFace.x, 2) +
							Math.pow(centerOfBase.y - centerOfFace.y, 2));
					if (nearestDistance > dist) {
						nearestDistance = dist;
						nearestFace = i;
					}
				}
				face = faces.valueAt(nearestFace);
				float reverseScale = 1.0f / scale;
				centerOfFace.set(face.getPosition().x + face.getWidth() / 2,
						face.getPosition().y + face.getHeight() / 2);
				// The face box is widened 2.1x and heightened 2.2x and scaled back to bitmap
				// pixels; e.g. a 100x120 face at scale 0.165 gives half-sizes of about 636 and
				// 800.
				float faceHalfW = (face.getWidth() * 2.1f * reverseScale) / 2;
				float faceHalfH = (face.getHeight() * 2.2f * reverseScale) / 2;
				centerOfFace.x *= reverseScale;
				centerOfFace.y *= reverseScale;
				cropRect.set(centerOfFace.x - faceHalfW,
						centerOfFace.y - faceHalfH,
						centerOfFace.x + faceHalfW,
						centerOfFace.y + faceHalfH);

				// crop 영역의 높이가 edit 영역의 세로 길이보다 작은 경우, 보정.
				float editLen = AppConfig.computeLayoutSize(activity);
				float scaleFactor;
				if (originalSize.x > 0 && originalSize.y > 0) {
					scaleFactor = originalSize.x / (float) bitmap.getWidth();
				} else {
					scaleFactor = 1.0f;
				}
				// The height times scaleFactor is the rect height in source-image pixels; a
				// shorter rect is grown to editLen with the same aspect ratio around its center,
				// then pushed right or down if it crosses the left or top edge.
				if (cropRect.height() * scaleFactor < editLen) {
					float cx = cropRect.centerX();
					float cy = cropRect.centerY();
					float grownHeight = editLen / scaleFactor;
					float aspectRatio = cropRect.width() / cropRect.height();
					float grownWidth = aspectRatio * grownHeight;
					cropRect.set(cx - grownWidth / 2, cy - grownHeight / 2, cx + grownWidth / 2, cy + grownHeight / 2);
					if (cropRect.left < 0) {
						cropRect.offset(-cropRect.left, 0);
					}
					if (cropRect.top < 0) {
						cropRect.offset(0, -cropRect.top);
					}
				}
				// Whatever still crosses the right or bottom edge is trimmed here.
				clampRect(cropRect);
			}
			faceDetector.release();
			showOverlay = true;
			Log.d(TAG, "======processDetectFace : " + (System.currentTimeMillis() - timeStart) + ", bmp_base : " + bitmap.getWidth() + ", " + bitmap.getHeight());
		}
	}

	public void redraw() {
		updateOverlay();
		invalidate();
	}

	public void setEnableAnimation(boolean enable) {
		this.enableAnimation = enable;
	}

	/**
	 * The first call saves the rect and selects the whole bitmap; the next restores the saved
	 * rect.
	 */
	public void toggleFullRect() {
		if (cropToggled == false) {
			savedCropRect.set(cropRect);
			cropRect.set(0, 0, bitmap.getWidth() - 1, bitmap.getHeight() - 1);
		} else {
			cropRect.set(savedCropRect);
		}
		cropToggled = !cropToggled;
		redraw();
	}

	/**
	 * The point's values are copied, so later changes to size do not affect this view.
	 */
	public void setOriginalSize(Point size) {
		originalSize.set(size.x, size.y);
	}
}
