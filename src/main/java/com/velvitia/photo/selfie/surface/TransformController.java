/*
 * Base for controllers that turn touch gestures into changes on a Matrix supplied by the caller,
 * and that can draw a textured, deformed face mesh. handleTouch holds a small state machine: a
 * press waits until the finger moves more than 10 px and then pans, and a second finger starts a
 * pinch zoom with optional rotation. Each move rebuilds the matrix from savedMatrix, the copy
 * taken when the gesture began. Two separate time sources drive animation: AnimTimer yields a 0..1
 * progress that updateAnimation must poll, and the snapshot moves translation and scale from
 * savedMatrix toward a target matrix over 250 ms. Subclasses supply initialize, draw,
 * onModeChanged, reset and release.
 */
package com.velvitia.photo.selfie.surface;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Canvas.VertexMode;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Shader.TileMode;
import android.view.MotionEvent;
import android.view.View;
import com.velvitia.base.util.Logger;
import com.velvitia.photo.selfie.callbacks.ViewCallback;
import com.velvitia.photo.selfie.face.FaceMesh;
import com.velvitia.photo.selfie.util.MatrixSnapshot;

public abstract class TransformController {

	static final int STATE_IDLE = 0;
	static final int STATE_DRAG = 1;
	static final int STATE_SCROLL_H = 2;
	static final int STATE_SCROLL_V = 3;
	static final int STATE_ZOOM = 4;
	static final int STATE_PENDING = 10;

	/**
	 * Wall-clock timer. Nothing advances it; callers poll isFinished or getProgress.
	 */
	public static class AnimTimer {
		/** 開始時間(msec) */
		public long startTime = 0;
		/** 時間(msec) */
		public long duration = 400;

		public boolean running = false;

		/**
		 * アニメーションの開始
		 *
		 * @param millis
		 */
		public void start(final long millis){
			startTime = System.currentTimeMillis();
			running = true;
			duration = millis;
		}

		/**
		 * アニメーションの終了を通知
		 * @return
		 */
		public boolean isFinished(){
			// Reports true only once per run, because stop() clears running before returning.
			if(running && System.currentTimeMillis() - startTime > duration){
				stop();
				return true;
			}
			return false;
		}

		/**
		 * アニメーションの停止
		 */
		public void stop(){
			running = false;
			startTime = 0;
		}

		public double getProgress(){
			if(!running){
				return 1.0;
			}
			// Example: with a duration of 400 and 100 ms elapsed, the progress is 0.25. The result
			// is clamped to the range 0..1.
			double r = (double)(System.currentTimeMillis() - startTime) / (double)duration;
			if(r > 1.0){
				r = 1.0;
			}
			if(r < 0.0){
				r = 0;
			}
			return r;
		}

	}

	int touchState = STATE_IDLE;

	/**
	 * ドラッグ開始位置での水平オフセット位置
	 */
	int horizontalOffset = 0;
	/**
	 * ドラッグ開始位置での垂直オフセット位置
	 */
	int verticalOffset = 0;

	/** 軸ロックされたオフセット */
	int lockedOffset = 0;

	/*
	 * ドラッグ開始位置
	 */
	PointF downPoint = new PointF();

	PointF zoomCenter = new PointF();
	/**
	 * Finger spacing when the pinch began; the zoom scale is measured against it.
	 */
	float baseDistance = 1.0f;

	protected boolean rotateEnabled = false;
	protected float baseAngle = 0;

	View view = null;

	/**
	 * This is the caller's Matrix, changed in place, and handleTouch synchronises on it during
	 * moves.
	 */
	Matrix matrix = null;
	/**
	 * The matrix as it was when the current gesture or snapshot began. Moves and interpolation
	 * always start again from this copy.
	 */
	Matrix savedMatrix = new Matrix();

	Bitmap bitmap = null;

	protected FaceMesh faceData = null;
	protected Paint texturePaint = null;

	ViewCallback dragCallback = null;

	/**
	 * アニメーション用のタイマ情報
	 */
	protected AnimTimer animTimer = new AnimTimer();

	/**
	 * アニメーション先のマトリクス情報
	 */
	MatrixSnapshot snapshot = new MatrixSnapshot();

	protected boolean locked = false;

	/**
	 * @param view
	 * @param matrix
	 * @param bitmap
	 * @param faceData
	 */
	public TransformController(final View view, final Matrix matrix, final Bitmap bitmap,
			final FaceMesh faceData) {
		super();
		this.view = view;
		this.matrix = matrix;
		this.savedMatrix.set(this.matrix);
		this.bitmap = bitmap;
		this.faceData = faceData;

		// The mesh vertices must exist before drawMesh can pass them as texture coordinates.
		if(this.faceData!=null){
			if(this.faceData.vertices==null){
				//メッシュを必ず構築
				this.faceData.buildVertices();
			}
			Logger.debugFormat("FaceInfoCompact : %s", faceData.meshes.source.describe());
			Logger.debugFormat("FaceInfoApply : %s", faceData.meshes.target.describe());
		}

	}

