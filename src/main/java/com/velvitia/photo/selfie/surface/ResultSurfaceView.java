/*
 * Shows a photo in a zoomable view and hands editing to one swappable drawer per editing mode.
 * parseLandmarks finds the face nearest the image centre with detectFaces, gets landmark points
 * from the native processing library and builds the FaceMesh that the drawers and recomputeMatrix
 * read. setCurrentMode replaces the drawer and passes it the shared matrix, bitmap and mesh; the
 * apply and set methods then forward work to that drawer or to AppConfig.processing. onDraw, mode
 * changes and most processing calls lock on the inherited matrix so that drawing and edits do not
 * overlap. recomputeMatrix does nothing until a mesh exists, so face parsing has to run before
 * face-zoomed modes can centre on the face.
 */
package com.velvitia.photo.selfie.surface;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.bbteam.photo.selfie.R;
import com.velvitia.base.shape.FaceShape;
import com.velvitia.base.util.Logger;
import com.velvitia.photo.selfie.HamProcessing;
import com.velvitia.photo.selfie.callbacks.ViewCallback;
import com.velvitia.photo.selfie.face.FaceMesh;
import com.velvitia.photo.selfie.face.MeshPair;
import com.velvitia.photo.selfie.util.AppConfig;
import com.velvitia.photo.selfie.util.FilterDispatch;

import java.util.List;

public class ResultSurfaceView extends ZoomView
{
	static final String TAG = AppConfig.buildLogTag(ResultSurfaceView.class);
	
	/**
	 * Mode ids picked by setCurrentMode; each of MODE_0 to MODE_9 builds its own drawer class,
	 * while MODE_NONE and any other value leave the current drawer in place.
	 */
	public static final int MODE_NONE = -1;
    public static final int MODE_0    = 0;
    public static final int MODE_1    = 1;
    public static final int MODE_2    = 2;
    public static final int MODE_3    = 3;
    public static final int MODE_4    = 4;
    public static final int MODE_5    = 5;
    public static final int MODE_6    = 6;
    public static final int MODE_7    = 7;
    public static final int MODE_8    = 8;
    public static final int MODE_9    = 9;

	// ==== members ====
	Bitmap					baseBitmap			= null;
	/**
	 * Face landmarks and source/target meshes from the last parse or restore; null until
	 * parseLandmarks or setFaceInfo runs.
	 */
	FaceMesh            faceInfoBundle      = null;
	/**
	 * Drawer for the current mode; when null, onDraw paints baseBitmap through the matrix and the
	 * fit methods write the matrix directly.
	 */
	TransformController drawer              = null;
	int                     currentMode         = MODE_NONE;

	public ViewCallback viewCallback			= null;
	/**
	 * Copy of the target mesh taken on each mode change when a face was detected, so commitHistory
	 * can put it back once.
	 */
	FaceShape historySnapshot = null;
	/**
	 * Vignette flag kept across drawer swaps and copied into each new VignetteSurface in MODE_3.
	 */
	boolean vignette = true;
	
	// native image processing library
	static
	{
		try
		{
			// A failed load is only printed, so the class still loads and any error surfaces
			// later, when a native call is made.
			System.loadLibrary("velvitia_photoselfie");
		}
		catch (UnsatisfiedLinkError e)
		{
			e.printStackTrace();
		}
	}
	
	// ==== init ====
	public ResultSurfaceView(final Context context)
	{
		super(context);
	}
	
	public ResultSurfaceView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public ResultSurfaceView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public void setBaseBitmap(final Bitmap bmp)
	{
		// The matrix monitor keeps onDraw from drawing while the bitmap is being swapped and the
		// view refitted.
		synchronized (this.matrix)
		{
			this.baseBitmap = bmp;
			this.fitBitmapToView();
		}
	}
	
	public void recycleBaseBitmap()
	{
		synchronized (this.matrix)
		{
			if (this.baseBitmap != null)
			{
				// A bitmap that is already recycled is not recycled again, but the field is still
				// cleared.
				if (!this.baseBitmap.isRecycled())
					this.baseBitmap.recycle();
				this.baseBitmap = null;
			}
		}
	}
	
	public void setViewCallback(ViewCallback viewCallback)
	{
		this.viewCallback = viewCallback;
	}
	
