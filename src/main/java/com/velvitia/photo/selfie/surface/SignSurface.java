/*
 * Prepares a final image with an optional stamp in its bottom-right corner. The constructor bakes
 * the mesh-warped face into originalBitmap once and picks the stamp image by device language. It
 * then builds resultBitmap as the original plus the stamp when show is true. toggleSign switches
 * between a wider side-by-side layout and a plain original-size render. After each successful
 * switch it refits the view matrix to the new result size.
 */
package com.velvitia.photo.selfie.surface;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.View;

import com.bbteam.photo.selfie.R;
import com.velvitia.base.util.ImageUtil;
import com.velvitia.photo.selfie.face.FaceMesh;
import com.velvitia.photo.selfie.util.AppConfig;

import java.util.Locale;

public class SignSurface extends TransformController {
  final static String TAG = AppConfig.buildLogTag(SignSurface.class);

  Bitmap       originalBitmap  = null;
  Bitmap       resultBitmap    = null;
  Bitmap       signBitmap      = null;

  /**
   * Pixel gap used around both panels of the side-by-side layout and, doubled, as the stamp's
   * inset.
   */
  final static int SIGN_MARGIN = 10;
  /**
   * True while resultBitmap holds the side-by-side layout; toggleSign flips it only after a
   * successful rebuild.
   */
  boolean      signApplied     = false;
  boolean      drawSign        = false;

