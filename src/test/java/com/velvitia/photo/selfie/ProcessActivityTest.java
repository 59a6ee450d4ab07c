/*
 * Robolectric tests that drive the photo editor end to end. Before each test a noisy photo is
 * written. The editor opens on it and passes through the face-point screen, then tests tap mode
 * and tool buttons and save. Saved bitmaps are decoded and compared by threshold, not pixel by
 * pixel, using mean colour, neighbour roughness or mean channel difference over regions. save and
 * edit expect an editor that openWithFacePoints has already brought to a state with face info.
 */
package com.velvitia.photo.selfie;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bbteam.photo.selfie.R;
import com.velvitia.photo.selfie.surface.ResultSurfaceView;
import com.velvitia.photo.selfie.util.FaceDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProcessActivityTest {
    /**
     * Rewritten before every test in the app's external files directory.
     */
    File photo;

    /** A 300x400 photo: grey-beige with fine noise, so that smoothing and shaping show. */
    @Before
    public void writePhoto() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        // A fixed seed gives the same pixels on every run, which keeps the thresholds stable.
        Random random = new Random(1);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 300; x++) {
                int n = random.nextInt(40) - 20;
                // n lies in −20..19 and is added to all three channels. x/10 adds up to 29 to red
                // across the width, and y/20 adds up to 19 to blue down the height. For example,
                // pixel (100, 200) with n = 0 becomes rgb(160, 120, 110).
                bitmap.setPixel(x, y, Color.rgb(150 + n + x / 10, 120 + n, 100 + n + y / 20));
            }
        }
        photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "face.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // PNG is lossless, so the editor reads back exactly these pixels; the quality argument
            // has no effect for PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Opens the editor as the gallery does; no face is found, so the face points are placed. */
    static ProcessActivity openWithFacePoints(File photo) throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ProcessActivity.class)
                .setDataAndType(Uri.fromFile(photo), "image/*");
        final ProcessActivity editor = Robolectric.buildActivity(ProcessActivity.class, open).setup().get();
        Wait.until(() -> !editor.busy);
        // With the stub detector finding no face, the editor's next activity-for-result must be
        // the face-point screen, and the assert checks this.
        Intent points = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(FacePointActivity.class.getName(), points.getComponent().getClassName());

        final FacePointActivity facePoints = Robolectric.buildActivity(FacePointActivity.class, points).setup().get();
        Wait.until(() -> !facePoints.loading);
        for (int step = 0; step < 3; step++) {
            facePoints.findViewById(R.id.facepoint_linbtn_ok).performClick();
        }
        // Robolectric does not pass results between separately built activities, so the face-point
        // result is handed to the editor here by hand.
        shadowOf(editor).receiveResult(points, Activity.RESULT_OK, shadowOf(facePoints).getResultIntent());
        assertTrue(editor.surface.hasFaceInfo());
        return editor;
    }

    static Bitmap save(ProcessActivity editor) {
        editor.findViewById(R.id.process_btn_save).performClick();
        // savedPath must be set by the save click; the file is decoded into a new bitmap.
        assertNotNull(editor.savedPath);
        return BitmapFactory.decodeFile(editor.savedPath);
    }

    /** Taps the buttons in turn, applies the mode and saves. */
    static Bitmap edit(ProcessActivity editor, int... buttons) {
        for (int id : buttons) {
            editor.findViewById(id).performClick();
        }
        editor.findViewById(R.id.process_btn_apply).performClick();
        return save(editor);
    }

    /**
     * Averages each channel over the half-open rectangle [left, right) × [top, bottom). For
     * example, 100..200 × 150..250 gives n = 10000. A zero-area rectangle gives NaN.
     */
    static float[] mean(Bitmap bitmap, int left, int top, int right, int bottom) {
        float[] sum = new float[3];
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int c = bitmap.getPixel(x, y);
                sum[0] += Color.red(c);
                sum[1] += Color.green(c);
                sum[2] += Color.blue(c);
            }
        }
        int n = (right - left) * (bottom - top);
        return new float[] {sum[0] / n, sum[1] / n, sum[2] / n};
    }

    @Test
    public void facePointsAreKeptForTheRecentList() throws Exception {
        ProcessActivity editor = openWithFacePoints(photo);
        FaceDatabase db = new FaceDatabase(RuntimeEnvironment.getApplication()).open();
        Cursor row = db.getFacesByPath(photo.getPath());
        assertTrue(row.moveToFirst());
        // Column 5 must hold 300, the width of the photo written in writePhoto.
        assertEquals(300, row.getInt(5));
        row.close();
        db.close();
        assertEquals(ResultSurfaceView.MODE_0, editor.mode);
    }

    @Test
    public void warmRaisesRedAgainstBlue() throws Exception {
        ProcessActivity editor = openWithFacePoints(photo);
        Bitmap before = save(editor);
        Bitmap after = edit(editor, R.id.process_btn_mode4, R.id.process_linbtn_enhance_warm);
        float[] b = mean(before, 100, 150, 200, 250);
        float[] a = mean(after, 100, 150, 200, 250);
        // The red-to-blue ratio over the centre square must rise by more than 5%. A before ratio
        // of 160/110 ≈ 1.45 needs more than about 1.53 after.
        assertTrue(a[0] / a[2] > b[0] / b[2] * 1.05);
    }

    @Test
    public void touchingTheBarSetsTheStrength() throws Exception {
        ProcessActivity editor = openWithFacePoints(photo);
        editor.findViewById(R.id.process_btn_mode4).performClick();
        editor.findViewById(R.id.process_linbtn_enhance_warm).performClick();
        View bar = editor.strengthBar;
        // Gives the bar a 40 × 400 size so that touch y positions map onto progress.
        bar.layout(0, 0, 40, 400);
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 200, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 20, 320, 0));
        // Progress follows the last touch y, not the down point. With the height rule tested in
        // AdAndBarTest, (400 − 320) / 400 × 100 gives 20 for a maximum of 100. The surface's
        // progress must match the bar.
        assertEquals(20, editor.strengthBar.getProgress());
        assertEquals(20, editor.surface.getProgressX());
    }

    static float meanDifference(Bitmap one, Bitmap two, int left, int top, int right, int bottom) {
        float sum = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int a = one.getPixel(x, y), b = two.getPixel(x, y);
                sum += Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                        + Math.abs(Color.blue(a) - Color.blue(b));
            }
        }
        // Mean absolute channel difference on a 0..255 scale, averaged over the pixels and three
        // channels.
        return sum / ((right - left) * (bottom - top) * 3);
    }

    /** Mean difference of neighbouring pixels: the photo's fine noise. */
    static float roughness(Bitmap bitmap, int left, int top, int right, int bottom) {
        float sum = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                // Reads x + 1, so right must stay below the bitmap width. Green alone is enough
                // because the noise is added equally to every channel.
                sum += Math.abs(Color.green(bitmap.getPixel(x, y)) - Color.green(bitmap.getPixel(x + 1, y)));
            }
        }
        return sum / ((right - left) * (bottom - top));
    }

    @Test
    public void viewModeSavesThePhotoAsItIs() throws Exception {
        Bitmap saved = save(openWithFacePoints(photo));
        Bitmap original = BitmapFactory.decodeFile(photo.getPath());
        assertEquals(original.getWidth(), saved.getWidth());
        // Besides equal width, only a mean difference under 6 is required over 50..250 × 50..300,
        // not exact equality.
        assertTrue(meanDifference(original, saved, 50, 50, 250, 300) < 6);
    }

    @Test
    public void beautySmoothsTheSkin() throws Exception {
        ProcessActivity editor = openWithFacePoints(photo);
        Bitmap before = save(editor);
        Bitmap after = edit(editor, R.id.process_btn_mode1, R.id.process_btn_skin);
        // Smoothing must cut roughness in the centre square by more than 30%.
        assertTrue(roughness(after, 100, 150, 200, 250) < roughness(before, 100, 150, 200, 250) * 0.7);
    }

    @Test
    public void shapePresetReshapesTheFaceAndCancelRestoresIt() throws Exception {
        ProcessActivity editor = openWithFacePoints(photo);
        Bitmap before = save(editor);
        // The face rectangle is taken before reshaping and then used to compare inside the face
        // against the strip above it.
        android.graphics.Rect face = editor.surface.getFaceInfoBundle().faceRect;
        editor.findViewById(R.id.process_btn_mode2).performClick();
        editor.findViewById(R.id.process_btn_shape_preset).performClick();
        // Each poll draws the surface once onto a throwaway 10 × 10 canvas and ends only when the
        // drawer reports no animation.
        Wait.until(() -> { editor.surface.draw(new android.graphics.Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
            return !editor.surface.getDrawer().isAnimating(); });
        String shaped = editor.surface.getFaceInfoBundle().meshes.target.serializePoints();
        assertTrue(!shaped.equals(editor.surface.getFaceInfoBundle().meshes.source.serializePoints()));

        editor.findViewById(R.id.process_btn_cancel).performClick();
        // Cancel must leave the target mesh equal to the source.
        assertEquals(editor.surface.getFaceInfoBundle().meshes.source.serializePoints(),
                editor.surface.getFaceInfoBundle().meshes.target.serializePoints());

        editor.findViewById(R.id.process_btn_mode2).performClick();
        editor.findViewById(R.id.process_btn_shape_preset).performClick();
        Wait.until(() -> { editor.surface.draw(new android.graphics.Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
            return !editor.surface.getDrawer().isAnimating(); });
        editor.findViewById(R.id.process_btn_apply).performClick();
        Bitmap after = save(editor);
        assertTrue(meanDifference(before, after, face.left, face.top, face.right, face.bottom) > 3);
        // The area inside the face must change by more than 3, while the band above face.top − 5
        // must change by less than 3. Math.max keeps that band at least one row tall when the face
        // starts near the top.
        assertTrue(meanDifference(before, after, 0, 0, 300, Math.max(1, face.top - 5)) < 3);
    }

    @Test
    public void filterButtonsShowTheirPreviews() throws Exception {
        ProcessActivity editor = openWithFacePoints(photo);
        editor.findViewById(R.id.process_btn_mode3).performClick();
        Bitmap[] previews = new Bitmap[3];
        int[] buttons = {R.id.process_btn_filter_grey, R.id.process_btn_filter_sepia, R.id.process_btn_filter_smooth};
        for (int i = 0; i < 3; i++) {
            // Each button's left compound drawable, index 0, must be a BitmapDrawable holding its
            // preview, or the cast fails.
            previews[i] = ((BitmapDrawable) ((TextView) editor.findViewById(buttons[i])).getCompoundDrawables()[0]).getBitmap();
        }
        // The previews are treated as square, with the width used for both sides.
        int size = previews[0].getWidth();
        assertTrue(meanDifference(previews[0], previews[1], 0, 0, size, size) > 5);
        assertTrue(meanDifference(previews[1], previews[2], 0, 0, size, size) > 5);
        assertTrue(meanDifference(previews[0], previews[2], 0, 0, size, size) > 5);
    }

    @Test
    public void greyFilterTakesTheColourOut() throws Exception {
        ProcessActivity editor = openWithFacePoints(photo);
        editor.findViewById(R.id.process_btn_mode3).performClick();
        editor.findViewById(R.id.process_btn_filter_grey).performClick();
        // the preview follows the strength, as the saved photo does
        Bitmap full = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        editor.surface.getDrawer().draw(new android.graphics.Canvas(full));
        // With the grey filter chosen, strength 40 must change the drawn frame by a mean of more
        // than 3 from the full-strength frame.
        editor.surface.setStrength(40);
        Bitmap weaker = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        editor.surface.getDrawer().draw(new android.graphics.Canvas(weaker));
        assertTrue(meanDifference(full, weaker, 0, 0, 300, 400) > 3);
        editor.surface.setStrength(100);
        // Strength goes back to 100 first; edit with no buttons only applies and saves. All three
        // channel means must then lie within 4 of blue.
        float[] m = mean(edit(editor), 100, 150, 200, 250);
        assertEquals(m[0], m[2], 4);
        assertEquals(m[1], m[2], 4);
    }
}
