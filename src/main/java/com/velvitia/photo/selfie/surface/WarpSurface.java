package com.velvitia.photo.selfie.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.velvitia.base.shape.FaceShape;
import com.velvitia.photo.selfie.face.FaceMesh;
import com.velvitia.photo.selfie.util.MathUtils;
import com.velvitia.photo.selfie.util.SkinTuner;

/**
 * Interactive warp surface. A drag moves the handle picked on touch down, a pinch scales it, and
 * the result is drawn by SkinTuner.drawWarp.
 */
public class WarpSurface extends TransformController
{
	final int strength = 70;
	Bitmap warpBitmap = null;
	Bitmap overlayBitmap = null;
	Paint overlayPaint = null;

	SkinTuner.LipColorParams warper = new SkinTuner.LipColorParams();
	final boolean mirrored = false;
	PointF lastPoint = new PointF();
	
	public WarpSurface(View view, Matrix matrix, Bitmap bitmap, FaceMesh data)
	{
		super(view, matrix, bitmap, data);
		
		warpBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(warpBitmap);
		canvas.drawBitmap(bitmap, 0, 0, null);

		// create bitmap using visible ROI of face 
		if (data != null && data.detected)
		{
			final Bitmap texture = Bitmap.createBitmap(data.faceRect.width(), data.faceRect.height(), 
					Bitmap.Config.ARGB_8888);

			// build texture image. this is used as a base image of surface morphing. 
			final Canvas textureCanvas = new Canvas(texture);
			textureCanvas.drawBitmap(bitmap, -data.faceRect.left, -data.faceRect.top, null);

			// initialize paint used to draw deformation.
			createTexturePaint(texture);
			
			// draw deformation 
			drawMesh(canvas, texturePaint);
			
			texturePaint = null;
			
			// delete texture  
			texture.recycle();
		}

        // horizontalOffset acts as the warp strength in percent and is divided by 100 when passed
        // to drawWarp.
        this.horizontalOffset = strength;

        // create overlay bitmap 
        overlayBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);

		new Canvas(overlayBitmap).drawBitmap(warpBitmap, 0, 0, null);

