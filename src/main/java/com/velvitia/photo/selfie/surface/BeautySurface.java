/*
 * Edits a photo in a beauty mode by keeping two full-size layers. The overlay layer holds the base
 * bitmap with skin-tune effects. The result layer blends that overlay over the base at an
 * adjustable alpha, then redraws the detected face through a deformed triangle mesh. Horizontal
 * drags set the overlay alpha percentage and vertical drags set the warp strength, and each change
 * recomposes the result through reset(). loadFace loads warp parameters and starts an animation:
 * while it runs, reset blends the vertices by its progress, and onAnimationEnd commits the final
 * offset to the mesh. release writes the blended overlay back into the base bitmap, and initialize
 * recycles the owned bitmaps.
 */
package com.velvitia.photo.selfie.surface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.bbteam.photo.selfie.R;
import com.velvitia.base.util.Logger;
import com.velvitia.photo.selfie.face.FaceMesh;
import com.velvitia.photo.selfie.face.MeshPair;
import com.velvitia.photo.selfie.util.FaceCropUtil;
import com.velvitia.photo.selfie.util.SkinTuner;

public class BeautySurface extends TransformController {

  /**
   * Holds a copy of bitmap plus whatever applySkinTune painted; reset and release draw it over the
   * base using overlayPaint's alpha.
   */
  public Bitmap   overlayBitmap  = null;
  /**
   * The composed image that draw shows unless locked; reset and release rebuild it from bitmap and
   * the overlay.
   */
  public Bitmap   resultBitmap   = null;
  /**
   * Crop of the face rectangle handed to createTexturePaint; reset repaints it from the current
   * result before the mesh is drawn with texturePaint.
   */
  Bitmap          faceBitmap     = null;

  /**
   * Percentage, not a raw alpha: 85 gives overlay alpha (int) (255 * 0.85) = 216.
   */
  static final int DEFAULT_ALPHA = 85;
  Paint           overlayPaint   = null;

  // face morph params
  MeshPair        warpParams     = new MeshPair();
  /**
   * -1 means no preset has been loaded yet, so reset skips the mesh and hasFace returns false.
   */
  int             currentIndex   = -1;

