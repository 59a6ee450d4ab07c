/*
 * Shows the image as an opaque base copy with a same-sized second bitmap drawn over it through a
 * paint whose alpha follows horizontalOffset on a 0..100 scale. The constructor builds both
 * bitmaps and paints the textured face mesh into the base when a face was detected. onModeChanged
 * and resetOpacity change the overlay alpha. On release, a positive effectLevel runs
 * AppConfig.processing.enhanceEffect with bitmap and blendedBitmap, then draws blendedBitmap onto
 * bitmap at the current alpha.
 */
package com.velvitia.photo.selfie.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import com.velvitia.photo.selfie.face.FaceMesh;
import com.velvitia.photo.selfie.util.AppConfig;

public class AlphaSurface extends TransformController {

    Bitmap originalCopy = null; // 元画像（顔メッシュ描画済み）のコピー
    Bitmap blendedBitmap = null; // 効果を重ねる画像
    Paint paint = null; // blendedBitmap の透明度
    int effectLevel = 0; // 効果の強さ（0 なら適用しない）

    public AlphaSurface(View target, Matrix matrix, Bitmap bitmap, FaceMesh faceData) {
        super(target, matrix, bitmap, faceData);
        this.originalCopy = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // The base starts as a plain pixel copy of the source, so there is still something to draw
        // when no face was detected.
        Canvas canvas = new Canvas(originalCopy);canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
        // 顔検出済みならメッシュを originalCopy に描き込む
        if (faceData != null && faceData.detected) {
            Bitmap tex = Bitmap.createBitmap(faceData.faceRect.width(), faceData.faceRect.height(),
                    Bitmap.Config.ARGB_8888);
            Canvas texC = new Canvas(tex);
            // Negative offsets put the face rectangle's top-left at the texture origin, which
            // matches the face-relative mesh coordinates.
            texC.drawBitmap(bitmap, -faceData.faceRect.left, -faceData.faceRect.top, null);
            createTexturePaint(tex);
            drawMesh(canvas, texturePaint);
            // The texture paint is needed only for this one mesh draw, so it is dropped before the
            // cropped texture is recycled.
            texturePaint = null;
            tex.recycle();
        }

        this.horizontalOffset = 50; // 中立

        this.blendedBitmap = Bitmap.createBitmap(
                bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas blendC = new Canvas(blendedBitmap);
        blendC.drawBitmap(originalCopy, 0.0f, 0.0f, null);
        this.paint = new Paint();
        updateAlpha();
    }

    @Override
    public void draw(Canvas canvas) {
        if (this.bitmap == null || this.originalCopy == null) {
            return;
        }
        int saveCount = canvas.save();
        canvas.concat(this.matrix);
        canvas.drawBitmap(originalCopy, 0.0f, 0.0f, null);
        if (blendedBitmap != null && paint != null) {
            canvas.drawBitmap(blendedBitmap, 0.0f, 0.0f, paint);
        }
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void initialize() {
        recycleBitmap(this.originalCopy);
        recycleBitmap(this.blendedBitmap);
    }

    @Override
    public void reset() {
    }

    @Override
    public void release() {
        // With effectLevel 0, release leaves bitmap unchanged.
        if (this.effectLevel > 0) {
            AppConfig.processing.enhanceEffect(this.bitmap, this.blendedBitmap, this.effectLevel, 0, 0);
            Canvas ce = new Canvas(this.bitmap);
            ce.drawBitmap(blendedBitmap, 0, 0, paint);
        }
    }

    @Override
    public void onModeChanged(boolean entered, int offset) {
        // Here offset is the 0..100 opacity. Repeated calls with the same value skip the
        // alpha update.
        if (entered && this.horizontalOffset != offset) {
            this.horizontalOffset = offset;
            updateAlpha();
        }
    }

    private void updateAlpha() {
        // Alpha is horizontalOffset*255/100 with integer truncation, so 50 gives 12750/100 = 127
        // and 100 gives 255; anything that works out above 255 is capped.
        if (this.paint != null) {
            // horizontalOffset = UI 値(0..100)
            int a = this.horizontalOffset * 255 / 100;
            if (a > 255) a = 255;
            this.paint.setAlpha(a);
        }
    }

    public void resetOpacity() {
        this.horizontalOffset = 50; // 中立値に戻す
        updateAlpha();
    }

    public void setEffectLevel(int level) {
        this.effectLevel = level;
    }

}
