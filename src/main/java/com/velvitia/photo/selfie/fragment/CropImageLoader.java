package com.velvitia.photo.selfie.fragment;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;

import com.velvitia.base.util.ImageUtil;

/**
 * Cuts the crop box, given on the shown preview, out of the original photo.
 */
public class CropImageLoader {
    /**
     * Decodes srcPath upright, as the preview was, maps the crop from the preview's previewW x
     * previewH onto it and returns that part with its long side at most maxLongSide, or null.
     */
    static Bitmap loadCroppedBitmap(String srcPath, int previewW, int previewH, Rect crop, int maxLongSide) {
        // The crop's share of the preview on its larger side, e.g. 200 of a 400 px preview is 0.5.
        float fraction = Math.max(crop.width() / (float) previewW, crop.height() / (float) previewH);
        // Decoding just large enough that the crop reaches maxLongSide: 1000 / 0.5 gives 2000. The
        // 0.01 floor caps the decode at 100 times maxLongSide and avoids dividing by zero.
        int decodeSize = (int) Math.ceil(maxLongSide / Math.max(fraction, 0.01f));
        Bitmap full = ImageUtil.decodeFileWithSize(null, srcPath, decodeSize, Bitmap.Config.ARGB_8888, new Point());
        if (full == null) {
            return null;
        }
        // Scale from the decoded size, which can differ from decodeSize, not from what was asked.
        float sx = full.getWidth() / (float) previewW;
        float sy = full.getHeight() / (float) previewH;
        Rect region = new Rect(Math.round(crop.left * sx), Math.round(crop.top * sy),
                Math.round(crop.right * sx), Math.round(crop.bottom * sy));
        // Clips the region to the bitmap; a crop lying wholly outside it gives null.
        if (!region.intersect(0, 0, full.getWidth(), full.getHeight())) {
            full.recycle();
            return null;
        }
        // Only shrinks, never enlarges: a 500 px region with maxLongSide 1000 stays at 500.
        float scale = Math.min(1.0f, maxLongSide / (float) Math.max(region.width(), region.height()));
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        Bitmap cropped = Bitmap.createBitmap(full, region.left, region.top, region.width(), region.height(), matrix, true);
        // createBitmap may hand back the source itself, and recycling it then would also recycle
        // the result.
        if (cropped != full) {
            full.recycle();
        }
        return cropped;
    }
}