	protected void createTexturePaint(final Bitmap bitmap){
		if(bitmap!=null){
			texturePaint = new Paint();
			// REPEAT tiling means mesh coordinates outside the bitmap sample wrapped pixels
			// instead of clamped edge pixels. A null bitmap leaves texturePaint unchanged.
			final BitmapShader shader = new BitmapShader(bitmap, TileMode.REPEAT, TileMode.REPEAT);
			texturePaint.setShader(shader);
			texturePaint.setFilterBitmap(true);
			texturePaint.setAntiAlias(false);
		}
	}

	/**
	 * 初期化メソッド
	 */
	public abstract void initialize();

	public void onPressedChanged(final boolean pressed) {}

	/**
	 * ビューの enabled 状態変化
	 *
	 * @param enabled
	 */
	public void onEnabledChanged(final boolean enabled) {
	}


	public int getOffset(final boolean horizontal){
		return horizontal ? horizontalOffset : verticalOffset;
	}

	public boolean handleTouch(final MotionEvent event) {

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// The state stays pending until the finger travels past the 10 px slop, so a tap does
			// not move the matrix.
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
						// The drag restarts from the point where the slop was crossed, so the
						// image does not jump by the first 10 px.
						downPoint.set(event.getX(), event.getY());
						savedMatrix.set(matrix);
					}
				}else if(touchState==STATE_DRAG){
					// The matrix is rebuilt from the saved copy on each move rather than adding
					// steps, so rounding errors do not build up.
					matrix.set(savedMatrix);
					matrix.postTranslate(event.getX() - downPoint.x, event.getY() - downPoint.y);
				}else if(touchState==STATE_ZOOM){
					float newDistance = pointerSpacing(event);
					if(newDistance > 1f){
						// Example: a pinch that began 200 px apart and is now 300 px apart scales
						// by 1.5 about the midpoint fixed at its start.
						float scale = newDistance / baseDistance;
						matrix.set(savedMatrix);
						matrix.postScale(scale, scale, zoomCenter.x, zoomCenter.y);
						if(rotateEnabled){
							// Example: with a base angle of 30° and a current angle of 40°, the
							// matrix rotates by -10° about the zoom centre.
							final float angle = baseAngle - pointerAngle(event, newDistance);
							matrix.postRotate(angle, zoomCenter.x, zoomCenter.y);
						}
					}
				}
			}
			break;
		}
		case MotionEvent.ACTION_POINTER_UP:
			// The finger that is left does not resume panning; a new ACTION_DOWN is needed.
			touchState = STATE_IDLE;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:{
			// Fingers 10 px or closer are ignored so the scale ratio does not start from a
			// near-zero base, and so are extra fingers during a zoom.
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

		// Every event is reported as consumed, whatever its type.
		return true;
	}

	/**
	 * Reads pointers 0 and 1, so it needs at least two pointers in the event.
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

	public void setDragCallback(final ViewCallback dragCallback) {
		this.dragCallback = dragCallback;
	}

	protected float horizontalDragPercent(final MotionEvent event){
		// The offset from the press as a percentage of the view size, amplified by 1.5: moving 100
		// px on a 1000 px wide view gives 15.
		return ((event.getX() - downPoint.x) * 100f / (float)view.getWidth()) * 3 / 2;
	}

	protected float verticalDragPercent(final MotionEvent event){
		return ((event.getY() - downPoint.y) * 100f / (float)view.getHeight()) * 3 / 2;
	}


	/**
	 * Switches the locked scroll axis, but only once the finger has gone at least 40 px along the
	 * current axis and the other axis gap is more than 1.5 times as large. Example: in vertical
	 * mode with gap_y 50 and gap_x 80, 80 is more than 75, so the mode turns horizontal.
	 */
	protected void detectScrollAxis(final MotionEvent event){
		float gap_x = Math.abs(event.getX() - downPoint.x);
		float gap_y = Math.abs(event.getY() - downPoint.y);
		Logger.debugFormat("gap_x/gap_y = [%f/%f]", gap_x, gap_y);

		if(touchState==STATE_SCROLL_V){
			if(gap_y < 40 ){
				return;
			}
			if(gap_x > gap_y * 1.5f){
				touchState = STATE_SCROLL_H;
				// The offset of the new axis is kept, and the press point is reset so that the
				// gaps are measured from the switch.
				lockedOffset = horizontalOffset;
				downPoint.set(event.getX(), event.getY());
			}
		}else if(touchState==STATE_SCROLL_H){
			if(gap_x < 40 ){
				return;
			}
			if(gap_x * 1.5f < gap_y){
				touchState = STATE_SCROLL_V;
				lockedOffset = verticalOffset;
				downPoint.set(event.getX(), event.getY());
			}
		}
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

		// acos gives 0..π from the x component. The sign of y picks the half-turn, since screen y
		// grows downward. Example: x=0, y=-10 gives 90°, and x=0, y=10 gives 270°.
		float rad = (float) Math.acos(x / spacing);
		if(-y > 0){
			return (float)Math.toDegrees(rad);
		}else{
			return (float)Math.toDegrees(Math.PI * 2 - rad);
		}
	}
	protected void drawMesh(final Canvas canvas, final Paint texturePaint) {
		if(texturePaint!=null){

			int save=0;
			// Save and restore keep the face-rect translation from affecting later drawing on the
			// canvas.
			save = canvas.save();
			if(faceData!=null && faceData.detected && faceData.vertices!=null){

				//まず、顔領域のオフセット位置に移動
				final Matrix mat = new Matrix();
				// Mesh vertices are relative to the face rectangle, so the canvas is moved to its
				// top-left corner first.
				mat.postTranslate(faceData.faceRect.left, faceData.faceRect.top);
				canvas.concat(mat);

				float[] verts = faceData.getDeformedVertices();
				// vertexCount is the number of floats, two per vertex. The deformed positions are
				// the geometry and the undeformed faceData.vertices are the texture coordinates,
				// so the bitmap is stretched onto the new shape.
				canvas.drawVertices(VertexMode.TRIANGLES, verts.length, verts,
						0, faceData.vertices, 0, null, 0, null, 0, 0, this.texturePaint);
			}
			canvas.restoreToCount(save);
		}

	}

	public abstract void draw(Canvas canvas);

	/**
	 * テクスチャ モード等のオプション変更を処理する場合
	 *
	 * @param entered
	 * @param offset
	 */
	public abstract void onModeChanged(boolean entered, int offset);

	public abstract void reset();

	/**
	 * 開始
	 *
	 * @param period ms
	 */
	public void startAnimation(final long period) {
		animTimer.start(period);
	}

	public void updateAnimation() {
		// This must be polled, for example once per frame. onAnimationEnd runs once when the
		// duration has passed.
		if(animTimer.isFinished()){
			onAnimationEnd();
		}
	}

	/**
	 * アニメーションの進捗率を返す
	 *
	 * @return
	 */
	public double getAnimationProgress() {
		return animTimer.getProgress();
	}

	/**
	 * アニメーション終了時の処理
	 */
	protected void onAnimationEnd() {

	}

	public boolean isAnimating(){
		return animTimer.running;
	}

	/**
	 * 現在の Matrix と目標の Matrix、開始時刻を保存
	 */
	public void saveSnapshot(final Matrix rot){
		// Records the start matrix, the target matrix and the start time that animateToSnapshot
		// interpolates between.
		savedMatrix.set(matrix);
		snapshot.startTime = System.currentTimeMillis();
		snapshot.matrix.set(rot);
	}
	public boolean hasSnapshot(){
		// A zero start time means no snapshot animation is pending.
		return snapshot!=null && snapshot.startTime != 0;
	}

	public void animateToSnapshot(){
		long delta = System.currentTimeMillis() - snapshot.startTime;
		long period = 250;
		// After 250 ms the target is applied exactly and the snapshot is cleared.
		if(delta > period){
			//既に終了しているとみなす
			matrix.set(snapshot.matrix);
			snapshot.clear();
		}else{
			//開始時の matrix は変更しない
			float[] vals = new float[9];
			float[] chvals = new float[9];
			savedMatrix.getValues(vals);
			snapshot.matrix.getValues(chvals);
			// The blend is linear, applied to translation and scale only. Example: a start tx of
			// 0, a target of 100 and 125 ms elapsed give 50. The skew entries keep the values of
			// the start matrix.
			vals[Matrix.MTRANS_X] += (chvals[Matrix.MTRANS_X] - vals[Matrix.MTRANS_X])
										* delta / period;
			vals[Matrix.MTRANS_Y] += (chvals[Matrix.MTRANS_Y] - vals[Matrix.MTRANS_Y])
										* delta / period;

			vals[Matrix.MSCALE_X] += (chvals[Matrix.MSCALE_X] - vals[Matrix.MSCALE_X])
										* delta / period;
			vals[Matrix.MSCALE_Y] += (chvals[Matrix.MSCALE_Y] - vals[Matrix.MSCALE_Y])
										* delta / period;
			matrix.setValues(vals);
		}
	}
	public void setLocked(final boolean locked) {
		this.locked = locked;
	}

	/**
	 * Bitmap の解放
	 *
	 * @param bitmap
	 */
	protected void recycleBitmap(final Bitmap bitmap) {
		// A bitmap that is null or already recycled is skipped.
		if (bitmap!=null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	public abstract void release();
}
