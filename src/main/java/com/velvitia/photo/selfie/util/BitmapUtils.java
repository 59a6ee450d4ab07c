/*
 * Bitmap helpers for cutting a shape out of an image. createMaskBitmap draws a path as opaque
 * white on a transparent bitmap, and applyMask keeps target pixels only where that mask is opaque.
 * strokePath erases a soft, blurred band along a path.
 */
package com.velvitia.photo.selfie.util;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class BitmapUtils {
	public static Bitmap createMaskBitmap(final int w, final int h, Path path) {
		// A new ARGB_8888 bitmap starts fully transparent, so only the filled path gets alpha.
		Bitmap maskBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		
		Paint p = new Paint();
		p.setColor(0xFFFFFFFF);
		p.setStyle(Paint.Style.FILL);
		Canvas c = new Canvas(maskBitmap);
		c.drawPath(path, p);
		return maskBitmap;
	}

	/**
	 * Does nothing when either bitmap is null or the sizes differ, since the mask is drawn at 0,0
	 * without scaling.
	 */
	public static void applyMask(Bitmap target, Bitmap maskBitmap) {
		if (target == null || maskBitmap == null || 
				target.getWidth() != maskBitmap.getWidth() || target.getHeight() != maskBitmap.getHeight()) {
			return;
		}
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		// DST_IN keeps the target's colour and scales its alpha by the mask's alpha, so pixels
		// outside the path become transparent.
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		Canvas c = new Canvas(target);
		c.drawBitmap(maskBitmap, 0, 0, p);
		p.setXfermode(null);
	}	
	
	public static void strokePath(Bitmap target, Path path, float width, float blur, int iteration) {
		if (target == null) {
			return;
		}
		
	    // we want "normal" blur semantics for the border
	    Paint p = new Paint();
	    p.setAntiAlias(true);
	    p.setDither(true);
	    p.setColor(0x00000000);
	    p.setStyle(Paint.Style.STROKE);
	    p.setStrokeWidth(width);
	    p.setStrokeJoin(Paint.Join.ROUND);
	    p.setStrokeCap(Paint.Cap.ROUND);
	    MaskFilter ft = new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL);
	    p.setMaskFilter(ft);
	    // CLEAR erases what lies under the stroke, weighted by the blurred coverage. Each extra
	    // draw removes more from the partly covered edge: at 0.5 coverage, three draws leave 0.125
	    // of the alpha. An iteration of 0 or less draws nothing.
	    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	    
	    Canvas c = new Canvas(target);
	    for (int i = 0; i < iteration; ++i) {
		    c.drawPath(path, p);
	    }
	    p.setXfermode(null);
	}

}
