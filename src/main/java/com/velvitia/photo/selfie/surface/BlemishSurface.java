/*
 * Lets the user clone-retouch blemishes on a face image. A drag that starts away from the ring
 * paints with a circular brush. On release, the square around the ring's centre (mSourcePoint),
 * the square under the finger (mTouchPoint) and a circular mask go to the blend routine, and the
 * result becomes a pending patch. A drag that starts on the ring moves mSourcePoint instead.
 * Commits bake the patch into mWarpedBitmap, and reset rebuilds mRetouchBitmap, the image that
 * draw and the loupe show, from those plus the face-mesh deformation. All points are image
 * coordinates, mapped through the shared view matrix.
 */
package com.velvitia.photo.selfie.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.velvitia.base.util.DisplayUtils;
import com.velvitia.photo.selfie.face.FaceMesh;
import com.velvitia.photo.selfie.util.AppConfig;

public class BlemishSurface extends TransformController
{
	final static String TAG = BlemishSurface.class.getSimpleName();
	final static int MODE_SOURCE = 1;
	final static int MODE_TARGET = 2;
	/**
	 * Full brush radius in image pixels, reached only when brushRadius clamps its factor to 1.
	 */
	final static float BRUSH_RADIUS = 22f;

	static final int STATE_NONE=0;	
	/**
	 * STATE_DRAG_SOURCE means the finger is brushing a new target area; STATE_DRAG_TARGET means
	 * the finger is dragging the ring centred on mSourcePoint.
	 */
	static final int STATE_DRAG_SOURCE=1;
	static final int STATE_DRAG_TARGET=2;
	
	public BlemishSurface(View view, Matrix matrix, Bitmap bitmap, FaceMesh data)
	{
		super(view, matrix, bitmap, data);
	
		mOverlayPaint = new Paint();
		mOverlayPaint.setAntiAlias(true);

		// Create working and retouch images. 
		mWarpedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		// Starts empty; nothing appears on screen until reset has filled it.
		mRetouchBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		
		final Canvas warpedBitmapCanvas = new Canvas(mWarpedBitmap);
		warpedBitmapCanvas.drawBitmap(bitmap, 0, 0, null);

		// create bitmap using visible ROI of face 

		if (data != null && data.detected)
		{
			mMaskBitmap = Bitmap.createBitmap(data.faceRect.width(), data.faceRect.height(), Bitmap.Config.ARGB_8888);
			// The negative offsets copy just the faceRect region, so the crop's origin is
			// faceRect's top-left, the space the mesh points use.
			new Canvas(mMaskBitmap).drawBitmap(bitmap, -data.faceRect.left, -data.faceRect.top, null);

			// initialize paint used to draw deformation.
			createTexturePaint(mMaskBitmap);

			// Calculate source point 

			PointF pf = data.meshes.target.getPoint(75);

			// Set source point in image coordinates.
			mSourcePoint.set(
					data.faceRect.left + pf.x,
					data.faceRect.top + pf.y);
		}

		// With an offset of 50, brushRadius gives 22 * (0.5 * 0.5 + 0.5) = 16.5 pixels.
		horizontalOffset = 50;
		
		PointF ptUser = new PointF(mWarpedBitmap.getWidth() / 2.0f, mWarpedBitmap.getHeight() / 2.0f);
		mTouchPoint.set(ptUser);
	}

	private void updateLoupeBitmap()
	{ 
		if (view == null || view.getWidth() == 0 || view.getHeight() == 0)
		{
			return;
		}

		if (mLoupeBitmap != null) 
		{
			if (!mLoupeBitmap.isRecycled())
				mLoupeBitmap.recycle();
			mLoupeBitmap = null;
		}					

		// The loupe is 37% of the view width with a 4:3 aspect; a 1080 px wide view gives 399 x
		// 299.
		int nWidth = (int)(view.getWidth() * 0.37f);
		int nHeight = (int)(nWidth * 0.75f);

		mLoupeBitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
	}

