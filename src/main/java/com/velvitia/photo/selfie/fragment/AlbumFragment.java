/*
 * Shows the album tab as two stacked views in one layout: a list with one row per bucket name, and
 * a four-column grid of one bucket, with viewMode deciding which is visible. All data comes from
 * the shared MediaPagerAdapter: the list copies its directory items and the grid reads its grid
 * items. Tapping a row switches to the grid. It then passes the bucket name to the pager adapter's
 * listener and rebuilds the grid adapter. Tapping the grid's first cell returns to the list, and
 * other cells open HamPhotos.
 */
package com.velvitia.photo.selfie.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bbteam.photo.selfie.R;
import com.velvitia.photo.selfie.GlideHelper;
import com.velvitia.photo.selfie.PhotoRequestManager;
import com.velvitia.photo.selfie.adapter.ItemClickTouchListener;
import com.velvitia.photo.selfie.util.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class AlbumFragment extends BaseGalleryFragment {

	static final String TAG = AppConfig.buildLogTag(AlbumFragment.class);
	
	/**
	 * Values for viewMode; MODE_GRID is also sent to openHamPhotos as the g_type extra.
	 */
	static final int MODE_DIRECTORY = 0;
	static final int MODE_GRID = 1;
	
	DirectoryListAdapter directoryAdapter = null;
	ListView listView = null;
	RecyclerView gridView = null;
    ViewGroup rootView = null;
    PhotoRequestManager requestManager;
    int viewMode = MODE_DIRECTORY;
    String currentDirectory = "";
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before onCreateView, because both the list and grid adapters take this request
		// manager in their constructors.
		requestManager = GlideHelper.with(this);
	}
	
	@Override 
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_directory, container, false);
		setupList(rootView);
		setupGrid(rootView);
		// Runs last to hide whichever view viewMode does not select, so a view recreated in
		// MODE_GRID comes back with the list GONE.
		applyViewMode(rootView);
        this.rootView = rootView;
		return rootView;
	}

	private void applyViewMode(final ViewGroup rootView) {
		switch (viewMode) {
			case MODE_DIRECTORY:
				rootView.findViewById(R.id.fd_recyc_grid).setVisibility(View.GONE);
				rootView.findViewById(R.id.fd_listview_directory).setVisibility(View.VISIBLE);
				break;
			case MODE_GRID:
				rootView.findViewById(R.id.fd_recyc_grid).setVisibility(View.VISIBLE);;
				rootView.findViewById(R.id.fd_listview_directory).setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Builds a new adapter on each call instead of updating the old one. With no pager adapter it
	 * gets null data and shows no cells. The back-directory flag turns cell 0 into a back icon.
	 */
	private void setGridAdapter() {
        if (gridView != null) {
            List<MediaStoreData> data = pagerAdapter != null ? pagerAdapter.getGridItems() : null;
            GalleryGridAdapter adapter = new GalleryGridAdapter(getActivity(), requestManager, data);
            adapter.setShowBackDirectory(true);
            gridView.setAdapter(adapter);
        }
	}

	private void setupGrid(final ViewGroup rootView) {
        gridView = (RecyclerView) rootView.findViewById(R.id.fd_recyc_grid);
        final GridLayoutManager lm = new GridLayoutManager(getActivity(), 4);
        lm.setOrientation(GridLayoutManager.VERTICAL);
        gridView.setLayoutManager(lm);
        gridView.setHasFixedSize(true);

        setGridAdapter();
        gridView.addOnItemTouchListener(new ItemClickTouchListener(getActivity(), gridView,
                new ItemClickTouchListener.ItemClickCallback() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Cell 0 is the back icon, so tapping it returns to the list instead of
                        // opening a photo.
                        if(position == 0) {
                            showDirectoryList();
                        } else {
                            GalleryGridAdapter adapter = (GalleryGridAdapter) gridView.getAdapter();
                            if(adapter != null) {
                                MediaStoreData data =  adapter.getItemAt(position);
                                if(data != null) {
                                    openHamPhotos(AlbumFragment.MODE_GRID, data.uri, data.bucketName);
                                }
                            }
                        }
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                }));
	}

	private void setupList(final View rootView) {
		// Built once per fragment instance and reused when the view is recreated, so directories
		// load only on the first call. If pagerAdapter is still null then, the list stays empty
		// until refresh().
		if(directoryAdapter == null) {
			// [ Gallery Directory List ]
			List<MediaStoreData> directories = new ArrayList<MediaStoreData>();

			directoryAdapter = new DirectoryListAdapter(getActivity(), R.layout.list_gallery_directory,
					R.id.gallery_list_tv, R.id.gallery_list_iv, directories, requestManager);

            loadDirectories();
		}

		listView = null;
		listView = (ListView) rootView.findViewById(R.id.fd_listview_directory);
		listView.setAdapter(directoryAdapter);		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MediaStoreData gd = directoryAdapter.getMediaStoreData(position);
				if (gd != null) {
					// The grid is made visible before openDirectory rebuilds its adapter.
					showGridView();
                    openDirectory(gd.bucketName);

				}
			}					
		});
	}
		
    private void showDirectoryList() {
		// Without a view the mode is left unchanged too, so viewMode and the visible view stay in
		// step.
		if (getView() != null) {
			viewMode = MODE_DIRECTORY;
			getView().findViewById(R.id.fd_recyc_grid).setVisibility(View.GONE);
			getView().findViewById(R.id.fd_listview_directory).setVisibility(View.VISIBLE);
		}
    }

	private void showGridView() {
		if (getView() != null) {
			viewMode = MODE_GRID;
			getView().findViewById(R.id.fd_listview_directory).setVisibility(View.GONE);
			getView().findViewById(R.id.fd_recyc_grid).setVisibility(View.VISIBLE);
		}
	}

    private void openDirectory(String directory) {
        // gridView always has an adapter once setupGrid has run. The grid adapter is rebuilt after
        // the listener call, so it reads whatever grid list the pager adapter holds by then. With
        // no listener, only currentDirectory changes.
        if(pagerAdapter != null && gridView != null && gridView.getAdapter() != null) {
            if(pagerAdapter.getListener() != null) {
                pagerAdapter.getListener().onResult(0, directory);
                setGridAdapter();
            }
            currentDirectory = directory;
        }

    }

    private void loadDirectories() {
        if(pagerAdapter != null) {
            List<MediaStoreData> directoryItems = pagerAdapter.getDirectoryItems();
            // A null or empty source leaves the old rows in place. addItem skips bucket names
            // already present, so items in buckets A, A, B give two rows, with A taken from the
            // first item.
            if (directoryItems != null && directoryItems.size() != 0) {
                directoryAdapter.clearItems();
                for (int i = 0; i < directoryItems.size(); i++) {
                    MediaStoreData gd = directoryItems.get(i);
                    directoryAdapter.addItem(gd);
                }
            }
        }
    }

    @Override
    public void refresh() {
        // In grid mode the hidden list is not reloaded. loadDirectories does not notify the
        // ListView, hence the explicit notifyDataSetChanged.
        if(pagerAdapter != null && viewMode == MODE_DIRECTORY) {
            loadDirectories();
            directoryAdapter.notifyDataSetChanged();
        }
    }
}
