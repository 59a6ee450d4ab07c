/*
 * Runs a face record through its life in FaceDatabase. Two paths are saved, one is saved again to
 * update it, then rows are read back by recency and by path, and one is deleted.
 */
package com.velvitia.photo.selfie.util;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FaceDatabaseTest {
    @Test
    public void facesInAndOut() throws Exception {
        FaceDatabase db = new FaceDatabase(RuntimeEnvironment.getApplication()).open();
        assertTrue(db.saveFace("/a.jpg", "1,2", "3", 10, 20) > 0);
        // The 2 ms pauses keep the saves' times apart, so the newest-first order checked below is
        // decided.
        Thread.sleep(2);
        assertTrue(db.saveFace("/b.jpg", "5,6", "7", 30, 40) > 0);
        Thread.sleep(2);
        // A new path returns a positive value, while saving an existing path returns 0 and adds no
        // row, so the count stays at 2.
        assertEquals(0, db.saveFace("/a.jpg", "8,9", "0", 50, 60)); // the same path is updated

        Cursor recent = db.getRecentFaces();
        assertEquals(2, recent.getCount());
        recent.moveToFirst();
        // /a.jpg leads because its update was the latest save.
        assertEquals("/a.jpg", recent.getString(1)); // newest first
        recent.close();

        Cursor byPath = db.getFacesByPath("/a.jpg");
        byPath.moveToFirst();
        // Column 1 holds the path, columns 3 and 4 the two strings, and columns 5 and 6 the two
        // numbers, all taken from the latest save.
        assertEquals("8,9", byPath.getString(3));
        assertEquals("0", byPath.getString(4));
        assertEquals(50, byPath.getInt(5));
        assertEquals(60, byPath.getInt(6));
        byPath.close();

        // An empty path matches nothing and returns false.
        assertFalse(db.deleteFaceByPath(""));
        assertTrue(db.deleteFaceByPath("/b.jpg"));
        assertEquals(1, db.getRecentFaces().getCount());
        db.close();
    }
}
