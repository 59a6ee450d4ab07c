/*
 * Routes a filter type number to its implementation; only type 27, skin smoothing with default
 * parameters, does anything, and other types leave dest untouched.
 */
package com.velvitia.photo.selfie.util;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.velvitia.base.shape.FaceShape;

public class FilterDispatch {

	public static void applyFilter(int filterType, Bitmap src, Bitmap dest, Rect area, FaceShape faceShape) {
		switch (filterType) {
		case 27:
			SkinTuner.smoothSkin(src, dest, area, faceShape, new SkinTuner.SkinSmoothParams()); 
			break;
			
		}
	}
}