	/**
	 * Zooms to the face when it appears smaller than the whole image would; otherwise fits the
	 * whole image. Example: in a 1080x1920 view, a 400x500 face rect becomes 640x800, so scale =
	 * min(1.6875, 2.4) = 1.6875; for a 3000x4000 bitmap scale_org = min(0.36, 0.48) = 0.36, and
	 * the cap 4 x 0.36 = 1.44 becomes the final scale.
	 */
	public void recomputeMatrix()
	{
		// A view that has not been laid out yet has zero size, and the divisions below would
		// produce infinite scales.
		if (this.getWidth() == 0 || this.getHeight() == 0
				|| this.baseBitmap == null || this.faceInfoBundle == null)
			return;
		
		if (!this.faceInfoBundle.detected)
		{
			this.fitBitmapToView();
			return;
		}
		
		// enlarged face size
		int width = (int)(this.faceInfoBundle.faceRect.width() * 1.6f);
		int height = (int)(this.faceInfoBundle.faceRect.height() * 1.6f);
		
		float scale = Math.min((float)this.getWidth()/width, (float)this.getHeight()/height);
		float scale_org = Math.min((float)this.getWidth()/this.baseBitmap.getWidth(),
				(float)this.getHeight()/this.baseBitmap.getHeight());
		
		Log.d(TAG, "========recompute Maxtrix scale : " + scale + ", scale_org : " + scale_org);
		// If the whole image already shows at a larger scale than the face zoom would give,
		// zooming in would actually shrink the view, so the plain fit is used.
		if (scale_org > scale)
			this.fitBitmapToView();
		else
		{
			// compute matrix and position
      		if (scale > 4.0f * scale_org)
      			scale = 4.0f * scale_org;
        	Matrix m = new Matrix();
    		m.reset();
    		// Moves the face centre onto the view centre first, then scales about the view centre,
    		// so the face stays centred at the new size.
    		m.postTranslate(this.getWidth() / 2 - this.faceInfoBundle. faceRect.centerX(),
    				this.getHeight() / 2 - this.faceInfoBundle.faceRect.centerY());
    		m.postScale(scale, scale, this.getWidth() / 2, this.getHeight() / 2);
    		
    		// When a drawer exists, the matrix is handed to it as a snapshot; onDraw then animates
    		// towards it instead of jumping.
    		if (this.drawer != null)
    			this.drawer.saveSnapshot(m);
    		else
    		{
    			this.matrix.set(m);
    			this.savedMatrix.set(m);
    		}
		}
	}
	
	/**
	 * Centres the bitmap and scales it uniformly so that all of it fits in the view. Example: a
	 * 3000x4000 bitmap in a 1080x1920 view is shifted by (-960, -1040), then scaled by min(0.36,
	 * 0.48) = 0.36 about (540, 960). The offsets use integer division.
	 */
	public void fitBitmapToView()
	{
		if (this.getWidth() == 0 || this.getHeight() == 0 || this.baseBitmap == null)
			return;
		
		final int width = this.baseBitmap.getWidth();
		final int height = this.baseBitmap.getHeight();
		
		// compute matrix and position
		Matrix m = new Matrix();
		m.reset();
		m.postTranslate(this.getWidth() / 2 - this.baseBitmap.getWidth() / 2,
				this.getHeight() / 2 - this.baseBitmap.getHeight() / 2);
		
		final float r_scale = Math.min((float) this.getWidth() / width, (float)this.getHeight() / height);
		m.postScale(r_scale, r_scale, this.getWidth() / 2, this.getHeight() / 2);
		
		if (this.drawer != null)
			this.drawer.saveSnapshot(m);
		else
		{
			this.matrix.set(m);
			this.savedMatrix.set(m);
		}
	}
	
	private void drawBase(final Canvas canvas)
	{
		if (this.baseBitmap == null || this.baseBitmap.isRecycled())
			return;
		// restoreToCount undoes the concat even if drawing adds further saves, so the view matrix
		// does not leak into later drawing.
		int saveCount = canvas.save();      // save 레벨을 기억해 놓는다.
		canvas.concat(this.matrix);
		canvas.drawBitmap(this.baseBitmap, 0, 0, null);
		canvas.restoreToCount(saveCount);
	}
	
	@Override
	protected void onDraw(final Canvas canvas)
	{
		super.onDraw(canvas);
		
		if (this.baseBitmap == null)
			return;
		// A pending snapshot or a running animation asks for another frame, which keeps the
		// animation stepping until both are done.
		boolean redraw = false;
		
		synchronized (this.matrix)
        {
            if (this.drawer != null)
            {
                if (this.drawer.hasSnapshot())
                {
                    // A snapshot takes priority; animating towards it starts on this frame, and
                    // the next frames continue it.
                    this.drawer.animateToSnapshot();
                    redraw = true;
                }
                else if (this.drawer.isAnimating())
                {
                    // After stepping the animation the drawer is reset before drawing.
                    this.drawer.updateAnimation();
                    this.drawer.reset();
                    redraw = true;
                }
                this.drawer.draw(canvas);
            }
            else
            {
                this.drawBase(canvas);
            }
        }
		
		if (redraw)
            this.invalidate();
	}
	
	public boolean hasBitmap()
	{
		return this.baseBitmap != null && !this.baseBitmap.isRecycled();
	}
	
	// ==== processing ====
	public void applySkinBase(final String _smooth, final String _normal)
	{
		if (this.baseBitmap == null || this.baseBitmap.isRecycled())
			return;
		
		AppConfig.initProcessing();
		AppConfig.processing.makeSkinBase(_smooth, _normal);
	}

	/**
	 * Works only in MODE_3, whose VignetteSurface supplies the bitmaps. The intensity is reset and
	 * the blur radius set from type before the progress bar is told the new offset; the native
	 * filter then writes the effect, and FilterDispatch applies its own filter using the face rect
	 * and source mesh, so a parsed face mesh has to exist when this is called.
	 */
	public void applyFilter(final int type, final int proc_no, int particle)
	{
		if (this.baseBitmap == null || this.baseBitmap.isRecycled())
			return;
		if (this.drawer == null || !(this.drawer instanceof VignetteSurface))
			return;
		
		final VignetteSurface helper = (VignetteSurface)this.drawer;
		if (helper.effectBitmap == null || helper.copyBitmap == null)
			return;
		
		AppConfig.initProcessing();
		helper.resetIntensity();
		helper.setBlurRadius(type);
		this.viewCallback.setProgress(true, helper.getOffset(true));

		// Both writes into the drawer's bitmaps happen under the lock so onDraw never shows a
		// half-filtered frame.
		synchronized (this.matrix)
        {
			AppConfig.processing.filter(helper.effectBitmap,
					helper.copyBitmap, type, proc_no, particle);
			
			FilterDispatch.applyFilter(type,
					helper.effectBitmap, helper.copyBitmap,
					this.faceInfoBundle.faceRect, this.faceInfoBundle.meshes.source);
        }
	}

