/*
 * Loads every image row from external media storage in the background as MediaStoreData entries,
 * newest date taken first. It follows the support loader lifecycle: starting delivers any cached
 * list and forces a load when needed, stopping cancels the load, and reset drops the cache. While
 * it is loading, one content observer watches the image and video URIs so changes can trigger
 * reloads. The observing flag allows one registration per start and makes unregistering safe to
 * repeat.
 */
package com.velvitia.photo.selfie.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaStoreLoader extends AsyncTaskLoader<List<MediaStoreData>> {


    /**
     * True between registerObservers and unregisterObservers; it stops both from repeating.
     */
    private boolean observing = false;
    /**
     * ForceLoadContentObserver calls onContentChanged, which reloads while started or marks the
     * content as changed for the next start.
     */
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

    /**
     * Column order here does not matter, because queryMediaStore looks each column up by name.
     */
    private static final String[] PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Images.ImageColumns.ORIENTATION
    };
    private List<MediaStoreData> cachedItems;

    public MediaStoreLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(List<MediaStoreData> data) {
        deliverList(data);
    }

    public void deliverList(List<MediaStoreData> data) {
        // Results that arrive after reset or while stopped are dropped instead of delivered.
        if (!isReset() && isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // Cached results go out at once. A fresh load follows when there is no cache or
        // takeContentChanged() returns true. Observers register either way.
        if (cachedItems != null) {
            deliverList(cachedItems);
        }
        if (takeContentChanged() || cachedItems == null) {
            forceLoad();
        }
        registerObservers();
    }

    @Override
    protected void onStopLoading() {
        // Cancelling leaves the observers registered; only onReset and onAbandon remove them.
        cancelLoad();
    }

    /**
     * Order is superclass reset, then onStopLoading(), then dropping the cache so the next start reloads, then
     * removing the observers.
     */
    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        cachedItems = null;
        unregisterObservers();
    }


    @Override
    protected void onAbandon() {
        super.onAbandon();
        unregisterObservers();
    }

    public List<MediaStoreData> queryImagesSorted() {
        List<MediaStoreData> gds = queryImages();
        // Comparing two's date to one's sorts in descending order, e.g. dates 100 and 200 put 200
        // first.
        Collections.sort(gds, new Comparator<MediaStoreData>() {
            @Override
            public int compare(MediaStoreData one, MediaStoreData two) {
                return compareByDateTaken(one, two);
            }

            public int compareByDateTaken(MediaStoreData one, MediaStoreData two) {
                return Long.valueOf(two.dateTaken).compareTo(one.dateTaken);
            }

        });
        return gds;
    }

    @Override
    public List<MediaStoreData> loadInBackground() {
        return queryImagesSorted();
    }


    /* Query Images */
    private List<MediaStoreData> queryImages() {
        // DATE_MODIFIED is passed as the dateAddedKey sort key, so the cursor is newest-modified
        // first until the date-taken sort reorders it.
        return queryMediaStore(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                PROJECTION,
                MediaStore.Images.ImageColumns.DATE_MODIFIED,
                MediaStore.Files.FileColumns._ID,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.DATE_MODIFIED,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.ORIENTATION,
                MediaStoreData.MediaType.IMAGE);
    }

    private List<MediaStoreData> queryMediaStore(
            Uri externalContentUri,
            String[] projection,
            String dateAddedKey,
            String idKey,
            String dateTakenKey,
            String dateModifiedKey,
            String mimeTypeKey,
            String bucketDisplayNameKey,
            String orientationKey,
            MediaStoreData.MediaType type) {

        List<MediaStoreData> items = new ArrayList<MediaStoreData>();
        ContentResolver contentResolver = getContext().getContentResolver();

        // No selection is given, so all rows of the URI are returned.
        Cursor cursor = contentResolver.query(externalContentUri, projection, null, null, dateAddedKey + " DESC");
        if (cursor != null) {
            try {
                // The id, date and orientation columns must exist or an IllegalArgumentException
                // is thrown. Mime type and bucket name use getColumnIndex, which gives -1 when a
                // column is absent.
                int idIndex = cursor.getColumnIndexOrThrow(idKey);
                int dateTakenIndex = cursor.getColumnIndexOrThrow(dateTakenKey);
                int dateModifiedIndex = cursor.getColumnIndexOrThrow(dateModifiedKey);
                int mimeTypeIndex = cursor.getColumnIndex(mimeTypeKey);
                int bucketDisplayNameIndex = cursor.getColumnIndex(bucketDisplayNameKey);
                int orientationIndex = cursor.getColumnIndexOrThrow(orientationKey);
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(idIndex);

                    long dateTaken = cursor.getLong(dateTakenIndex);
                    String mimeType = cursor.getString(mimeTypeIndex);
                    String bucketDisplayName = cursor.getString(bucketDisplayNameIndex);
                    long dateModified = cursor.getLong(dateModifiedIndex);
                    int orientation = cursor.getInt(orientationIndex);

                    Uri uri = Uri.withAppendedPath(externalContentUri, Long.toString(id));
                    items.add(new MediaStoreData(
                            id, //rowId
                            uri,
                            bucketDisplayName,
                            mimeType,
                            dateTaken,
                            dateModified,
                            orientation,
                            type));
                }
            } finally {
                // Closed in finally, so an exception while reading still releases the cursor.
                cursor.close();
            }
        }

        return items;
    }

    private void registerObservers() {
        if (!observing) {
            ContentResolver resolver = getContext().getContentResolver();
            // One observer watches both images and video. notifyForDescendants is false, so
            // changes reported only on a single item's URI below these do not trigger it.
            resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, observer);
            resolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, observer);
            observing = true;
        }
    }

    private void unregisterObservers() {
        if (observing) {
            observing = false;
            getContext().getContentResolver().unregisterContentObserver(observer);
        }
    }

}