  public SignSurface(View view, Matrix matrix, Bitmap bitmapSource, FaceMesh maskSource, boolean show) {
    super(view, matrix, bitmapSource, maskSource);

    originalBitmap = Bitmap.createBitmap(bitmapSource.getWidth(), bitmapSource.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(originalBitmap);
    canvas.drawBitmap(bitmapSource, 0.0f, 0.0f, null);

    // The face warp is drawn into originalBitmap only here. The texture paint is cleared and its
    // source crop recycled right after this one bake.
    if (maskSource != null && maskSource.detected) {
      Bitmap skinClone = Bitmap.createBitmap(maskSource.faceRect.width(), maskSource.faceRect.height(), Bitmap.Config.ARGB_8888);
      Canvas skinCanvas = new Canvas(skinClone);
      skinCanvas.drawBitmap(bitmapSource, -maskSource.faceRect.left, -maskSource.faceRect.top, null);
      createTexturePaint(skinClone);
      drawMesh(canvas, texturePaint);
      texturePaint = null;
      skinClone.recycle();
    }

    signBitmap = null;
    String deviceLang = view.getContext().getResources().getConfiguration().locale.getLanguage();
    // Korean devices get the sign_kr stamp; every other language gets sign_en.
    if (deviceLang.equals(new Locale("ko").getLanguage())) {
      signBitmap = BitmapFactory.decodeResource(view.getContext().getResources(), R.drawable.sign_kr);
    } else {
      signBitmap = BitmapFactory.decodeResource(view.getContext().getResources(), R.drawable.sign_en);
    }

    drawSign = show;
    resultBitmap = Bitmap.createBitmap(bitmapSource.getWidth(), bitmapSource.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas resultCanvas= new Canvas(resultBitmap);
    resultCanvas.drawBitmap(originalBitmap, 0.0f, 0.0f, null);

    if (drawSign) {
      drawSign(resultCanvas, originalBitmap.getWidth(), originalBitmap.getHeight());
    }
  }

  @Override public void draw(Canvas canvas) {
    if (bitmap == null) {
      return;
    }

    int cc = canvas.save();
    {
      canvas.concat(matrix);

      if (resultBitmap != null) {
        canvas.drawBitmap(resultBitmap, 0.0f, 0.0f, null);
      } else {
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
      }
    }
    canvas.restoreToCount(cc);
  }

  @Override public void initialize() {
    recycleBitmap(originalBitmap);
    recycleBitmap(resultBitmap);
    recycleBitmap(signBitmap);
  }

  /**
   * Rebuilds an original-size result with the stamp as chosen at construction, leaving signApplied
   * unchanged.
   */
  @Override public void reset() {
    if (originalBitmap == null || resultBitmap == null) {
      return;
    }

    Canvas canvas = new Canvas(resultBitmap);
    canvas.drawBitmap(originalBitmap, 0.0f, 0.0f, null);
    if (drawSign) {
      drawSign(canvas, originalBitmap.getWidth(), originalBitmap.getHeight());
    }
  }

  @Override public void release() {
  }

  @Override public void onModeChanged(boolean entered, int offset) {
  }

  /**
   * Replaces the result with a fresh original-size render, recycling the previous result only
   * after the new one is complete.
   */
  private boolean renderWithSign() {
    Bitmap render = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    if (render == null) {
      return false;
    }
    Canvas canvas = new Canvas(render);
    canvas.drawBitmap(originalBitmap, 0.0f, 0.0f, null);
    if (drawSign) {
      drawSign(canvas, render.getWidth(), render.getHeight());
    }

    recycleBitmap(resultBitmap);
    resultBitmap = render;

    return true;
  }

  private boolean composeTextSign(Activity activity, Context context, String text) {
    // The canvas holds two bitmap-wide panels with three margins across and two down. For a
    // 600x800 bitmap it is 1230x820, with the right panel at x = 1230 - 10 - 600 = 620.
    int w = (bitmap.getWidth() * 2) + (SIGN_MARGIN * 3);
    int h = bitmap.getHeight() + (SIGN_MARGIN * 2);

    Bitmap signLayer = loadTextBitmap(activity, context, text);
    // RGB_565 has no alpha channel, so the canvas is filled white before the panels are drawn.
    Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
    if (signLayer == null || result == null) {
      return false;
    }

    Canvas canvas = new Canvas(result);
    canvas.drawColor(Color.WHITE);
    canvas.drawBitmap(signLayer, SIGN_MARGIN, SIGN_MARGIN, null);
    // The loaded layer is needed only for this one draw.
    recycleBitmap(signLayer);
    canvas.drawBitmap(originalBitmap, result.getWidth() - SIGN_MARGIN - originalBitmap.getWidth(), SIGN_MARGIN, null);
    if (drawSign) {
      drawSign(canvas, result.getWidth(), result.getHeight());
    }

    recycleBitmap(resultBitmap);
    resultBitmap = result;

    return true;
  }

  /**
   * Places the stamp two margins in from the right and bottom edges. On a 600x800 canvas a 100x40
   * stamp lands at (480, 740).
   */
  private void drawSign(Canvas canvas, int w, int h) {
    if (signBitmap != null && !signBitmap.isRecycled()) {
      canvas.drawBitmap(signBitmap, w - SIGN_MARGIN * 2 - signBitmap.getWidth(), h - SIGN_MARGIN * 2 - signBitmap.getHeight(), null);
    }
  }

  public boolean toggleSign(Activity activity, Context context, String text) {
    boolean result = false;
    if (!signApplied) {
      result = composeTextSign(activity, context, text);
    } else {
      result = renderWithSign();
    }

    if (result) {
      signApplied = !signApplied;
      // The view is refitted to whichever size the new result has, wide or original.
      fitToView(resultBitmap.getWidth(), resultBitmap.getHeight());
    }
    return result;
  }

  private Bitmap loadTextBitmap(Activity activity, Context context, String text) {
    Bitmap.Config config = Bitmap.Config.ARGB_8888;
    Bitmap decoded = ImageUtil.loadBitmap(context, text, AppConfig.computeLayoutSize(activity), config);
    if (decoded == null) {
      return null;
    }

    // A decoded bitmap whose config cannot be reported is redrawn into an ARGB_8888 copy, and the
    // decoded one is recycled.
    if (decoded.getConfig() == null) {
      Bitmap converted = Bitmap.createBitmap(decoded.getWidth(), decoded.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(converted);
      canvas.drawBitmap(decoded, 0, 0, null);
      decoded.recycle();
      decoded = converted;
    }

    return decoded;
  }

  public void fitToView(int width, int height) {
    // A view that has not been laid out yet has zero size, which would make the scale below divide
    // by zero.
    if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
      return;
    }

    Matrix fitToScreen = new Matrix();
    {
      fitToScreen.reset();
      // The content is centred first, then scaled about the view centre by the smaller ratio so it
      // fits both ways. For a 1080x1920 view and a 1230x820 result, this translates by (-75, 550)
      // and scales by min(0.878, 2.341) = 0.878.
      int initialX = (view.getWidth() / 2) - (width / 2);
      int initialY = (view.getHeight() / 2) - (height / 2);
      fitToScreen.postTranslate(initialX, initialY);

      float scale = Math.min(
          (float) view.getWidth() / width,
          (float) view.getHeight() / height);
      fitToScreen.postScale(scale, scale, view.getWidth() / 2, view.getHeight() / 2);
    }
    saveSnapshot(fitToScreen);
  }

}
