/*
 * Tests the photo pager reached from the gallery. writePhoto makes half-red JPEGs with set
 * modification times, and three of them go into one album folder beside a text file. The activity
 * is opened on the middle photo and recreated. Its crop button, the page's crop-edit button and
 * the wait for the face search are then driven in order until the editor intent appears. The saved
 * crop is decoded and checked for its size and its two coloured halves, and the pager must finish
 * with the crop's path as its result.
 */
package com.velvitia.photo.selfie;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;

import com.bbteam.photo.selfie.R;
import com.velvitia.photo.selfie.fragment.PhotoPageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HamPhotosTest {
    /** Writes a 400x300 JPEG, red on the left half and the given colour on the right. */
    static File writePhoto(File dir, String name, int color, long modified) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        new Canvas(bitmap).drawRect(0, 0, 200, 300, paint);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The modified time gives the photos an order, which the pager test relies on.
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void pagesThroughAlbumThenCropsAndOpensEditor() throws Exception {
        File album = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "album");
        album.mkdirs();
        // The times are 3000000, 2000000 and 1000000 ms, and two.jpg is expected at index 1. Only
        // three pages come from four files, so the text file is not paged.
        writePhoto(album, "one.jpg", Color.BLUE, 3000000);
        File two = writePhoto(album, "two.jpg", Color.GREEN, 2000000);
        writePhoto(album, "three.jpg", Color.BLUE, 1000000);
        new File(album, "notes.txt").createNewFile();
        // the native decoder is set up on this thread before the pages decode on theirs
        BitmapFactory.decodeFile(two.getPath());

        Intent start = new Intent(RuntimeEnvironment.getApplication(), HamPhotos.class)
                .putExtra("g_type", 1).putExtra("g_path", two.getPath()).putExtra("g_bucket", "album");
        ActivityController<HamPhotos> controller = Robolectric.buildActivity(HamPhotos.class, start).setup();
        controller.recreate(); // turned: the pages are made again, each with its photo
        final HamPhotos photos = controller.get();
        ViewPager pager = (ViewPager) photos.findViewById(R.id.hp_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        final PhotoPageFragment page = photos.currentPage();
        assertEquals(two.getPath(), page.getPath());
        // The crop buttons are driven only once the page has a view and is not yet marked edited.
        Wait.until(() -> !page.isEdited() && page.getView() != null);

        photos.findViewById(R.id.hp_btn_crop).performClick();
        page.getView().findViewById(R.id.fp_linbtn_crop_edit).performClick(); // ignored while the face is sought
        assertNull(shadowOf(photos).getNextStartedActivity());
        // Crop edit can work only after the progress view is hidden and the crop toolbox is
        // visible.
        Wait.until(() -> photos.findViewById(R.id.hp_progress).getVisibility() != android.view.View.VISIBLE
                && page.getView().findViewById(R.id.fp_lin_toolbox_crop).getVisibility() == android.view.View.VISIBLE);
        page.getView().findViewById(R.id.fp_linbtn_crop_edit).performClick();

        Intent editor = shadowOf(photos).getNextStartedActivity();
        assertEquals(ProcessActivity.class.getName(), editor.getComponent().getClassName());
        Bitmap saved = BitmapFactory.decodeFile(editor.getData().getPath());
        // no face detector: the default box, 60% of the photo around its centre
        assertEquals(240, saved.getWidth(), 1);
        assertEquals(180, saved.getHeight(), 1);
        // A centred 60% of 400x300 spans x 80 to 320. Crop x 20 is therefore photo x 100, in the
        // red half, and crop x 220 is photo x 300, in the green half.
        assertTrue(Color.red(saved.getPixel(20, 90)) > 200);
        assertTrue(Color.green(saved.getPixel(220, 90)) > 200);

        assertTrue(photos.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(photos).getResultCode());
        // The pager reports the crop's path back under HamGallery.EXTRA_START_PATH.
        assertEquals(editor.getData().getPath(), shadowOf(photos).getResultIntent().getStringExtra(HamGallery.EXTRA_START_PATH));
    }
}