  public BeautySurface(View view, Matrix matrix, Bitmap bitmapSource, FaceMesh meshSource) {
    super(view, matrix, bitmapSource, meshSource);

    // Both layers match the source size so every composite step can draw at the origin without
    // scaling.
    overlayBitmap = Bitmap.createBitmap(bitmapSource.getWidth(), bitmapSource.getHeight(), Bitmap.Config.ARGB_8888);
    resultBitmap = Bitmap.createBitmap(bitmapSource.getWidth(), bitmapSource.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(resultBitmap);
    canvas.drawBitmap(bitmapSource, 0.0f, 0.0f, null);

    // horizontalOffset (overlay alpha) and verticalOffset (warp strength) are percentages kept in
    // 0..100 by handleTouch.
    horizontalOffset = DEFAULT_ALPHA;
    verticalOffset = 40;
    lockedOffset = DEFAULT_ALPHA;

    overlayPaint = new Paint();
    // Converts the percentage to the 0..255 alpha range; applyAlpha repeats this on every
    // horizontal drag.
    overlayPaint.setAlpha((int) (255 * (horizontalOffset / 100.0f)));

    // Without a detected face no face texture is built and faceBitmap stays null.
    if (meshSource != null && meshSource.detected) {
      faceBitmap = Bitmap.createBitmap(meshSource.faceRect.width(), meshSource.faceRect.height(), Bitmap.Config.ARGB_8888);
      Canvas faceCanvas = new Canvas(faceBitmap);
      faceCanvas.drawBitmap(bitmapSource, -meshSource.faceRect.left, -meshSource.faceRect.top, null);
      createTexturePaint(faceBitmap);
    }
  }

  @Override public void draw(Canvas canvas) {
    if (bitmap == null || bitmap.isRecycled()) {
      return;
    }

    // Saving and restoring to this count keeps the view matrix from leaking into whatever draws on
    // this canvas afterwards.
    int cc = canvas.save();
    {
      canvas.concat(matrix);
      // While locked, or once the result has been recycled, the untouched base bitmap is shown
      // instead of the composite.
      if (resultBitmap != null && !resultBitmap.isRecycled() && !locked) {
        canvas.drawBitmap(resultBitmap, 0.0f, 0.0f, null);
      } else {
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
      }
    }
    canvas.restoreToCount(cc);
  }

  /**
   * After this runs, the null checks in applySkinTune, reset and release turn them into no-ops,
   * and draw falls back to the base bitmap.
   */
  @Override public void initialize() {
    if (overlayBitmap != null) {
      overlayBitmap.recycle();
      overlayBitmap = null;
    }
    if (resultBitmap != null) {
      resultBitmap.recycle();
      resultBitmap = null;
    }
    if (faceBitmap != null) {
      faceBitmap.recycle();
      faceBitmap = null;
    }
    System.gc();
  }

  public void applySkinTune(int filterType) {
    if (bitmap == null || overlayBitmap == null) {
      return;
    }

    // The overlay is first overwritten with a plain copy of bitmap, so effects from an earlier
    // filter call never accumulate.
    Canvas faceCanvas = new Canvas(overlayBitmap);
    faceCanvas.drawBitmap(bitmap, 0.0f, 0.0f, null);

    SkinTuner.LipColorParams lips = new SkinTuner.LipColorParams();
    SkinTuner.SkinSmoothParams smooth = new SkinTuner.SkinSmoothParams();

    // Only filter types 6 and 7 do anything, and only on a face; otherwise the overlay keeps a
    // plain copy of the bitmap.
    if (faceData == null || !faceData.detected) {
      return;
    }
    // Cases 6 and 7 differ only in blush tint and strength and in the lip pass's alpha and tint.
    // Neither case touches resultBitmap, which changes only on the next reset.
    switch (filterType) {
      case 6:
        lips.tint = Color.parseColor("#ff0000");
        SkinTuner.drawBlush(faceCanvas, faceData.faceRect, faceData.meshes.source, lips, 0.6f);

        // The elapsed time is only logged for the lip pass.
        long ntime = System.currentTimeMillis();
        smooth.setAlpha(80);
        smooth.tint = 0;
        SkinTuner.applyLips(bitmap, overlayBitmap, faceData.faceRect, faceData.meshes.source, smooth);
        Logger.debug("preSkinTuneDirect lipsTime : " + (System.currentTimeMillis() - ntime));
        break;
      case 7:
        lips.tint = Color.parseColor("#ff0977");
        SkinTuner.drawBlush(faceCanvas, faceData.faceRect, faceData.meshes.source, lips, 0.63f);

        long ntime2 = System.currentTimeMillis();
        smooth.setAlpha(33);
        smooth.tint = 0x90;
        SkinTuner.applyLips(bitmap, overlayBitmap, faceData.faceRect, faceData.meshes.source, smooth);
        Logger.debug("preSkinTuneDirect lipsTime : " + (System.currentTimeMillis() - ntime2));
        break;
    }
  }

  /**
   * Composes the result in three steps: the base bitmap, the overlay at the current alpha, and
   * then, with a face and a loaded preset, the deformed face mesh. The current composite is copied
   * into faceBitmap first, so the mesh texture shows the blended pixels. Drawing is clipped to the
   * face rectangle and shifted by its top-left corner, so mesh coordinates are face-local.
   */
  @Override public void reset() {
    if (resultBitmap == null || overlayBitmap == null || locked) {
      return;
    }

    Canvas canvas = new Canvas(resultBitmap);
    canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
    canvas.drawBitmap(overlayBitmap, 0.0f, 0.0f, overlayPaint);

    canvas.save();
    if (faceData != null && faceData.detected && texturePaint != null && currentIndex >= 0) {
      new Canvas(faceBitmap).drawBitmap(resultBitmap, -faceData.faceRect.left, -faceData.faceRect.top, null);
      canvas.clipRect(faceData.faceRect);
      Matrix temp = new Matrix();
      temp.postTranslate(faceData.faceRect.left, faceData.faceRect.top);
      canvas.concat(temp);

      float[] deformed;
      // During the loadFace animation the vertices are blended toward verticalOffset / 100 (40
      // gives 0.4) by the animation progress. Otherwise the mesh's current deformation is used.
      if (isAnimating()) {
        deformed = faceData.getBlendedOffsetVertices(warpParams, verticalOffset / 100.0, getAnimationProgress());
      } else {
        deformed = faceData.getDeformedVertices();
      }
      // The vertex count passed is the length of the float array, and faceData.vertices serves as
      // the texture coordinates.
      canvas.drawVertices(Canvas.VertexMode.TRIANGLES, deformed.length, deformed, 0,
                          faceData.vertices, 0, null, 0, null, 0, 0, texturePaint);
    }
    canvas.restore();
  }

  @Override public void onModeChanged(boolean entered, int offset) {
  }

  /**
   * Recomposes base plus overlay without the face mesh, then copies that composite into bitmap,
   * making the overlay effect permanent in the base.
   */
  @Override public void release() {
    if (resultBitmap == null || resultBitmap.isRecycled()) {
      return;
    }

    Canvas canvas = new Canvas(resultBitmap);
    canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
    canvas.drawBitmap(overlayBitmap, 0.0f, 0.0f, overlayPaint);
    new Canvas(bitmap).drawBitmap(resultBitmap, 0.0f, 0.0f, null);
  }

  /**
   * Returns true only on a move step that changed an offset; the other events update the touch
   * state and return false.
   */
  @Override public boolean handleTouch(MotionEvent event) {
    boolean applied = false;
    switch (event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_UP:
        touchState = STATE_IDLE;
        if (dragCallback != null) {
          dragCallback.showMessage(false, false, "");
        }
        break;
      case MotionEvent.ACTION_DOWN:
        touchState = STATE_PENDING;
        downPoint.set(event.getX(), event.getY());
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        baseDistance = pointerSpacing(event);
        // A second pointer enters zoom only when the two fingers are more than 10 px apart, so
        // near-coincident touches are ignored.
        if (baseDistance > 10f && touchState != STATE_ZOOM) {
          computeMidpoint(zoomCenter, event);
          touchState = STATE_ZOOM;
        }

        break;
      case MotionEvent.ACTION_POINTER_UP:
        touchState = STATE_IDLE;
        break;
      case MotionEvent.ACTION_MOVE:
        synchronized (matrix) {
          if (touchState == STATE_PENDING) {
            // A drag must travel more than 15 px before its axis is chosen by the larger of the x
            // and y deltas. The current value of that axis is stored in lockedOffset and downPoint
            // is reset, so later moves are measured from this point.
            if (distance(downPoint.x, downPoint.y, event.getX(), event.getY()) > 15) {
              boolean horizontal = (Math.abs(event.getX() - downPoint.x) > Math.abs(event.getY() - downPoint.y));
              touchState = horizontal ? STATE_SCROLL_H : STATE_SCROLL_V;
              lockedOffset = horizontal ? horizontalOffset : verticalOffset;
              downPoint.set(event.getX(), event.getY());
            }
          } else if (touchState == STATE_SCROLL_H || touchState == STATE_SCROLL_V || touchState == STATE_DRAG) {
            detectScrollAxis(event);
            if (touchState == STATE_SCROLL_H) {
              // The drag percentage is added to the value at drag start and clamped, e.g. 85 + 30
              // = 115 becomes 100.
              horizontalOffset = (int) (horizontalDragPercent(event) + lockedOffset);
              if (horizontalOffset > 100) {
                horizontalOffset = 100;
              }
              if (horizontalOffset < 0) {
                horizontalOffset = 0;
              }
              if (dragCallback != null) {
                String msg = view.getContext().getResources().getString(R.string.magic_iu_alpha) + "\n" + String.valueOf(horizontalOffset);
                dragCallback.showMessage(true, false, msg);
              }
              applyAlpha();
            } else if (touchState == STATE_SCROLL_V) {
              float point = verticalDragPercent(event);
              // The drag percentage is subtracted from the starting value, e.g. 40 - 15 = 25, then
              // clamped to 0..100.
              verticalOffset = (int) (lockedOffset - point);
              if (verticalOffset > 100) {
                verticalOffset = 100;
              }
              if (verticalOffset < 0) {
                verticalOffset = 0;
              }
              if (dragCallback != null) {
                String msg = view.getContext().getResources().getString(R.string.magic_iu_face_warp) + "\n" + String.valueOf(verticalOffset);
                dragCallback.showMessage(true, true, msg);
              }
              applyWarp(verticalOffset);
            }
            applied = true;
          } else if (touchState == STATE_ZOOM) {
            float newDist = pointerSpacing(event);
            if (newDist > 1f) {
              float scale = newDist / baseDistance;
            }
          }
        }
        break;
    }
    return applied;
  }

  /**
   * Commits verticalOffset (60 gives 0.6) to the mesh so the non-animated path in reset draws the
   * final warp.
   */
  @Override protected void onAnimationEnd() {
    super.onAnimationEnd();
    double offset = verticalOffset / 100.0;
    if (faceData != null && faceData.detected) {
      faceData.applyOffset(warpParams, offset);
    }
  }

  private void applyAlpha() {
    if (overlayPaint != null) {
      overlayPaint.setAlpha((int) (255 * (horizontalOffset / 100.0f)));
    }
    reset();
  }

  /**
   * Without a detected face nothing is applied and no recompose happens.
   */
  private void applyWarp(int offset) {
    if (faceData != null && faceData.detected && warpParams != null) {
      faceData.applyOffset(warpParams, offset / 100.0);
      reset();
    }
  }

  /**
   * Requesting the index already loaded does nothing. Indexes of 100 or more are loaded from the
   * file at path, and lower ones by index. Either loader returns the starting warp strength, which
   * becomes verticalOffset before a 400 ms animation starts.
   */
  public void loadFace(int index, String path, Context context) {
    if (index != currentIndex) {
      currentIndex = index;
      if (index >= 100) {
        verticalOffset = FaceCropUtil.loadPresetFile(path, warpParams, context);
      } else {
        verticalOffset = FaceCropUtil.loadPreset(index, warpParams);
      }
      startAnimation(400L);
    }
  }

  /**
   * True once any preset has been loaded, whether or not a face was detected.
   */
  public boolean hasFace() {
    return currentIndex >= 0;
  }
}