	@Override
	public void draw(Canvas canvas)
	{
		if (bitmap == null || mWarpedBitmap == null)
			return;

		final int saveCount = canvas.save();

		// draw base texture
		canvas.concat(matrix);

		canvas.drawBitmap(mRetouchBitmap, 0 ,0, null);
		
		// draw source ring, following the finger while it is dragged
		if (touchState == STATE_DRAG_TARGET)
		{
			// While the ring is dragged it follows mTouchPoint; mSourcePoint takes the new value
			// only on ACTION_UP.
			drawRing(canvas, mTouchPoint.x, mTouchPoint.y, getPaint(MODE_TARGET));
		}
		else
		{
			drawRing(canvas, mSourcePoint.x, mSourcePoint.y, getPaint(MODE_TARGET));		
		}

		// draw brush cursor
		if (touchState == STATE_DRAG_SOURCE || mShowDashRing)
		{
			drawBrushCursor(canvas, mTouchPoint.x, mTouchPoint.y);
		}
		else
		{
			if (mShowDashRing)
			{
				drawBrushCursor(canvas, mWarpedBitmap.getWidth() / 2, mWarpedBitmap.getHeight() / 2);
			}
		}

		// During the post-release animation a second ring travels from the touch point back to
		// mSourcePoint.
		if (isAnimating())
			drawPatchPreview(canvas);
        
		canvas.restoreToCount(saveCount);
		
		// draw loupe
		if ((touchState == STATE_DRAG_TARGET || touchState == STATE_DRAG_SOURCE) && mLoupeBitmap != null)
		{
			// downPoint is in view coordinates. When the touch began inside the top-left loupe
			// area plus a 10 px margin, the loupe moves to the top-right corner so it does not
			// cover the finger.
			if (view != null && downPoint.x < mLoupeBitmap.getWidth() + 10 && downPoint.y < mLoupeBitmap.getHeight() + 10)
			{
				// touch is under the loupe - draw it on right side. 
				int nLeft = view.getWidth() - mLoupeBitmap.getWidth() - 10;
				int nTop = 10;
				canvas.drawBitmap(mLoupeBitmap, nLeft, nTop, null);
			}
			else
			{
				int nLeft = 10, nTop = 10;
				canvas.drawBitmap(mLoupeBitmap, nLeft, nTop, null);
			}
		}

	}
	
	private void drawPatchPreview(Canvas canvas)
	{
	    if (mPatchBitmap != null && !mPatchBitmap.isRecycled())
	    {
	            // Fly patch from user point to Source point. 
	            double dPer = getAnimationProgress();
	            // Progress is split into a move phase (the first 40%) and a fade phase (the
	            // remaining 60%).
	            double d1 = 0.4, d2 = 1.0 - d1;
	
	            // The position factor reaches 1 at 40% and stays there; progress 0.2 gives 0.5,
	            // halfway between the touch point and mSourcePoint.
	            double dPer2 = dPer / d1;
	            if (dPer2 > 1.0)
	            	dPer2 = 1.0;

	            // get current point (animating)
	            float dx = (float)((mSourcePoint.x - mTouchPoint.x) * dPer2);
	            float dy = (float)((mSourcePoint.y - mTouchPoint.y) * dPer2);
	            
	            float nx = mTouchPoint.x + dx;
	            float ny = mTouchPoint.y + dy;

	            // draw ring 
	            Paint p1 = getPaint(MODE_TARGET);
                               
                // The alpha factor is 1 through the move phase, then restarts near 0 and climbs
                // back to 1; at progress 0.7 it is (0.7 - 0.4) / 0.6 = 0.5, so an alpha of 120
                // becomes 60.
                if (dPer > d1)
                	dPer2 = (dPer - d1) / d2;
                else
                	dPer2 = 1.0;
                if (dPer2 > 1.0)
	            	dPer2 = 1.0;
                
                // This alpha lasts on the shared overlay paint only until the next getPaint call
                // resets it.
                p1.setAlpha((int)(p1.getAlpha() * dPer2));
                drawRing(canvas, nx, ny, p1);	    
	    }
	}
	
	/**
	 * Draws a black halo one pixel outside the brush at half the paint's alpha (160 gives 80),
	 * then the edge in the paint's own colour and alpha, restoring both on the shared paint.
	 */
	private void drawBrushCursor(Canvas canvas, float nx, float ny)
	{
		
            // draw brush cursor
            Paint paint = getPaint(MODE_SOURCE);

            if (paint == null) return;

            float fBase = brushRadius();            
  
            float fOldWidth = paint.getStrokeWidth();
            int nOldColor = paint.getColor();
            int nOldAlpha = paint.getAlpha();

            // draw shadow, slightly larger than the edge
            float rShade = fBase + 1.f;
            
            paint.setColor(Color.BLACK);
            paint.setAlpha(nOldAlpha / 2);
            canvas.drawCircle(nx, ny, rShade, paint);

            // draw edge 
            paint.setColor(nOldColor);
            paint.setAlpha(nOldAlpha);
            canvas.drawCircle(nx, ny, fBase, paint);            
	}
	
