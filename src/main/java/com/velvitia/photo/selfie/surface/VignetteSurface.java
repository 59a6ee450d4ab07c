/*
 * Previews and applies a filter over the photo, with an optional darkened vignette. The
 * constructor keeps effectBitmap, the source with the face mesh drawn in, and copyBitmap, a copy
 * of it. The copy is drawn over the effect at an alpha taken from horizontalOffset. The vignette
 * is drawn as a semi-opaque black layer with an elliptical hole cut by a radial gradient in
 * DST_OUT mode. release runs the filter for the current blurRadius into the copy, adds the
 * vignette when enabled, and blends the copy onto the source bitmap at the same alpha.
 */
package com.velvitia.photo.selfie.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.velvitia.photo.selfie.face.FaceMesh;
import com.velvitia.photo.selfie.util.AppConfig;
import com.velvitia.photo.selfie.util.FilterDispatch;

public class VignetteSurface extends TransformController {
    Bitmap      effectBitmap    = null;
    Bitmap      copyBitmap      = null;
    Paint       bitmapPaint     = null;

    /**
     * Zero means no filter. While it stays zero, release changes nothing and draw shows no
     * vignette.
     */
    int         blurRadius      = 0;

    Paint       cutoutPaint     = null;
    Paint       shadePaint      = null;
    public boolean vignetteEnabled = false;

    Paint       layerPaint      = new Paint();

    public VignetteSurface(View v, Matrix m, Bitmap bt, FaceMesh mesh) {
        super(v, m, bt, mesh);

        // import source
        effectBitmap = Bitmap.createBitmap(bt.getWidth(), bt.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(effectBitmap);
        canvas.drawBitmap(bt, 0, 0, null);

        // if face exist
        if (mesh != null && mesh.detected) {
            // create texture bitmap
            Bitmap texBitmap = Bitmap.createBitmap(mesh.faceRect.width(), mesh.faceRect.height(),
                                            Bitmap.Config.ARGB_8888);
            Canvas texCanvas = new Canvas(texBitmap);
            texCanvas.drawBitmap(bt, - mesh.faceRect.left, - mesh.faceRect.top, null);

            // draw mesh
            createTexturePaint(texBitmap);
            drawMesh(canvas, texturePaint);

            texturePaint = null;
            texBitmap.recycle();
        }

        // default offset
        horizontalOffset = 100;

        // create copy bitmap for preview
        copyBitmap = Bitmap.createBitmap(bt.getWidth(), bt.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas2 = new Canvas(copyBitmap);
        canvas2.drawBitmap(effectBitmap, 0, 0, null);

        // alpha paint
        bitmapPaint = new Paint();
        updateAlpha();

        // init vignette
        initVignette();
    }

    private void initVignette() {
        cutoutPaint = null;
        cutoutPaint = new Paint();
        cutoutPaint.setAntiAlias(true);
        cutoutPaint.setFilterBitmap(false);
        cutoutPaint.setDither(true);
        cutoutPaint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.DST_OUT) );
        shadePaint = null;
        shadePaint = new Paint();
        shadePaint.setAntiAlias(true);
        shadePaint.setFilterBitmap(false);
        shadePaint.setDither(true);
        shadePaint.setAlpha(160);

        RectF dst = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

        int[] colorsEx = { 0xff000000, 0xff000000, 0x00000000 };
        float[] positionEx = { 0f, 0.38f, 1f };
        // The gradient is built at unit radius around the origin, and the local matrix below moves
        // and stretches it over the bitmap. Black stays opaque out to 0.38 of the radius, then
        // fades to clear at the edge.
        Shader s = new RadialGradient(0, 0, 1, colorsEx, positionEx, Shader.TileMode.CLAMP);
        cutoutPaint.setShader(s);

        Matrix m = new Matrix();
        // Translates first, then scales about the centre, giving an ellipse with radii of 0.65 of
        // the width and height. For example, on 1000x800 the cut is full within 247x198 and ends
        // at 650x520.
        m.postTranslate(dst.centerX(), dst.centerY());
        m.postScale(dst.width()*0.65f, dst.height()*0.65f, dst.centerX(), dst.centerY());

        s.setLocalMatrix(m);
    }

    private void drawVignette(Canvas canvas, boolean saveLayer) {
        if (!vignetteEnabled || cutoutPaint == null) {
            return;
        }

        RectF dst = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The oval is inflated by 0.35 of the longer side on every edge so it covers the corners.
        // The clamped gradient is transparent out there, so the shade stays.
        float radius = Math.max(dst.width(), dst.height()) * 0.35f;

        int saveCount = 0;
        if (saveLayer) {
            // A separate layer keeps DST_OUT erasing only the shade just drawn, not the photo
            // already on the canvas beneath it.
            saveCount = canvas.saveLayer(dst, layerPaint, Canvas.ALL_SAVE_FLAG);
        }

        // shadePaint sets only an alpha, so it uses the Paint default colour of black at alpha
        // 160.
        canvas.drawRect(dst, shadePaint);
        dst.inset(-radius, -radius);
        canvas.drawOval(dst, cutoutPaint);

        if (saveLayer) {
            canvas.restoreToCount(saveCount);
        }
    }

    private void updateAlpha() {
        if (bitmapPaint != null) {
            // Integer maths maps 0..100 onto 0..255, capped at 255. For example, 50 gives 127.
            int alpha =  255*horizontalOffset/100;
            alpha = (alpha <= 255) ? alpha : 255;
            bitmapPaint.setAlpha(alpha);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap != null && effectBitmap != null) {
            int saveCount = canvas.save();
            canvas.concat(matrix);

            // The unfiltered base is drawn first so the copy, drawn at partial alpha, blends over
            // it.
            canvas.drawBitmap(effectBitmap, 0, 0, null);
            if (!locked) {
                if (copyBitmap != null && bitmapPaint != null) {
                    canvas.drawBitmap(copyBitmap, 0, 0, bitmapPaint);
                }
                // The vignette preview is drawn once a filter is set, as release applies it.
                if (blurRadius > 0) {
                    drawVignette(canvas, true);
                }
            }
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    public void initialize() {
        recycleBitmap(effectBitmap);
        recycleBitmap(copyBitmap);
    }

    @Override
    public void reset() {

    }

    @Override
    public void release() {
        if (blurRadius > 0) {
            AppConfig.initProcessing();

            // Both filter steps write into copyBitmap from the source bitmap. The result is then
            // drawn back at the intensity alpha, so an offset of 40 blends at 102.
            AppConfig.processing.filter(bitmap, copyBitmap, blurRadius, 0, 0);
            FilterDispatch.applyFilter(blurRadius, bitmap, copyBitmap, faceData.faceRect,
                    faceData.meshes.source);

            if (vignetteEnabled) {
                Canvas canvas = new Canvas(copyBitmap);
                drawVignette(canvas, true);
            }

            Canvas canvas2 = new Canvas(bitmap);
            canvas2.drawBitmap(copyBitmap, 0, 0, bitmapPaint);
        }
    }

    @Override
    public void onModeChanged(boolean entered, int offset) {
        if (entered) {
            // The alpha is recomputed only when the offset actually changes.
            if (horizontalOffset != offset) {
                this.horizontalOffset = offset;
                updateAlpha();
            }
        }
    }

    @Override
    public boolean handleTouch(MotionEvent event) {
        return true;
    }

    public void resetIntensity() {
        horizontalOffset = 100;
        updateAlpha();
    }

    public void setBlurRadius(int radius) {
        this.blurRadius = radius;
    }
}