	/**
	 * Enhance path for MODE_4: resets the opacity, sets the effect level from type, updates
	 * progress, then lets native code blend originalCopy into blendedBitmap under the lock and
	 * redraws.
	 */
	private void applyEnhance(final int type, final int proc_no, int particle)
	{
		if (this.baseBitmap == null || this.baseBitmap.isRecycled())
			return;
		if (this.drawer == null || !(this.drawer instanceof AlphaSurface))
			return;
			
		final AlphaSurface helper = (AlphaSurface)this.drawer;
		if (helper.originalCopy == null || helper.blendedBitmap == null)
			return;
		
		AppConfig.initProcessing();
		helper.resetOpacity();
		helper.setEffectLevel(type);
        // viewCallback is used here without a null check, so it must be set before enhance buttons
        // are used.
        this.viewCallback.setProgress(true, helper.getOffset(true));
        
        synchronized (this.matrix)
        {
			AppConfig.processing.enhanceEffect(helper.originalCopy,
				helper.blendedBitmap, type, proc_no, particle);
		}
		
		this.invalidate();
	}

	/**
	 * Type 1 refills the FigureSurface bitmaps under the lock and then blurs the back bitmap into
	 * the mask with fixed native settings; type 2 saves to image_path; other types do nothing.
	 */
	public void applyEffect(final int type, String image_path)
	{
		if (this.baseBitmap == null || this.baseBitmap.isRecycled())
			return;
		if (this.drawer == null || !(this.drawer instanceof FigureSurface))
			return;
		
		final FigureSurface helper = (FigureSurface)this.drawer;
		AppConfig.initProcessing();
		
		if (type == 1)
		{
			synchronized (this.matrix)
	        {
				// init bitmap
				helper.initBitmaps();
			}
			AppConfig.processing.enhanceEffect(helper.backBitmap, helper.maskBitmap, HamProcessing.EFFECT_BLUR, 27, 0);
		}
		else if (type == 2)
		{
			this.saveImage(image_path);
		}
	}

	public void applySkinTune(final String _smooth, final int mode, final String save_path)
	{
		if (this.baseBitmap == null || this.baseBitmap.isRecycled())
			return;
		if (this.drawer == null || !(this.drawer instanceof BeautySurface))
			return;
		
		final BeautySurface helper = (BeautySurface)this.drawer;
		if (helper.overlayBitmap == null)
			return;
		AppConfig.initProcessing();
		
		// Modes 6 and 7 update the drawer first and then use the direct native call with
		// save_path; every other mode runs the native skin tune with the smoothing string instead.
		switch (mode)
		{
    		case 6:
    		case 7:
    			helper.applySkinTune(mode);
    			AppConfig.processing.skinTuneDirect(helper.overlayBitmap, mode, save_path);
    			break;
    		default:
	  			AppConfig.processing.skinTune(helper.overlayBitmap, _smooth, mode);
			break;
		}
	}
	
	/**
	 * Loads a face or preset numbered mode into a BeautySurface or CosmeticSurface under the lock;
	 * any other drawer, or a missing overlay or edited bitmap, returns without a redraw.
	 */
	public void applyTune(final int mode, final String savePath, Context context)
	{
		if (this.drawer instanceof BeautySurface)
		{
			final BeautySurface helper = (BeautySurface)this.drawer;

			if (helper.overlayBitmap == null)
				return;
			
			synchronized (this.matrix)
			{
				helper.loadFace(mode, savePath, context);
			}
		}
		else if (this.drawer instanceof CosmeticSurface)
		{
			final CosmeticSurface helper = (CosmeticSurface)this.drawer;

			if (helper.editedBitmap == null)
				return;
			
			synchronized (this.matrix)
			{
				helper.loadPreset(mode, savePath, context);
			}
		}
		else return;

		this.invalidate();
	}

