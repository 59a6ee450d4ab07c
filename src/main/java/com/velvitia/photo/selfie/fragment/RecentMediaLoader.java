/*
 * Loader that reads recent photo paths from the face database in the background and turns them
 * into MediaStoreData entries. onStartLoading delivers cachedItems when it holds a list, and
 * forces a load when content has changed or no list is held. Results reach the host only while the
 * loader is started and not reset.
 */
package com.velvitia.photo.selfie.fragment;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import com.velvitia.base.util.DirectoryHelper;
import com.velvitia.photo.selfie.util.FaceDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecentMediaLoader extends AsyncTaskLoader {
    // Cached list of recent photos
    private List<MediaStoreData> cachedItems;
    protected Context appContext;

    @Override
    public void deliverResult(Object o) {
        // Passes the raw-typed Loader callback on to the typed overload below.
        deliverResult((List) o);
    }

    @Override
    public Object loadInBackground() {
        return loadMediaStore();
    }

    public RecentMediaLoader(Context context, Context appContext) {
        super(context);
        
        this.appContext = appContext;
    }

    public void deliverResult(final List<MediaStoreData> cachedItems) {
        // Results that arrive after a stop or reset are dropped.
        if (isReset() || !isStarted()) {
            return;
        }
        super.deliverResult(cachedItems);
    }

    @Override
    protected void onStartLoading() {
        if (cachedItems != null) {
            deliverResult(cachedItems);
        }
        if (takeContentChanged() || cachedItems == null) {
            forceLoad();
        }
    }

    /**
     * Cancels loading in the background
     */
    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Ensure the Loader is stopped
        super.onReset();
        
        // Cancel the load process
        onStopLoading();
        
        // Clear the content
        cachedItems = null;
    }

    /**
     * Reads the recent photos from the face database, keeping only
     * those whose files still exist
     */
    public List<MediaStoreData> loadMediaStore() {
        List<MediaStoreData> cachedMediaStoreDataList = null;
        // Returns null when appContext is null or the query has no rows. It returns an empty list
        // when rows exist but none of their files do, so callers must handle both.
        if (appContext != null) {
        	FaceDatabase db = new FaceDatabase(appContext);
        	
			db.open();
			Cursor c = db.getRecentFaces();
			if (c.getCount() == 0) {
				c.close(); db.close();
			} else {
				c.moveToFirst();
		        cachedMediaStoreDataList  = new ArrayList<MediaStoreData>();
		        while (!c.isAfterLast()) {
		        	// Column 0 is read as the id and column 1 as the file path.
		        	long id = c.getLong(0);
		        	String path = c.getString(1);
		        	if (DirectoryHelper.fileExists(path)) {
				        Uri uri = Uri.fromFile(new File(path));
				        
				        // Create a new MediaStoreData entry for this file
				        MediaStoreData mediaAudio = new MediaStoreData(id, uri, "recent", "image", 0L, 0L, 0, MediaStoreData.MediaType.IMAGE);
				
				        // Add it to the list
				        cachedMediaStoreDataList.add(mediaAudio);
		        	}
		        	// The cursor advances whether or not the file exists, so missing files are
		        	// simply skipped.
		        	c.moveToNext();
				}
		        c.close();
				db.close();
			}
        }
        return cachedMediaStoreDataList;
    }
}
