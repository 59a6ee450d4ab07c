/*
 * Shows the All tab: a four-column grid of the pager adapter's directory items. Tapping a cell
 * opens HamPhotos for that item's URI and bucket. The adapter and touch listener are attached once
 * per RecyclerView. refresh() swaps the adapter's list for the pager adapter's current directory
 * items and redraws.
 */
package com.velvitia.photo.selfie.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bbteam.photo.selfie.R;
import com.velvitia.photo.selfie.GlideHelper;
import com.velvitia.photo.selfie.PhotoRequestManager;
import com.velvitia.photo.selfie.adapter.ItemClickTouchListener;
import com.velvitia.photo.selfie.util.AppConfig;

public class MediaListFragment extends BaseGalleryFragment {
    static final String TAG = AppConfig.buildLogTag(MediaListFragment.class);
    PhotoRequestManager requestManager;
    RecyclerView recyclerView;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before onCreateView so that setupAdapter can hand it to the grid adapter.
        requestManager = GlideHelper.with(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_all, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.fa_recyc_grid);
        final GridLayoutManager lm = new GridLayoutManager(getActivity(), 4);
        lm.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(lm);
        recyclerView.setHasFixedSize(true);

        setupAdapter();
        return rootView;
    }

    private void setupAdapter() {
        // Does nothing until setPagerAdapter has been called. The null-adapter check stops the
        // touch listener being added twice to the same RecyclerView.
        if(pagerAdapter != null && recyclerView != null && recyclerView.getAdapter() == null) {

            // No back cell is set here, so a tapped position maps straight to the list index.
            GalleryGridAdapter adapter = new GalleryGridAdapter(getActivity(), requestManager, pagerAdapter.getDirectoryItems());
            recyclerView.setAdapter(adapter);


            recyclerView.addOnItemTouchListener(new ItemClickTouchListener(getActivity(), recyclerView,
                    new ItemClickTouchListener.ItemClickCallback() {
                        @Override
                        public void onItemClick(View view, int position) {
                            GalleryGridAdapter adapter = (GalleryGridAdapter) recyclerView.getAdapter();
                            if(adapter != null) {
                                MediaStoreData data =  adapter.getItemAt(position);
                                if(data != null) {
                                    openHamPhotos(AlbumFragment.MODE_GRID, data.uri, data.bucketName);
                                }
                            }
                        }

                        @Override
                        public void onItemLongClick(View view, int position) {

                        }
                    }));
        }
    }


    @Override
    public void refresh() {
        // A non-null view means onCreateView has run and recyclerView is assigned.
        if(getView() != null) {
            GalleryGridAdapter adapter = (GalleryGridAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setItems(pagerAdapter.getDirectoryItems());
                adapter.notifyDataSetChanged();
            }
        }
    }
}