	/**
	 * Draws a thin shadow ring whose radius is grown by the paint's stroke width (5 for the ring
	 * style, so r + 5), at two thirds of the alpha with stroke 2. It then restores colour, alpha
	 * and width and draws the main ring at the brush radius.
	 */
	private void drawRing(Canvas canvas, float nx, float ny, Paint paint)
	{
            if (paint == null) return;
	            
            float fBase = brushRadius();

            float fOldWidth = paint.getStrokeWidth();
            int nOldColor = paint.getColor();
            int nOldAlpha = paint.getAlpha();

            // draw shadow
            float rShade = fBase + fOldWidth;
            
            paint.setColor(Color.parseColor("#a2920b"));
            paint.setAlpha(nOldAlpha * 2 / 3);
            paint.setStrokeWidth(2);
            canvas.drawCircle(nx, ny, rShade, paint);
            
            // draw edge 
            paint.setColor(nOldColor);
            paint.setAlpha(nOldAlpha);
            paint.setStrokeWidth(fOldWidth);
            canvas.drawCircle(nx, ny, fBase, paint);
	}

	@Override
	public void initialize()
	{
		// Frees and drops every working bitmap, so draw() skips them until new bitmaps exist.
		recycleBitmap(mPatchBitmap);
		recycleBitmap(mWarpedBitmap);
		recycleBitmap(mRetouchBitmap);
		recycleBitmap(mMaskBitmap);
		recycleBitmap(mLoupeBitmap);
		mPatchBitmap = null;
		mWarpedBitmap = null;
		mRetouchBitmap = null;
		mMaskBitmap = null;
		mLoupeBitmap = null;
	}

	private void updateLoupe()
	{
		// Refreshed only while a drag state is active; otherwise the last loupe image stays.
		if (mRetouchBitmap == null || !(touchState == STATE_DRAG_TARGET || touchState == STATE_DRAG_SOURCE))
			return;
		
		if (mLoupeBitmap == null)
		{
			updateLoupeBitmap();
		}

		// ensure 
		if (mLoupeBitmap == null) return;
		
		// reset matrix
		mLoupeMatrix.reset();

		final Canvas loupeBitmapCanvas = new Canvas(mLoupeBitmap);
		loupeBitmapCanvas.drawColor(Color.parseColor("#efefef"));
		
		// center the touch point and zoom in
		mLoupeMatrix.postTranslate(
				-mTouchPoint.x + mLoupeBitmap.getWidth() / 2
				, -mTouchPoint.y + mLoupeBitmap.getHeight() / 2
				);
		// The translate uses integer halves of the loupe size, putting mTouchPoint within half a
		// pixel of the centre; scaling about that centre then magnifies 1.5x around the touch.
		mLoupeMatrix.postScale(1.5f, 1.5f, mLoupeBitmap.getWidth() / 2.0f, mLoupeBitmap.getHeight() / 2.0f);
		
		int save = loupeBitmapCanvas.save();
		loupeBitmapCanvas.concat(mLoupeMatrix);

		// The loupe reads image pixels directly, so its zoom is relative to the image, not to the
		// current view zoom.
		loupeBitmapCanvas.drawBitmap(mRetouchBitmap, 0 ,0, null);
		{
			if (touchState == STATE_DRAG_SOURCE)
				drawBrushCursor(loupeBitmapCanvas, mTouchPoint.x, mTouchPoint.y);
			else if (touchState == STATE_DRAG_TARGET)
				drawRing(loupeBitmapCanvas, mTouchPoint.x, mTouchPoint.y, getPaint(MODE_TARGET));
		}
		
		loupeBitmapCanvas.restoreToCount(save);
		
		// draw rectangle 
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
      
		Rect r = new Rect(); 
		// Inset by one pixel so the right and bottom border lines fall inside the bitmap.
		r.set(0, 0, mLoupeBitmap.getWidth() - 1, mLoupeBitmap.getHeight() - 1);
        loupeBitmapCanvas.drawRect(r, paint);
	}

	private void drawPatch(Canvas canvas)
	{
		if (mPatchBitmap != null)
		{
			// For example, a 66 px patch centred at (200, 300) has its top-left at (167, 267).
			canvas.drawBitmap(mPatchBitmap, 
				mPatchCenter.x - mPatchBitmap.getWidth() / 2.0f,
				mPatchCenter.y - mPatchBitmap.getHeight() / 2.0f, null);
		}
	}