	/**
	 * Finds landmark points and rebuilds faceInfoBundle from them; it returns 1 whenever a bitmap
	 * is present, even when no face is found and points stays null.
	 */
	public int parseLandmarks(Context context)
	{
		if (this.baseBitmap == null || this.baseBitmap.isRecycled())
			return 0;
		
		final long start = System.currentTimeMillis();
		int[] points = null;
		
		// === detect #1
        Rect result = this.detectFaces(context);

        // === detect #2
        float ratio = 1.0f;
		Log.d(TAG, "========>0 : " + ratio);

		// Detector results are -1 for no face and -2 for a detector that is not operational; only
		// -2 falls back to running landmarks on the whole image, so for -1 the mesh is built from
		// null points.
		if (result.left < 0 || result.top < 0 || result.width() <= 0 || result.height() <= 0) {
			// detector not available: use a copy scaled to 600 px on the longer side
			if (result.left == -2) {
				final float limit = 600.0f;
		        // Example: for a 3000x4000 bitmap the ratio is 600 / 4000 = 0.15, giving a 450x600
		        // copy; the ratio is passed to FaceMesh so the points can be mapped back to the
		        // full size.
		        ratio = (limit / Math.max(this.baseBitmap.getWidth(), this.baseBitmap.getHeight()));
		
		        final int width = (int) (this.baseBitmap.getWidth() * ratio);
		        final int height = (int) (this.baseBitmap.getHeight() * ratio);
		        
		        Bitmap bmp = null;
		        // Both sides have to change to take the scaled path; otherwise a full-size RGB_565
		        // copy is used, so the native call never gets the shown bitmap itself.
		        if (width != this.baseBitmap.getWidth() && height != this.baseBitmap.getHeight()) {
		            bmp = Bitmap.createScaledBitmap(this.baseBitmap, width, height, true);
		        } else {
		            bmp = this.baseBitmap.copy(Bitmap.Config.RGB_565, true);
		        }
		
		        if (bmp != null) {                             
		            Log.d(TAG, "=========processFaceParse org size [" + this.baseBitmap.getWidth() + "," + this.baseBitmap.getHeight() + ", bmp size : " + bmp.getWidth() + ", " + bmp.getHeight());
		            AppConfig.initProcessing();
		            points = AppConfig.processing.getLandmarks(bmp, HamProcessing.getDataFileInLocalDir(
		            		context).getAbsolutePath());
		            this.recycleBitmap(bmp);
		        }
		        Log.d(TAG, "=======>2 ratio : " + ratio);
			}
			
		} else {
			// Crops the detector box out of the bitmap by drawing it shifted by (-left, -top) onto
			// a box-sized bitmap.
			Bitmap slice = Bitmap.createBitmap(result.width(), result.height(), Bitmap.Config.RGB_565);
			float ratio2 = 1f;
			if (slice != null) {
				final Canvas c = new Canvas(slice);
				c.translate(-result.left, -result.top);
				c.drawBitmap(this.baseBitmap, 0, 0, null);
				
				final float limit = 450.0f;
				// Example: a 900x1000 crop gives ratio2 = 0.45 and a 405x450 copy; if scaling
				// fails, ratio2 goes back to 1 to match the unscaled crop.
				ratio2 = limit / Math.max(slice.getWidth(), slice.getHeight());
				int width = (int) (slice.getWidth() * ratio2);
				int height = (int) (slice.getHeight() * ratio2);
				
				if (width != slice.getWidth() && height != slice.getHeight()) {
					Bitmap bmp = Bitmap.createScaledBitmap(slice, width, height, false);
					if (bmp != null) {
						this.recycleBitmap(slice);
						slice = bmp;
					} else
						ratio2 = 1.0f;
				}
				
				AppConfig.initProcessing();
				points = AppConfig.processing.getLandmarks(slice, HamProcessing.getDataFileInLocalDir(
						context).getAbsolutePath());
				this.recycleBitmap(slice);
				
				// recover to original ratio
				if (points != null && points.length > 0 && points[0] >= 0) {
					ratio2 = 1.0f / ratio2;
					for (int i = 0; i < points.length / 2; i++) {
						points[i * 2] = (int) (points[i * 2] * ratio2 + result.left);
						points[i * 2 + 1] = (int) (points[i * 2 + 1] * ratio2 + result.top);
					}
				}
			}
			Log.d(TAG, "=======>1 ratio : " + ratio);
		}
		
		// The mesh is swapped under the lock because onDraw and the drawers read it while drawing.
		synchronized (this.matrix)
		{
			Log.d(TAG, "=======sync width : " + this.baseBitmap.getWidth() + ", " + this.baseBitmap.getHeight() + ", ratio : " + ratio);
			// === create face meshes
			this.faceInfoBundle = null;
			// In the crop path ratio stays 1, as the points were already mapped to full-size
			// coordinates.
			this.faceInfoBundle = new FaceMesh(points,
					this.baseBitmap.getWidth(), this.baseBitmap.getHeight(), ratio);
		}
		
		Log.d(TAG, "parseTime -------------------> " + (System.currentTimeMillis()-start));

		return 1;
	}
	
