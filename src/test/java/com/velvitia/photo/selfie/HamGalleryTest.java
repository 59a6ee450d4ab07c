/*
 * Tests the gallery activity against a fake media provider. setUp fills MediaRows with three rows
 * in two buckets, Camera and Screens, each pointing at an empty file, and registers the provider
 * under the authority "media". The start helper grants storage permission, builds the activity and
 * waits for mediaItems to be set. The tests then read the pager, the all-photos grid, the folder
 * list and the recent grid. They tap items and check the intents started for HamPhotos or
 * ProcessActivity, or the dialog shown for a row without a path.
 */
package com.velvitia.photo.selfie;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.bbteam.photo.selfie.R;
import com.velvitia.photo.selfie.util.FaceDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HamGalleryTest {
    File dir;

    @Before
    public void setUp() throws Exception {
        dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // The rows are static, so they are cleared first to keep an earlier test's rows out. Any
        // row a test adds after setUp must be added before start is called.
        MediaRows.rows.clear();
        MediaRows.add(1, photo("a1.jpg"), "Camera");
        MediaRows.add(2, photo("a2.jpg"), "Camera");
        MediaRows.add(3, photo("b1.jpg"), "Screens");
        Robolectric.setupContentProvider(MediaRows.class, "media");
    }

    String photo(String name) throws Exception {
        File file = new File(dir, name);
        // An empty file is enough because these tests read paths, not pixels.
        new FileOutputStream(file).close();
        return file.getPath();
    }

    HamGallery start() throws Exception {
        // Granting before setup lets the activity load straight away instead of asking for
        // permission, a case permissionThenTabs checks separately.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final HamGallery gallery = Robolectric.buildActivity(HamGallery.class).setup().get();
        Wait.until(() -> gallery.mediaItems != null);
        return gallery;
    }

    RecyclerView grid(HamGallery gallery, int id) {
        RecyclerView grid = (RecyclerView) gallery.findViewById(id);
        // Without a measure and layout the RecyclerView has no child views, so taps by position
        // would find nothing. A 480x800 layout leaves room for the first items.
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 800);
        return grid;
    }

    @Test
    public void permissionThenTabs() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final HamGallery gallery = Robolectric.buildActivity(HamGallery.class).setup().get();
        // With permission denied no pager adapter is set, and the only permission requested is
        // read storage.
        assertNull(((ViewPager) gallery.findViewById(R.id.hg_pager)).getAdapter());
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(gallery).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        gallery.onRequestPermissionsResult(PermissionActivity.REQUEST_CODE_STORAGE,
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Wait.until(() -> gallery.mediaItems != null);
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.hg_pager);
        assertEquals("All photos", pager.getAdapter().getPageTitle(1));
        assertEquals(3, ((RecyclerView) gallery.findViewById(R.id.fa_recyc_grid)).getAdapter().getItemCount());
        // Three photos give three grid items, and two buckets give two folder rows.
        assertEquals(2, ((ListView) gallery.findViewById(R.id.fd_listview_directory)).getAdapter().getCount());
    }

    @Test
    public void albumShowsOneFolderAndGoesBack() throws Exception {
        HamGallery gallery = start();
        gallery.updateFragmentList();
        ListView folders = (ListView) gallery.findViewById(R.id.fd_listview_directory);
        folders.performItemClick(null, 0, 0); // newest first: Screens
        RecyclerView grid = grid(gallery, R.id.fd_recyc_grid);
        assertEquals(android.view.View.VISIBLE, grid.getVisibility());
        assertEquals(2, grid.getAdapter().getItemCount()); // the back tile and the one photo of Screens

        // Position 1 is the Screens photo; position 0 is the back tile, which is tapped further
        // down.
        Wait.tap(grid, 1);
        Intent intent = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(HamPhotos.class.getName(), intent.getComponent().getClassName());
        // The path and bucket go out as g_path and g_bucket, the same extras HamPhotosTest passes
        // in.
        assertEquals(new File(dir, "b1.jpg").getPath(), intent.getStringExtra("g_path"));
        assertEquals("Screens", intent.getStringExtra("g_bucket"));

        Wait.tap(grid, 0);
        assertEquals(android.view.View.GONE, grid.getVisibility());
        assertEquals(android.view.View.VISIBLE, folders.getVisibility());

        // A result for a bucket with no rows leaves the list of three photos unchanged.
        gallery.onResult(0, "Nowhere"); // a folder with no photo left
        assertEquals(3, gallery.mediaItems.size());
    }

    @Test
    public void photoWithoutPathIsRefused() throws Exception {
        // A row with a null path in its own bucket, which the tap below treats as the newest photo
        // and so the first tile of the all-photos grid.
        MediaRows.add(4, null, "Cloud");
        HamGallery gallery = start();
        RecyclerView all = grid(gallery, R.id.fa_recyc_grid);
        Wait.tap(all, 0); // the newest photo
        // No activity starts for the pathless row; instead a dialog shows the unsupport_format
        // message.
        assertNull(shadowOf(gallery).getNextStartedActivityForResult());
        android.app.Dialog latest = ShadowDialog.getLatestDialog();
        assertNotNull(latest);
        assertEquals(gallery.getString(R.string.unsupport_format),
                ((TextView) latest.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void recentTabOpensEditorWithStoredFace() throws Exception {
        FaceDatabase db = new FaceDatabase(RuntimeEnvironment.getApplication()).open();
        String path = photo("edited.jpg");
        // Stores one face for the file with width 30 and height 40, and the recent grid is
        // expected to show exactly this entry.
        db.saveFace(path, "1,2,3", "4,5", 30, 40);
        db.close();
        final HamGallery gallery = start();
        final RecyclerView recent = (RecyclerView) gallery.findViewById(R.id.fr_recyc_grid);
        Wait.until(() -> recent.getAdapter() != null && recent.getAdapter().getItemCount() == 1);
        // The grid is laid out only once its adapter has the item, so the tap finds a child view.
        grid(gallery, R.id.fr_recyc_grid);
        Wait.tap(recent, 0);
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ProcessActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(path, intent.getData().getPath());
        assertTrue(intent.getBooleanExtra("detect_face", false));
        assertEquals("1,2,3", intent.getStringExtra("data_array"));
        assertEquals(40, intent.getIntExtra("height", 0));

        // another photo edited in place of the first: the same count, a new list
        new File(path).delete();
        final String other = photo("edited2.jpg");
        db.open().saveFace(other, "1,2,3", "4,5", 30, 40);
        db.close();
        // The loader is told directly that its content changed, so the reload does not depend on a
        // database notification.
        gallery.getSupportLoaderManager().getLoader(R.id.loader_id_recent_media).onContentChanged();
        Wait.until(() -> other.equals(((com.velvitia.photo.selfie.fragment.RecentPhotosAdapter) recent.getAdapter()).getItemAt(0).uri.getPath()));
    }
}
