/*
 * A fake content provider that serves image rows that tests register through add. query builds a
 * MatrixCursor from a fixed seven-column layout, keeping only the requested columns in the
 * requested order. The static rows list is shared by every instance and persists from one query to
 * the next.
 */
package com.velvitia.photo.selfie;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Test media store: image rows that tests add, served under the "media" authority.
 */
public class MediaRows extends ContentProvider {
    /**
     * Each row follows the column order in query: id, date taken, date modified, MIME type,
     * bucket, orientation and data path.
     */
    static final List<Object[]> rows = new ArrayList<Object[]>();

    /** Adds an image row: id, file path (null for none) and bucket. */
    public static void add(long id, String path, String bucket) {
        // Both dates are 1000 + id, so a larger id gets later dates. For example, id 5 gives 1005
        // for both. Orientation is always 0.
        rows.add(new Object[] {id, 1000 + id, 1000 + id, "image/jpeg", bucket, 0, path});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.DATA};
        List<String> names = java.util.Arrays.asList(columns);
        // projection must not be null, because its length sizes every output row.
        MatrixCursor cursor = new MatrixCursor(projection);
        String last = uri.getLastPathSegment();
        for (Object[] row : rows) {
            // An all-digit last segment, as in an item URI ending in 42, selects only the row with
            // that id. Any other last segment returns every row. selection, its arguments and
            // sortOrder are not applied.
            if (!last.matches("\\d+") || last.equals(String.valueOf(row[0]))) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // A requested name outside the seven gives indexOf −1, which throws
                    // ArrayIndexOutOfBoundsException.
                    values[i] = row[names.indexOf(projection[i])];
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