	/**
	 * Detects faces with the Google Mobile Vision face detector and returns an
	 * enlarged box around the face closest to the image centre.
	 * @param context
	 * @return the face box; (-1,-1,-1,-1) if no face, (-2,-2,-2,-2) if the detector is not operational
	 */
	private Rect detectFaces(final Context context)
	{
		Log.d(TAG, "   __processGoogleDetect ========= 1");
		Rect result = new Rect(-1, -1, -1, -1); // result for "No face or Not support"
		
		// === Detect Faces
		final float limit = 660.0f;
		
		// The image is scaled so its longer side is at most 660 and is never enlarged. Example:
		// 3000x4000 gives ratio 0.165 and a 495x660 detection copy.
		float ratio = 1.0f;
		final int maxWidth = this.baseBitmap.getWidth();
		final int maxHeight = this.baseBitmap.getHeight();
		
		final int max_ab = Math.max(maxWidth, maxHeight);
		if (max_ab != 0) {
			ratio = limit / max_ab;
			if (ratio > 1.0f)
				ratio= 1.0f;
		}
		
		final int useWidth = (int) (maxWidth * ratio);
		final int useHeight = (int) (maxHeight * ratio);
		
		Bitmap bmp = null;
		
		if (useWidth != maxWidth && useHeight != maxHeight) {
			bmp = Bitmap.createScaledBitmap(this.baseBitmap, useWidth, useHeight, true);
		} else {
			bmp = this.baseBitmap.copy(Bitmap.Config.RGB_565, true);
		}
		
		if (bmp != null) {
			final FaceDetector detector
					= new FaceDetector.Builder(context)
					.setTrackingEnabled(false)
					.build();

			// build frame and detect face
			final Frame frame = new Frame.Builder()
					.setBitmap(bmp).build();
			final SparseArray<Face> faces;

			// The copy is recycled right after detection, since all later work reads only the Face
			// results.
			faces = detector.detect(frame);
			this.recycleBitmap(bmp);

			// This check comes after detection; when it fails, the result is -2 regardless of what
			// the faces array holds, and the method releases the detector and returns early.
			if (!detector.isOperational()) {
				result.set(-2, -2, -2, -2);
				detector.release();
				return result;
			}

			if (faces.size() > 0) {
				final PointF center = new PointF(useWidth / 2.0f,
						useHeight / 2.0f);
				final PointF point = new PointF();

				// The area acts as a starting distance that a face centre inside the image will be
				// below, and index 0 remains the choice if none is closer.
				double dist = useWidth * useHeight;
				int nearest = 0;
				
				// pick the face closest to the image centre
				for (int i = 0; i < faces.size(); i++) {
					final Face face = faces.valueAt(i);
					final float x = face.getPosition().x
							+ face.getWidth() / 2.0f;
					final float y = face.getPosition().y
							+ face.getHeight() / 2.0f;

					point.set(x, y);

					double value = Math.sqrt(
							Math.pow(center.x - x, 2)
							+ Math.pow(center.y - y, 2));
					if (dist > value) {
						dist = value;
						nearest = i;
					}
				}

				final Face face = faces.valueAt(nearest);

				// Example: a 100x120 face at (200, 250) with ratio 0.165 has centre (250, 310),
				// which scales to about (1515, 1879); the 2.1 and 2.2 factors give a 1273x1600
				// box, so the result is about (878, 1078) to (2151, 2678) before clamping.
				final float scale = 1.0f / ratio;

				point.set(face.getPosition().x + face.getWidth() / 2.0f,
						face.getPosition().y + face.getHeight() / 2.0f);

				// matrix 에 사용할 face size
				final float u_width = face.getWidth() * 2.1f * scale;
				final float u_height = face.getHeight() * 2.2f * scale;

				point.x *= scale;
				point.y *= scale;
				result.set((int) (point.x - u_width / 2.0f),
						(int) (point.y - u_height / 2.0f),
						(int) (point.x + u_width / 2.0f),
						(int) (point.y + u_height / 2.0f));

				// Clamping keeps the box inside the bitmap, so createBitmap and the crop in
				// parseLandmarks get a non-negative origin.
				if (result.left < 0)
					result.left = 0;
				if (result.top < 0)
					result.top = 0;
				if (result.right >= this.baseBitmap.getWidth())
					result.right = this.baseBitmap.getWidth() - 1;
				if (result.bottom >= this.baseBitmap.getHeight())
					result.bottom = this.baseBitmap.getHeight() - 1;
			}

			detector.release();

		}
		return result;
	}
	
	/**
	 * Only asks the mesh to build its vertices; it returns 1 whether or not a mesh exists.
	 */
	public int releaseFaceInfo()
	{
		if (faceInfoBundle != null) {
			faceInfoBundle.buildVertices();
		}
		
		return 1;
	}

	public boolean hasFaceInfo()
	{
		return (faceInfoBundle == null) ? false : faceInfoBundle.detected;
	}
	