	/**
	 * Bakes the pending patch into mWarpedBitmap and drops it; if either bitmap is missing,
	 * nothing happens and any patch stays pending.
	 */
	private void commitPatch()
	{
		if (mWarpedBitmap != null && mPatchBitmap != null)
		{
			Canvas patchCanvas = new Canvas(mWarpedBitmap);
			drawPatch(patchCanvas);
			
			// clear patch 
			clearPatch();
		}
		
	}
	
	/**
	 * Commits any pending patch first so that it is included when mWarpedBitmap is copied over the
	 * caller's bitmap.
	 */
	@Override
	public void release()
	{
		// draw patch 
		commitPatch();

		// copy deformed image to original image
		final Canvas originalCanvas = new Canvas(bitmap);
		originalCanvas.drawBitmap(mWarpedBitmap, 0, 0, null);
	}

	@Override
	public void reset()
	{
		if (mRetouchBitmap != null && mWarpedBitmap != null)
		{
			final Canvas retouchCanvas = new Canvas(mRetouchBitmap);

			// Draw original image as base layer 
			if (locked)
			{
				// When locked, the composite shows the unedited bitmap, without committed edits or
				// the pending patch.
				retouchCanvas.drawBitmap(bitmap, 0, 0, null);
			}
			else
			{
				retouchCanvas.drawBitmap(mWarpedBitmap, 0 ,0, null);

				drawPatch(retouchCanvas);
			}
			// Saved before clipping and translating, so the restore at the end removes both.
			retouchCanvas.save();
			
			// The face crop behind the texture paint is refreshed from the composite just built,
			// so the mesh drawn on top samples the current retouch.
			if (faceData != null && faceData.detected && texturePaint != null)
			{				
				// update mask bitmap 
				new Canvas(mMaskBitmap).drawBitmap(mRetouchBitmap, -faceData.faceRect.left, -faceData.faceRect.top, null);
				
				// clip 
				retouchCanvas.clipRect(faceData.faceRect);
				
				// ==> prepare to draw using screen coordinates, since mesh data is based on face image 
				Matrix m1 = new Matrix();
				m1.postTranslate(faceData.faceRect.left, faceData.faceRect.top);
				retouchCanvas.concat(m1);
				
				// Deformed vertices use faceData.vertices as texture coordinates, both in
				// face-rect space; the count passed is the number of floats, as drawVertices
				// expects.
				float verts[] = faceData.getDeformedVertices();
				retouchCanvas.drawVertices(Canvas.VertexMode.TRIANGLES, verts.length, verts, 0, 
						faceData.vertices, 0, null, 0, null, 0, 0, texturePaint);
			}

			retouchCanvas.restore();
		}
	}

