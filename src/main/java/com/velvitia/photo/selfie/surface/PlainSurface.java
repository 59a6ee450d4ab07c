/*
 * Shows a working copy of the source bitmap under the view matrix and redraws the face through the
 * mesh when reset. The constructor copies the source and, when a face is detected, builds the
 * texture paint from a crop of the face rectangle. reset overwrites the copy with bitmap and then
 * draws the mesh over it. handleTouch consumes every event without changing anything, and
 * initialize recycles both owned bitmaps.
 */
package com.velvitia.photo.selfie.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

import com.velvitia.photo.selfie.face.FaceMesh;

public class PlainSurface extends TransformController {

  Bitmap copyBitmap = null;
  Bitmap faceBitmap = null;

  public PlainSurface(View view, Matrix matrix, Bitmap bitmapSource, FaceMesh meshSource) {
    super(view, matrix, bitmapSource, meshSource);

    copyBitmap = Bitmap.createBitmap(bitmapSource.getWidth(), bitmapSource.getHeight(), Bitmap.Config.ARGB_8888);
    new Canvas(copyBitmap).drawBitmap(bitmapSource, 0.0f, 0.0f, null);

    if (meshSource != null && meshSource.detected) {
      faceBitmap = Bitmap.createBitmap(meshSource.faceRect.width(), meshSource.faceRect.height(), Bitmap.Config.ARGB_8888);
      Canvas faceCanvas = new Canvas(faceBitmap);
      faceCanvas.drawBitmap(bitmapSource, -meshSource.faceRect.left, -meshSource.faceRect.top, null);
      createTexturePaint(faceBitmap);
    }
  }

  @Override public void draw(Canvas canvas) {
    if (bitmap == null || copyBitmap == null) {
      return;
    }

    int cc = canvas.save();
    {
      canvas.concat(matrix);
      canvas.drawBitmap(copyBitmap, 0.0f, 0.0f, null);
    }
    canvas.restoreToCount(cc);
  }

  @Override public void initialize() {
    if (copyBitmap != null) {
      if (!copyBitmap.isRecycled()) {
        copyBitmap.recycle();
      }
      copyBitmap = null;
    }
    if (faceBitmap != null) {
      if (!faceBitmap.isRecycled()) {
        faceBitmap.recycle();
      }
      faceBitmap = null;
    }
  }

  @Override public void reset() {
    // Each call starts from the current bitmap, so mesh draws never stack on top of earlier ones.
    Canvas canvas = new Canvas(copyBitmap);
    canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
    drawMesh(canvas, texturePaint);
  }

  @Override public void onModeChanged(boolean entered, int offset) {
  }

  @Override public void release() {
  }

  /**
   * Returning true consumes the event even though no state changes.
   */
  @Override public boolean handleTouch(MotionEvent event) {
    return true;
  }

}
