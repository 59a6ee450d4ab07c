package com.velvitia.photo.selfie.fragment;

import android.content.Context;

import com.velvitia.photo.selfie.PhotoRequestManager;

import java.util.List;

/**
 * Grid of the recently edited photos; the list may be null while there are none.
 */
public class RecentPhotosAdapter extends GalleryGridAdapter {
    /**
     * The items are passed to the grid adapter as given, null included.
     */
    public RecentPhotosAdapter(Context context, PhotoRequestManager photoRequestManager, List<MediaStoreData> items) {
        super(context, photoRequestManager, items);
    }
}
