/*
 * Supplies the three gallery tabs to a ViewPager and acts as the shared data holder they read
 * from. Each new fragment gets its tab index and a reference to this adapter. The fragments then
 * read the three lists stored by setItems, and the result listener, whenever they need them.
 */
package com.velvitia.photo.selfie.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import com.bbteam.photo.selfie.R;
import com.velvitia.photo.selfie.callbacks.ResultCallback;
import com.velvitia.photo.selfie.util.AppConfig;

import java.util.List;

public class MediaPagerAdapter extends FragmentPagerAdapter {
    static final String TAG = AppConfig.buildLogTag(MediaPagerAdapter.class);
    /**
     * getPageTitle indexes gallery_titles by position, so that array needs at least this many
     * entries.
     */
    static final int TAB_COUNT = 3;
    public static final int TAB_DIRECTORY = 0;
    public static final int TAB_ALL = 1;
    public static final int TAB_OTHER = 2;

    public MediaPagerAdapter(FragmentManager fm) {
        super(fm);
    }
    public ResultCallback listener = null;
    Context context = null;

    List<MediaStoreData> directoryItems = null;
    List<MediaStoreData> gridItems = null;
    List<MediaStoreData> otherItems = null;

    @Override
    public Fragment getItem(int position) {
        Log.d(TAG, "===>getItem position : " + position);

        BaseGalleryFragment fragment = null;
        switch (position) {
            case TAB_DIRECTORY:
                fragment = new AlbumFragment();
                break;
            case TAB_ALL:
                fragment = new MediaListFragment();
                break;
            case TAB_OTHER:
                fragment = new RecentPhotosFragment();
                break;
            // Unknown positions give null; getCount keeps the pager within 0 to 2.
            default:
                break;
        }
        if(fragment != null) {
            fragment.setPosition(position);
            fragment.setPagerAdapter(this);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return TAB_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Without a context the title is an empty string.
        return context == null ? "" : context.getResources().getStringArray(R.array.gallery_titles)[position];
    }

    public void setListener(ResultCallback listener) {
        this.listener = listener;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Parameter order: the second argument goes to otherItems and the third to gridItems.
     */
    public void setItems(List<MediaStoreData> directories, List<MediaStoreData> others, List<MediaStoreData> grids) {
        directoryItems = directories;
        gridItems = grids;
        otherItems = others;
    }

    public List<MediaStoreData> getDirectoryItems() {
        return directoryItems;
    }

    public List<MediaStoreData> getGridItems() {
        return gridItems;
    }

    public List<MediaStoreData> getOtherItems() {
        return otherItems;
    }

    public ResultCallback getListener() {
        return listener;
    }
}