	/**
	 * Commits any older patch first, so each blend starts from all earlier edits in mWarpedBitmap.
	 */
	public void applyBlemish()
	{
		// apply patch 
    	commitPatch();
    	
	    // crop image from warped bitmap(source) and ... 
	    int nSize = (int) (2 * brushRadius() * 2);

	    // The squares are four brush radii wide; at the default radius of 16.5 this gives 66 px,
	    // with the brush circle filling the middle half.
	    Bitmap cropBitmap = Bitmap.createBitmap(nSize, nSize, Bitmap.Config.ARGB_8888);
	    Bitmap targetBitmap = Bitmap.createBitmap(nSize, nSize, Bitmap.Config.ARGB_8888);
	    Bitmap maskBitmap = Bitmap.createBitmap(nSize, nSize, Bitmap.Config.ARGB_8888);
 
	    // 1) crop, 2) target
	    final Canvas cropCanvas = new Canvas(cropBitmap);
	    // Shifts the image so mSourcePoint lands at the square's centre; anything outside the
	    // image stays transparent.
	    cropCanvas.drawBitmap(mWarpedBitmap, -mSourcePoint.x + targetBitmap.getWidth() / 2, -mSourcePoint.y + targetBitmap.getHeight() / 2, null);

	    /// target is used as a destination position , resulting blended image 
	    final Canvas targetCanvas = new Canvas(targetBitmap);
	    targetCanvas.drawBitmap(mWarpedBitmap, -mTouchPoint.x + targetBitmap.getWidth() / 2, -mTouchPoint.y + targetBitmap.getHeight() / 2, null);
	    
	    // circular mask of the brush 
	    final Canvas maskCanvas = new Canvas(maskBitmap);
	    // Black with a hard-edged white disc of the brush radius; anti-aliasing is off, so the
	    // mask holds only those two colours.
	    maskCanvas.drawColor(Color.BLACK);
	    Paint paint = new Paint();
	    paint.setStyle(Paint.Style.FILL);
	    paint.setColor(Color.WHITE);
	    paint.setAntiAlias(false);

    	maskCanvas.drawCircle(maskBitmap.getWidth() / 2f, maskBitmap.getHeight() / 2f, brushRadius(), paint);

	    // blend source area into target
        AppConfig.initProcessing();
	    // The routine gets the source square, target square, mask and centre; the patch is then
	    // built from the target square as it stands after this call.
	    AppConfig.processing.blemishBlend(cropBitmap, targetBitmap, maskBitmap, nSize / 2, nSize / 2);

	    // create patch 
	    
	    // release previous patch 
		recycleBitmap(mPatchBitmap);
	    
	    mPatchBitmap = Bitmap.createBitmap(targetBitmap.getWidth(), targetBitmap.getHeight(), Bitmap.Config.ARGB_8888);
	    final Canvas patchBitmapCanvas = new Canvas(mPatchBitmap);
	    patchBitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	    patchBitmapCanvas.drawBitmap(targetBitmap, 0 ,0, null);
	    
	    // cleanup temp bitmaps
	    recycleBitmap(cropBitmap);
	    recycleBitmap(targetBitmap);
	    recycleBitmap(maskBitmap);
	    
	    // update patch drawing coordinates 
		mPatchCenter.set(mTouchPoint.x, mTouchPoint.y);

	    if (dragCallback != null)
	    	dragCallback.onChanged(true);
	}

	private void clearPatch()
	{
		if (mPatchBitmap != null)
		{
			if (!mPatchBitmap.isRecycled())
				mPatchBitmap.recycle();
			mPatchBitmap = null;
		}
	}

	/**
	 * Committed working image; patches are baked into it, and release copies it over the caller's
	 * bitmap.
	 */
	Bitmap mWarpedBitmap = null;

	/**
	 * Composite shown on screen and in the loupe, rebuilt by reset.
	 */
	Bitmap mRetouchBitmap = null; 
	Bitmap mLoupeBitmap = null;
	Bitmap mMaskBitmap = null;
	/**
	 * Pending result of the last blend, drawn centred on mPatchCenter until committed or
	 * discarded.
	 */
	Bitmap mPatchBitmap = null;
	PointF mTouchPoint = new PointF(0, 0);
	PointF mPatchCenter = new PointF(0, 0);
	PointF mSourcePoint = new PointF(0, 0);

	Matrix mLoupeMatrix = new Matrix();

	/**
	 * Makes draw show the brush cursor at mTouchPoint even when no brush drag is active.
	 */
	boolean mShowDashRing = false;
	Paint mOverlayPaint = null;
	
	@Override
	public void onModeChanged(boolean entered, int offset)
	{
		// The offset drives brushRadius, so it resizes the cursor, the ring and the next patch.
		horizontalOffset = offset;
	}

	@Override
	public boolean handleTouch(MotionEvent event) 
	{
		// ignore user input while animation is running 
		if (isAnimating())
			return true;

		// Masking strips the pointer index bits, so secondary-pointer events match the POINTER
		// cases.
		final int action = event.getAction() & MotionEvent.ACTION_MASK;
		
		switch (action) 
		{
		case MotionEvent.ACTION_DOWN:
		{
			downPoint.set(event.getX(), event.getY()); 

			// mTouchPoint is set before the hit test, so it is already in image space for
			// whichever drag starts.
			mapTouchToLocal(event.getX(), event.getY());
	
			// check drag point 
			if (hitTestSource(event.getX(), event.getY()))
			{
	        	touchState = STATE_DRAG_TARGET;
			}
			else
			{
				touchState = STATE_DRAG_SOURCE;
			}
			break;
		}

		case MotionEvent.ACTION_UP:
		{
			if (touchState == STATE_DRAG_SOURCE)
			{
				// Blend, rebuild the composite so the patch shows, then animate for 500 ms.
				// Returning here skips updateLoupe, and draw hides the loupe once the state is
				// STATE_NONE.
				applyBlemish();

				// draw retouched image 
				reset();

	        	touchState = STATE_NONE;
	        	
				// start animation 
        		startAnimation(500);

        		// done
        		return true;
			}
			else if (touchState == STATE_DRAG_TARGET)
			{
				// Only on release does the ring's new position become the clone source.
				mSourcePoint.set(mTouchPoint);
				
				// redraw full view  
				reset();			
	        	touchState = STATE_NONE;

				// done
				return true;
			}
			touchState = STATE_NONE;
			break;
		}

		case MotionEvent.ACTION_MOVE:
		{
			// Holds the matrix's monitor while inverting it, matching other code that locks the
			// same matrix.
			synchronized (matrix) {
				mapTouchToLocal(event.getX(), event.getY());
			}
			break;
		}
		
		case MotionEvent.ACTION_POINTER_DOWN:
		{
			// A second finger cancels the drag, so the later release does nothing.
			touchState = STATE_NONE;
			break;
		}

		case MotionEvent.ACTION_POINTER_UP:
		{				
			touchState = STATE_NONE;
			break;
		}

		default:
			break;
		}

		updateLoupe();		
		
		return true;
	}