		// create paint to draw overlay bitmap
        overlayPaint = new Paint();
	}

	@Override
	public void draw(Canvas canvas) 
	{
		if (bitmap == null || warpBitmap == null)
			return;

		final int saveCount = canvas.save();

		canvas.concat(matrix);
		
		canvas.drawBitmap(warpBitmap, 0, 0, null);
	
		// draw overlay with alpha
		if (overlayBitmap != null && overlayPaint != null)
		{
			canvas.drawBitmap(overlayBitmap, 0, 0, overlayPaint);
		}
			
		if (!locked) 
		{
			if (faceData != null && faceData.detected)
			{
				// The live warp is drawn only while unlocked. Once locked, release() applies the
				// same warp to the main bitmap.
				SkinTuner.drawBlush(canvas, faceData.faceRect
						, faceData.meshes.source
						, warper
						, horizontalOffset / 100f);
			}
			
			float off = 3f;
			
			// mark the touch point while detecting the action
			if (touchState == STATE_PENDING) 
			{
				Paint paint = new Paint();
				paint.setColor(Color.RED);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
			
				Matrix matrix = new Matrix();
				this.matrix.invert(matrix);
		
				float[] pt = {downPoint.x, downPoint.y};
				matrix.mapPoints(pt);
			
				canvas.drawCircle(pt[0], pt[1], off, paint);
			}
		} // for edit mode 
        
		canvas.restoreToCount(saveCount);
	}

	@Override
	public void initialize() 
	{
		// let canvas recycle image.
		if (warpBitmap != null)
		{
			if (!warpBitmap.isRecycled ())
				warpBitmap.recycle();
			warpBitmap = null;
		}

		// let canvas recycle image.
		if (overlayBitmap != null)
		{
			if (!overlayBitmap.isRecycled ())
				overlayBitmap.recycle();
			overlayBitmap = null;
		}
	}

	@Override
	public void reset() 
	{
	}

	@Override
	public void release() 
	{
		// apply this to main texture
		final Canvas cv = new Canvas(bitmap);
		
		// Without a detected face the main texture is left as it is, as draw shows it.
		if (faceData != null && faceData.detected)
		{
			SkinTuner.drawBlush(cv, faceData.faceRect
					, faceData.meshes.source
					, warper
					, horizontalOffset / 100f);
		}
	}

	@Override
	public void onModeChanged(boolean entered, int offset) 
	{
		// Accept only when entered.
		if (entered) {
			if (horizontalOffset != offset)
				horizontalOffset = offset;
			else
				return;		// already rendered 
		}
	}

	@Override
	public boolean handleTouch(MotionEvent event) 
	{
		final int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
			{
				// detecting action
				touchState = STATE_PENDING;
				
				// take down pointer 
				downPoint.set(event.getX(), event.getY());
				
				// choose handle  
				chooseHandle(event);
				break;
			}		
			
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			{
				setSide(SkinTuner.LipColorParams.MODE_NONE);
				touchState = STATE_IDLE;
				break;
			}
			
			case MotionEvent.ACTION_MOVE:
			{
				if (touchState == STATE_PENDING) 
				{
					// start moving once the finger left the down point
					if (distance(downPoint.x, downPoint.y, event.getX(), event.getY()) > 10f)
					{
						touchState = STATE_DRAG;
						// reset down point 
						downPoint.set(event.getX(), event.getY());
						
						warper.saveOrigin();
					}
					break;
				}

				if (touchState == STATE_DRAG) 
				{
					warper.offsetBy(
							matrix 
							, (event.getX() - downPoint.x) * 0.8f
							, (event.getY() - downPoint.y) * 0.8f
						);
					break;
				}

				if (touchState == STATE_ZOOM)
				{
					float spacing = pointerSpacing(event);
					if (spacing > 1f) {
						
						// accept pinch only for pinch state 
						float scale = spacing / baseDistance;

						warper.updateSize(scale);
					}
				}
				break;
			}
			
			case MotionEvent.ACTION_POINTER_DOWN:
			{
				// A pinch starts only when the two fingers are more than 10 px apart, so a
				// near-zero base distance cannot inflate the scale; a third finger keeps the base.
				if (pointerSpacing(event) > 10f && touchState != STATE_ZOOM)
				{
					baseDistance = pointerSpacing(event);
					computeMidpoint(zoomCenter, event);

					warper.commitScale();
					touchState = STATE_ZOOM;
				}			
				break;
			}

			default:
				break;
    	}

		return true;
	}

	private void setSide(int side) 
	{
		if (warper != null) warper.side = side;
	}
	
	private void chooseHandle(MotionEvent event) 
	{
		if (faceData != null && faceData.detected && warper != null)
		{
			Matrix m1 = new Matrix();
			matrix.invert(m1);
			
			float[] pt1 = {event.getX(), event.getY()};
			m1.mapPoints(pt1);

		    PointF pos = new PointF(pt1[0], pt1[1]);
		    
			FaceShape source = faceData.meshes.source;
			// Mesh points 74 and 75 are the two candidate handles. They are offset by faceRect to
			// reach image coordinates before the distance comparison.
			int j = 74, i = 75;
			PointF right = new PointF(source.getPoint(i).x, source.getPoint(i).y);
			PointF left = new PointF(source.getPoint(j).x, source.getPoint(j).y);
			
			if (faceData != null && faceData.detected) {
				right.offset(faceData.faceRect.left, faceData.faceRect.top);
				left.offset(faceData.faceRect.left, faceData.faceRect.top);
			}		 

			// pick the handle closer to the touch
			if (MathUtils.distance(pos, left) > MathUtils.distance(pos, right)) {
				setSide(SkinTuner.LipColorParams.MODE_RIGHT);
			} else {
				setSide(SkinTuner.LipColorParams.MODE_LEFT);
			}
		}		
	}

	public void setTint(int color) 
	{
		if (warper != null)
			warper.tint = color;
	}
	
	public void resetStrength() 
	{
		// Restores the default strength, matching the value set in the constructor.
		horizontalOffset = 70;
	}
}