	/**
	 * Does nothing when the mode is unchanged. Otherwise it records the mode, snapshots the target
	 * mesh for commitHistory, releases the old drawer and builds the one for the new mode over the
	 * shared matrix, bitmap and mesh. MODE_6, MODE_7 and MODE_8 return without invalidating, and
	 * an unknown value keeps the old drawer while still changing currentMode.
	 */
	public void setCurrentMode(final int mode)
    {
        if (this.currentMode == mode)
            return;
        
        this.currentMode = mode;
        if (this.faceInfoBundle != null && this.faceInfoBundle.detected)
        {
            // The snapshot is taken for every mode change, including to modes that do not edit the
            // mesh.
            this.historySnapshot = new FaceShape(this.faceInfoBundle.meshes.target);
        }
        
        switch (mode)
        {
            default :
                break;
            case ResultSurfaceView.MODE_0 : {
            	 	// The old drawer is released before the new one is created, so two drawers are
            	 	// never live on the same matrix.
            	 	this.releaseDrawer();
                this.drawer = new PlainSurface(this, this.matrix,
                		this.baseBitmap, this.faceInfoBundle);
                this.drawer.setDragCallback(this.viewCallback);
                this.stopDrawer();
            }
                break;
            case ResultSurfaceView.MODE_1 : {
                this.releaseDrawer();
                this.drawer = new BeautySurface(this, this.matrix,
                		this.baseBitmap, this.faceInfoBundle);
                this.drawer.setDragCallback(this.viewCallback);
            }
                break;
            case ResultSurfaceView.MODE_2 : {
                this.releaseDrawer();
                this.drawer = new CosmeticSurface(this, this.matrix,
                		this.baseBitmap, this.faceInfoBundle);
                this.drawer.setDragCallback(this.viewCallback);
                this.stopDrawer();
            }
                break;
            case ResultSurfaceView.MODE_3 : {
                this.releaseDrawer();
                this.drawer = new VignetteSurface(this, this.matrix,
                		this.baseBitmap, this.faceInfoBundle);
                // This mode calls viewCallback without a null check, so the callback must be set
                // before selecting it.
                this.viewCallback.setProgress(true, this.drawer.getOffset(true));
                ((VignetteSurface)this.drawer).vignetteEnabled = this.vignette;
            }
                break;
            case ResultSurfaceView.MODE_4 : {
                this.releaseDrawer();
                this.drawer = new AlphaSurface(this, this.matrix,
                		this.baseBitmap, this.faceInfoBundle);
                this.drawer.setDragCallback(this.viewCallback);
                this.stopDrawer();
            }
                break;
            case ResultSurfaceView.MODE_5 : {
                this.releaseDrawer();
                this.drawer = new WarpSurface(this, this.matrix,
                		this.baseBitmap, this.faceInfoBundle);
                this.drawer.setDragCallback(this.viewCallback);
                this.stopDrawer();
                // WarpSurface pushes its start offset to the progress bar, again without a null
                // check on viewCallback.
                this.viewCallback.setProgress(true, this.drawer.getOffset(true));
            }
                break;
            case ResultSurfaceView.MODE_6 : {
                this.releaseDrawer();
                this.drawer = new FigureSurface(this, this.matrix,
                		this.baseBitmap, this.faceInfoBundle);
                this.drawer.setDragCallback(this.viewCallback);
            }
                return;
            case ResultSurfaceView.MODE_7 : {
                this.releaseDrawer();
                this.drawer = new BlemishSurface(this, this.matrix,
                		this.baseBitmap, this.faceInfoBundle);
                this.drawer.setDragCallback(this.viewCallback);
                this.stopDrawer();
            }
                return;
            case ResultSurfaceView.MODE_8 : {
                this.releaseDrawer();
                this.drawer = new AdjustSurface(this, this.matrix,
                		this.baseBitmap, this.faceInfoBundle);
                this.drawer.setDragCallback(this.viewCallback);
                this.stopDrawer();
            }
                return;
            case ResultSurfaceView.MODE_9 :
            		this.releaseDrawer();
            		this.drawer = new SignSurface(this, this.matrix,
            				this.baseBitmap, this.faceInfoBundle,
            				AppConfig.isSwitchSetMark(this.getContext()));
            		this.drawer.setDragCallback(this.viewCallback);
            		this.stopDrawer();
            		
            		break;
        }
        this.invalidate();
    }
	
	public void reapplyMode()
	{
		// The mode is cleared before being reset so setCurrentMode does not skip the request as
		// unchanged.
		final int reapply = this.currentMode;
		this.currentMode = MODE_NONE;
		this.setCurrentMode(reapply);
	}
	
	/**
	 * Resets the drawer under the lock so onDraw does not draw a drawer that is midway through a
	 * reset.
	 */
	private void stopDrawer()
    {
        if (this.drawer != null)
        {
            synchronized (this.matrix)
            {
                this.drawer.reset();
            }
        }
    }
    
    public void stopAndInvalidate()
    {
    	this.stopDrawer();
    	this.invalidate();
    }
    
    /**
     * The old drawer is told to initialize before its reference is dropped.
     */
    private void releaseDrawer()
    {
        if (this.drawer != null)
        {
            this.drawer.initialize();
            this.drawer = null;
        }
    }
	
