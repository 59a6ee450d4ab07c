/*
 * End-to-end Robolectric tests of the editor modes, using helpers from ProcessActivityTest. Before
 * each test the shared photo is rewritten with a dark spot at SPOT. Each test opens the photo with
 * face points, presses buttons, and compares saved bitmaps before and after by region means,
 * red-green balance and roughness. Face point ids are turned into photo pixels through the
 * surface's FaceMesh. One test builds surfaces with no face and checks that they leave the photo
 * unchanged.
 */
package com.velvitia.photo.selfie;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.bbteam.photo.selfie.R;
import com.velvitia.photo.selfie.face.FaceMesh;
import com.velvitia.photo.selfie.surface.BeautySurface;
import com.velvitia.photo.selfie.surface.BlemishSurface;
import com.velvitia.photo.selfie.surface.CosmeticSurface;
import com.velvitia.photo.selfie.surface.WarpSurface;
import com.velvitia.photo.selfie.util.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static com.velvitia.photo.selfie.ProcessActivityTest.edit;
import static com.velvitia.photo.selfie.ProcessActivityTest.mean;
import static com.velvitia.photo.selfie.ProcessActivityTest.openWithFacePoints;
import static com.velvitia.photo.selfie.ProcessActivityTest.roughness;
import static com.velvitia.photo.selfie.ProcessActivityTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Editor modes 5-9, each from the mode button to the saved JPEG.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorModesTest {
    /**
     * The centre of the blemish dot. The tests treat the photo as 300 x 400.
     */
    static final PointF SPOT = new PointF(150, 160);
    /**
     * Used only for its photo file and its setup; the static helpers are imported from the same
     * class.
     */
    ProcessActivityTest photos = new ProcessActivityTest();

    /** The test photo with a dark blemish at SPOT. */
    @Before
    public void writePhoto() throws Exception {
        photos.writePhoto();
        // The bitmap is decoded and then copied as mutable ARGB_8888, because a Canvas needs a
        // mutable bitmap. The PNG rewrite keeps the spot's colour exact, since PNG is lossless.
        Bitmap bitmap = BitmapFactory.decodeFile(photos.photo.getPath()).copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(40, 30, 30));
        new Canvas(bitmap).drawCircle(SPOT.x, SPOT.y, 5, paint);
        try (FileOutputStream out = new FileOutputStream(photos.photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static PointF imagePoint(ProcessActivity editor, int id) {
        FaceMesh face = editor.surface.getFaceInfoBundle();
        PointF p = face.meshes.source.getPoint(id);
        // Mesh points are relative to the face rectangle, so its top-left corner is added. A point
        // (20,30) in a rectangle starting at (100,50) becomes (120,80).
        return new PointF(p.x + face.faceRect.left, p.y + face.faceRect.top);
    }

    static float[] around(Bitmap bitmap, PointF p, int r) {
        // The square is centred on p and truncated to whole pixels. With r=4 at (74.6, 80.2), the
        // corners are (70,76) and (78,84).
        return mean(bitmap, (int) p.x - r, (int) p.y - r, (int) p.x + r, (int) p.y + r);
    }

    /** Red rises against green around where, and not around elsewhere. */
    static void assertRedder(Bitmap before, Bitmap after, PointF where, int r, PointF elsewhere) {
        float[] b = around(before, where, r), a = around(after, where, r);
        // Redness is red minus green. It must rise by more than 5 at the target, while at the
        // reference point a 3 px square may change by at most 3.
        assertTrue(a[0] - a[1] > b[0] - b[1] + 5);
        b = around(before, elsewhere, 3);
        a = around(after, elsewhere, 3);
        assertEquals(b[0] - b[1], a[0] - a[1], 3);
    }

    @Test
    public void blushColoursTheCheeks() throws Exception {
        ProcessActivity editor = openWithFacePoints(photos.photo);
        Bitmap before = save(editor);
        // the mode opens with its first colour, and Save writes what Apply showed
        Bitmap after = edit(editor, R.id.process_btn_mode5);
        // The second assert also requires red itself to rise, so a drop in green alone would not
        // pass.
        assertRedder(before, after, imagePoint(editor, 74), 4, imagePoint(editor, 16));
        assertTrue(around(after, imagePoint(editor, 74), 4)[0] > around(before, imagePoint(editor, 74), 4)[0]);
    }

    @Test
    public void aBeautyLookColoursCheeksAndLips() throws Exception {
        ProcessActivity editor = openWithFacePoints(photos.photo);
        Bitmap before = save(editor);
        Bitmap after = edit(editor, R.id.process_btn_mode1, R.id.process_btn_look_pink);
        assertRedder(before, after, imagePoint(editor, 74), 4, imagePoint(editor, 16));
        PointF lips = imagePoint(editor, 71);
        lips.offset(0, -2);
        // Only a mean change above 3 is required of the lip area here, whatever its hue.
        assertTrue(ProcessActivityTest.meanDifference(before, after, (int) lips.x - 2, (int) lips.y - 2,
                (int) lips.x + 2, (int) lips.y + 2) > 3);
    }

    @Test
    public void lipColourTintsTheLips() throws Exception {
        ProcessActivity editor = openWithFacePoints(photos.photo);
        Bitmap before = save(editor);
        Bitmap after = edit(editor, R.id.process_btn_mode8, R.id.process_btn_lips_red);
        PointF lips = imagePoint(editor, 71);
        lips.offset(0, -2);
        // Point 39 is the reference whose red-green balance must stay the same.
        assertRedder(before, after, lips, 2, imagePoint(editor, 39));
    }

    @Test
    public void surfacesWithoutAFaceDrawAndKeepThePhoto() throws Exception {
        android.view.View view = new android.view.View(RuntimeEnvironment.getApplication());
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        // With no face data, each surface only has to construct, draw, release or animate without
        // throwing, and the centre pixel of the grey photo must stay grey.
        Bitmap photo = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GRAY);
        Canvas screen = new Canvas(Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888));
        new CosmeticSurface(view, matrix, photo, null).draw(screen);
        new WarpSurface(view, matrix, photo, null).release();
        BeautySurface beauty = new BeautySurface(view, matrix, photo, null);
        beauty.applySkinTune(6);
        beauty.loadFace(1, "", RuntimeEnvironment.getApplication());
        Thread.sleep(450);
        beauty.updateAnimation(); // the preset's animation ends
        BlemishSurface blemish = new BlemishSurface(view, matrix, photo, null);
        blemish.initialize();
        blemish.draw(screen);
        assertEquals(Color.GRAY, photo.getPixel(15, 20));
    }

    @Test
    public void figureBlursAroundTheShape() throws Exception {
        ProcessActivity editor = openWithFacePoints(photos.photo);
        Bitmap before = save(editor);
        editor.findViewById(R.id.process_btn_mode6).performClick();
        // Cancelling the mode must restore the photo: the mean difference over the whole 300 x 400
        // area must be below 1.
        editor.findViewById(R.id.process_btn_cancel).performClick();
        assertTrue(ProcessActivityTest.meanDifference(before, save(editor), 0, 0, 300, 400) < 1);
        Bitmap after = edit(editor, R.id.process_btn_mode6);
        // outside the centred circle the photo is blurred, inside it stays sharp
        assertTrue(roughness(after, 5, 5, 40, 40) < roughness(before, 5, 5, 40, 40) * 0.5);
        assertTrue(roughness(after, 140, 190, 160, 210) > roughness(before, 140, 190, 160, 210) * 0.8);
    }

    @Test
    public void blemishTakesTheColourAroundItAndUndoes() throws Exception {
        ProcessActivity editor = openWithFacePoints(photos.photo);
        editor.findViewById(R.id.process_btn_mode7).performClick();
        // the photo is fitted into the view, centred
        float scale = Math.min(editor.surface.getWidth() / 300f, editor.surface.getHeight() / 400f);
        float x = (SPOT.x - 150) * scale + editor.surface.getWidth() / 2f;
        float y = (SPOT.y - 200) * scale + editor.surface.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        editor.surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        editor.surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // One tap is enough to record an edit that can be undone.
        assertTrue(editor.findViewById(R.id.process_btn_undo).isEnabled());

        editor.findViewById(R.id.process_btn_undo).performClick();
        assertFalse(editor.surface.isShareReady());
        // the ring moves back to the clone source before the next touch is taken
        Wait.until(() -> { editor.surface.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
            return !editor.surface.getDrawer().isAnimating(); });
        editor.surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        editor.surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        editor.findViewById(R.id.process_btn_apply).performClick();
        Bitmap after = save(editor);
        float[] spot = around(after, SPOT, 2);
        float[] skin = mean(after, 120, 150, 130, 170);
        // The spot, drawn at rgb(40,30,30), must now match the nearby skin sample at x 120-130, y
        // 150-170, within 25 in red and in green.
        assertEquals(skin[0], spot[0], 25);
        assertEquals(skin[1], spot[1], 25);
    }

    @Test
    public void shareSavesTheSignAndTheBeforeAfterLayout() throws Exception {
        ProcessActivity editor = openWithFacePoints(photos.photo);
        editor.findViewById(R.id.process_btn_mode9).performClick();
        Bitmap signed = save(editor);
        // sign_en: a pink mark 20 px in from the bottom right corner
        float[] mark = mean(signed, 300 - 20 - 80, 400 - 20 - 25, 300 - 30, 400 - 25);
        assertTrue(mark[0] > 180 && mark[1] < 80);

        editor.findViewById(R.id.process_btn_before_after).performClick();
        Bitmap sideBySide = save(editor);
        // The expected width is 630: two 300 px photos plus 30 px.
        assertEquals(2 * 300 + 30, sideBySide.getWidth());

        // The sign preference is switched off, then mode 0 and mode 9 enter sharing again. The
        // corner sample, taken from the wider image's right edge, must then have green above 90,
        // which the pink mark's green below 80 could not give.
        PreferenceManager.getDefaultSharedPreferences(editor).edit().putBoolean(AppConfig.switchSetMarkKey, false).commit();
        editor.findViewById(R.id.process_btn_mode0).performClick();
        editor.findViewById(R.id.process_btn_mode9).performClick();
        editor.findViewById(R.id.process_btn_before_after).performClick();
        Bitmap unsigned = save(editor);
        float[] corner = mean(unsigned, unsigned.getWidth() - 20 - 80, 400 - 20 - 25, unsigned.getWidth() - 30, 400 - 25);
        assertTrue(corner[1] > 90);
    }
}
