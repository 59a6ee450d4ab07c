package com.velvitia.photo.selfie.fragment;

import com.velvitia.photo.selfie.callbacks.ResultCallback;

/**
 * A gallery tab that keeps its own photo list and reports taps to the pager's listener.
 */
public abstract class BasePhotoFragment extends BaseGalleryFragment {
    /**
     * Null until setPagerAdapter runs with an adapter.
     */
    ResultCallback listener = null;

    public abstract void refreshList();

    @Override
    public void refresh() {
        refreshList();
    }

    @Override
    public void setPagerAdapter(MediaPagerAdapter adapter) {
        super.setPagerAdapter(adapter);
        // Removing the pager adapter also drops the listener, so taps stop being reported to it.
        listener = adapter != null ? adapter.getListener() : null;
    }
}