	// ==== ui notify ====
	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
	    // Touches are always consumed; only a drawer that reports a change causes a redraw.
	    if (this.drawer != null && this.drawer.handleTouch(event))
		   this.invalidate();
		return true;
	}

    
    public TransformController getDrawer()
    {
    	return this.drawer;
    }
    
    /**
     * Puts the mesh target back to the shape saved at the last mode change.
     */
    public void commitHistory()
    {
    	if (this.historySnapshot != null && this.faceInfoBundle != null)
    	{
    		// The snapshot is consumed once; a second call does nothing until setCurrentMode takes a
    		// new one.
    		this.faceInfoBundle.meshes.target.copyFrom(
    				this.historySnapshot);
    		this.historySnapshot = null;
    	}
    }
    
    // === face drawing ===
 	public void moveDrawer(float x, float y)
 	{
 		// Panning and undo apply only to CosmeticSurface; other drawers ignore them.
 		if (this.drawer == null || !(this.drawer instanceof CosmeticSurface))
 			return;
 		
 		((CosmeticSurface)this.drawer).panBy(x, y);
 		this.invalidate();
 	}
 	
 	public void undoDrawer()
 	{
 		if (this.drawer == null || !(this.drawer instanceof CosmeticSurface))
 			return;
 		
 		((CosmeticSurface)this.drawer).flushHelper();
 	}
    
    @Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
	{
	    super.onSizeChanged(w, h, oldw, oldh);
	    
	    // Refits only on a real size change to a non-zero size. MODE_1, MODE_2, MODE_5 and MODE_8
	    // zoom back onto the face; the other listed modes fit the whole image, and any other value
	    // leaves the matrix alone.
	    if (oldw != w || oldh != h)
        {
	    	if (w == 0 || h == 0)
	    		return;
	    	
            switch (this.currentMode)
            {
        	    case MODE_NONE :
        	    case MODE_0 :
                case MODE_6 :
                    this.fitBitmapToView();
                    break;
                case MODE_7 :
                case MODE_9 :
                    this.fitBitmapToView();
                    break;
                case MODE_3 :
                case MODE_4 :
                    this.fitBitmapToView();
                    break;
                case MODE_1 :
                case MODE_8 :
                case MODE_2 :
                case MODE_5 :
                    this.recomputeMatrix();
                    break;
            }
        }
	}
    
    /**
     * The drawer is released under the lock first. The base bitmap is saved only when a drawer
     * exists and the path is longer than five characters; otherwise nothing is written.
     */
    public void saveImage(final String savePath)
	{
        if (this.drawer == null)
        	return;

        synchronized (this.matrix) {
			this.drawer.release();
        }
		
		if (savePath != null && savePath.length() > 5) {
			AppConfig.initProcessing();
			AppConfig.processing.saveImage(this.baseBitmap, savePath);
		}
	}
    
    public void setStrength(final int strength)
    {
    	// The drawer is only told about the change when the strength differs from its current
    	// horizontal offset, which avoids redraws while a slider sends unchanged values.
    	if (this.drawer != null && this.drawer.getOffset(true) != strength)
        {
    		this.drawer.onModeChanged(true, strength);
        	this.invalidate();
        }
    }
    
    public int getProgressX()
    {
        return (this.drawer == null) ? 0 : this.drawer.getOffset(true);
    }
    
    public int getProgressY()
    {
        return (this.drawer != null) ? this.drawer.getOffset(false) : 0;
    }
    
    public void toggleDrawerMode()
    {
        if (this.drawer == null)
        	return;
        
        // Switches a BeautySurface between its own face shape and preset 1; other drawers do
        // nothing but are still redrawn.
        if (this.drawer instanceof BeautySurface)
        {
			final BeautySurface drawer = (BeautySurface) this.drawer;
			if (drawer.hasFace()) {
				// an index with no preset takes the face back to its own shape
				drawer.loadFace(MODE_NONE, "", null);
			} else
				drawer.loadFace(1, "",
						null);
        }
        this.invalidate();
    }
    
    // === enhance methods ===
    public void applyEnhanceButton(final int id)
    {
    	if (this.drawer == null || !(this.drawer instanceof AlphaSurface))
    		return;
    	
    	switch (id)
    	{
    		case R.id.process_linbtn_enhance_warm:
    			// == color effect
				applyEnhance(HamProcessing.ENHANCE_WARM, 0, 0);
    			break;
            case R.id.process_linbtn_enhance_cool:
            	// == color effect
				applyEnhance(HamProcessing.ENHANCE_COOL, 0, 0);
            	break;
            case R.id.process_linbtn_enhance_clahe:
            	// == contrast
				applyEnhance(HamProcessing.ENHANCE_CONTRAST, 0, 0);
                break;
            case R.id.process_linbtn_enhance_darken:
				applyEnhance(HamProcessing.ENHANCE_DARKEN, 0, 0);
				break;
    	}		
    }
    
    public void setCheekColor(final int color)
    {
    	if (this.drawer == null || !(this.drawer instanceof WarpSurface))
    		return;
    	
    	// Resets the strength, applies the tint, reports the new offset when a callback is set,
    	// then resets and redraws the drawer.
    	final WarpSurface helper = (WarpSurface) this.drawer;
    	
    	helper.resetStrength();
    	helper.setTint(color);
    	
    	if (this.viewCallback != null)
    		this.viewCallback.setProgress(true, helper.getOffset(true));
    	
    	this.stopAndInvalidate();
    }
    
    public void setLipsColor(final int color)
    {
    	if (this.drawer == null || !(this.drawer instanceof AdjustSurface))
    		return;
    	
    	final AdjustSurface helper = (AdjustSurface) this.drawer;
    	
    	helper.resetAlpha();
    	helper.setTint(color);
    	
    	if (this.viewCallback != null)
    		this.viewCallback.setProgress(true, helper.getOffset(true));
    	
    	this.stopAndInvalidate();
    }
    
    // === figure ===
    public void setFigureResource(int resId)
    {
    	if (this.drawer == null || !(this.drawer instanceof FigureSurface))
    		return;
    	
    	final FigureSurface helper = (FigureSurface) this.drawer;
    	helper.setFigureResource(resId);
    	helper.refresh();
    }
    
    public void refreshFigure()
    {
    	if (this.drawer == null || !(this.drawer instanceof FigureSurface))
    		return;
    	
    	final FigureSurface helper = (FigureSurface) this.drawer;
    	helper.refresh();
    }
    
    /**
     * Builds a square preview of side AppConfig.sizeOffset by covering it with the bitmap.
     * Example: 3000x4000 into 200 uses max(0.0667, 0.05) = 0.0667, so the image is scaled to about
     * 200x267 and the top and bottom are cropped evenly before the native preview runs.
     */
    public void makeFilterPreview(final String preset, final int[] arrParam)
    {
    	if (this.baseBitmap == null || this.baseBitmap.isRecycled())
    		return;
    	
    	final int size = AppConfig.sizeOffset;
    	
    	// init tempo components
    	final Bitmap input =
    			Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    	
    	// === compute size ratio
    	final Matrix m = new Matrix();
    	m.postTranslate(input.getWidth()/2 - this.baseBitmap.getWidth()/2,
                input.getHeight()/2 - this.baseBitmap.getHeight()/2);
    	
		final float ratio = Math.max((float)input.getWidth()/this.baseBitmap.getWidth(),
        		(float)input.getHeight()/this.baseBitmap.getHeight());
    	m.postScale(ratio, ratio, input.getWidth()/2, input.getHeight()/2);
    	
    	// === fill bitmap
    	final Canvas canvas = new Canvas(input);
    	canvas.save();
    	canvas.concat(m);
    	canvas.drawBitmap(this.baseBitmap, 0, 0, null);
    	canvas.restore();
    	
    	AppConfig.initProcessing();
		AppConfig.processing.makeFilterPreview(input, preset, arrParam);
    }
    
    public void toggleVignette()
    {
    	if (this.drawer != null)
    	{
    		// The flag flips only while some drawer exists; it reaches the drawer at once only in
    		// MODE_3 and otherwise is used when MODE_3 is next built.
    		this.vignette = !this.vignette;
    		
    		if (this.drawer instanceof VignetteSurface)
    			((VignetteSurface)drawer).vignetteEnabled = this.vignette;
    	}
    }
    
    public boolean getVignette()
    {
    	return this.vignette;
    }
    
	/**
	 * Unlike saveImage, this saves the base bitmap without releasing the drawer or checking the
	 * path.
	 */
	public void saveImageToFile(final String path)
	{
		AppConfig.initProcessing();
		synchronized (this.matrix)
		{
			AppConfig.processing.saveImage(this.baseBitmap, path);
		}
	}
  
    public FaceMesh getFaceInfoBundle() {
		return faceInfoBundle;
	}

	/**
	 * Reloads face data from the string while keeping the user's edits: the target points are read
	 * out before setFaceData and written back afterwards. Nothing happens without an existing
	 * source mesh.
	 */
	public void restoreFaceInfo(int width,int height,String str,String path)
    {
    	if (this.faceInfoBundle != null && this.faceInfoBundle.meshes != null
    			&& this.faceInfoBundle.meshes.source != null)
		{
    		final MeshPair pair = this.faceInfoBundle.meshes;
			final List<PointF> backup = pair.source.getPoints(pair.target);
			
			this.faceInfoBundle.setFaceData(width,height,str);

			this.faceInfoBundle.meshes.target.setPoints(backup);
		}
    }
	
	/**
	 * Rebuilds the mesh from stored face data under the lock, replacing any earlier parse.
	 */
	public void setFaceInfo(int width,int height,String str,String path)
    {
		synchronized (this.matrix)
		{
			this.faceInfoBundle = null;
			this.faceInfoBundle = new FaceMesh(width,height,str);
		}
    }
    
    public boolean isShareReady()
    {
    	if (this.drawer == null || !(this.drawer instanceof BlemishSurface))
    		return false;
    	else
    		return ((BlemishSurface)this.drawer).hasPatch();
    }
    
    public void applyShare()
    {
    	if (this.drawer == null || !(this.drawer instanceof BlemishSurface))
    		return;
    	
    	((BlemishSurface)this.drawer).discardPatch();
		this.stopAndInvalidate();
    }
    
    /**
     * With on true the drawer gets onPressedChanged(true), otherwise onEnabledChanged(true);
     * nothing happens without a drawer.
     */
    public void setAB(final boolean on)
    {
    	if (this.drawer != null)
    	{
    		if (on)
    			this.drawer.onPressedChanged(true);
    		else
    			this.drawer.onEnabledChanged(true);
    	}
    }

    public void processAB(boolean on)
    {
    	if (this.drawer != null)
    	{
    		// Locks or unlocks the drawer, then resets and redraws it.
    		this.drawer.setLocked(on);
    		this.stopAndInvalidate();
    		Logger.debug("----------procesAB : " + on);
    	}
    }
    
    // === cosmetic methods ===
    public void setFaceStrength(int strength)
    {
    	if (this.drawer == null || !(this.drawer instanceof CosmeticSurface))
    		return;
    	
		((CosmeticSurface)this.drawer).setCurrentCosmetic(strength);
    	// Changing the cosmetic also recomputes the face zoom.
    	this.recomputeMatrix();
    }
    
    public void resetFaceDrawer()
    {
    	if (this.drawer == null || !(this.drawer instanceof CosmeticSurface))
    		return;
    	
    	((CosmeticSurface) this.drawer).clearSelection();
    	this.invalidate();
    }
    
    /**
     * Writes the SignSurface result as JPEG and returns true; it returns false for any other
     * drawer or when there is no result bitmap yet.
     */
    public boolean saveShareImageJPG(final String _path)
    {
		final boolean b_processed;
		
		if (this.drawer instanceof SignSurface)
		{
			final SignSurface sign = (SignSurface) this.drawer;
			if (sign != null && sign.resultBitmap != null)
			{
				AppConfig.initProcessing();
				AppConfig.processing.saveImageJPG(sign.resultBitmap, _path);
				b_processed = true;
			}
			else b_processed = false;
		}
		else
		{
			b_processed = false;
		}
		
		return b_processed;
    }
    
    /**
     * Throws away mesh edits by copying the source mesh over the target, then rebuilds the current
     * drawer the same way reapplyMode does, so it sees the reset mesh.
     */
    public void reapplyFaceInfo()
	{
		if (this.faceInfoBundle != null && this.faceInfoBundle.detected)
		{
			this.faceInfoBundle.meshes.target
					.copyFrom(this.faceInfoBundle.meshes.source);
			final int reapply = this.currentMode;
			this.currentMode = MODE_NONE;
			this.setCurrentMode(reapply);
		}
	}

	public SignSurface getShareDrawer()
	{
		return (this.drawer != null && this.drawer instanceof SignSurface)
			? (SignSurface) this.drawer : null;
	}

    /**
     * Null and already recycled bitmaps are skipped, so it can be called on any leftover copy.
     */
    protected void recycleBitmap(final Bitmap input)
    {
    	if (input != null && !input.isRecycled())
    		input.recycle();
    }

}