	// returns true if source is tapped 
	private boolean hitTestSource(float fx, float fy) 
	{
		// The ring centre is mapped to view coordinates, so the 18 dp limit is measured on screen
		// at any zoom; the test is strict, so exactly 18 dp misses.
		float[] pt = {mSourcePoint.x, mSourcePoint.y};
		matrix.mapPoints(pt);

		Log.d(TAG, "hitTestBaseTexture user x/y : " + fx + ", " + fy + ", mPointBaseTexture : " + pt[0] + ", " + pt[1]);

		int nDistLimit = DisplayUtils.dpToPx(view.getContext(), 18); 

		double fd1 = Math.sqrt(Math.pow(fx - pt[0], 2.0) + Math.pow(fy - pt[1], 2.0));
		boolean rc = (fd1 < nDistLimit);		
			
		return rc;		
	}
	
	private void mapTouchToLocal(float fx, float fy) 
	{
		Matrix invMatrix = new Matrix();		
		// If the matrix cannot be inverted, invMatrix stays the identity and the view point is
		// used as is.
		matrix.invert(invMatrix);

		float[] pt = {fx, fy};
		
		invMatrix.mapPoints(pt);

		mTouchPoint.set(pt[0], pt[1]);	
	}

	/**
	 * Maps the offset linearly: 0 gives half the full radius and 100 the full 22 px, with the
	 * factor clamped to 0..1. So -100 gives 0, -50 gives 5.5, and 150 stays at 22.
	 */
	private float brushRadius() 
	{
		float fx = horizontalOffset;
		
		// scale the brush radius by the offset, clamped to 0 ~ 1
		fx = fx * 0.01f;
		fx = fx * 0.5f + 0.5f;

		if (fx > 1.0f)
			fx = 1.0f;
		
		if (fx < 0.0f)
			fx = 0.0f;
		
		float rc = BRUSH_RADIUS * fx;

		return rc;		
	}
	
	public boolean hasPatch()
	{
		return mPatchBitmap != null; 
	}

	/**
	 * Drops the pending patch without baking it into mWarpedBitmap.
	 */
	public void discardPatch() 
	{
		// clear patch 
		clearPatch();
	}
	
	@Override
	public void onPressedChanged(boolean pressed)
	{
		super.onPressedChanged(pressed);

		// Pressing shows the brush cursor; onEnabledChanged hides it again.
		mShowDashRing = true;		

		view.invalidate();
	}

	@Override
	public void onEnabledChanged(boolean enabled)
	{
		super.onEnabledChanged(enabled);

		mShowDashRing = false;		

		view.invalidate();		
	}

	/**
	 * Returns the single shared overlay paint restyled for the requested type, or null if it was
	 * never created; an unknown type leaves whatever the last caller set.
	 */
	private Paint getPaint(int type) 
	{ 
		Paint result = null;
		if (mOverlayPaint == null) return result;
		
		result = mOverlayPaint;
		
		switch (type) 
		{
		case MODE_SOURCE:  	// brush cursor
		{
			result.setStyle(Paint.Style.STROKE);
			result.setColor(Color.WHITE);
			result.setStrokeWidth(2);
			result.setAlpha(160);
			break;
		}

		case MODE_TARGET: // source ring
		{
			result.setStyle(Paint.Style.STROKE);
			result.setColor(Color.YELLOW);  
			result.setStrokeWidth(5);
			result.setAlpha(120);
			break;
		}

		default:
			break;
		}

		return result;
	}

}
