/*
 * Shows the device's media in a ViewPager of fragments. Once storage permissions are granted, in
 * onCreate or through onPermissionGranted, setupPager starts a MediaStoreLoader; each finished
 * load stores the list in mediaItems and builds a new MediaPagerAdapter over mediaItems,
 * recentItems and folderItems, with this activity as its listener. In onResult, ordinal 0 rebuilds
 * folderItems from mediaItems for one bucket name. The static currentPage keeps the selected page
 * across instances, so each new adapter reopens on the last page. Ads, when configured, follow the
 * pause, resume and destroy lifecycle.
 */
package com.velvitia.photo.selfie;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.bbteam.photo.selfie.R;
import com.velvitia.base.util.DirectoryHelper;
import com.velvitia.photo.selfie.callbacks.ResultCallback;
import com.velvitia.photo.selfie.fragment.AlbumFragment;
import com.velvitia.photo.selfie.fragment.MediaListFragment;
import com.velvitia.photo.selfie.fragment.MediaPagerAdapter;
import com.velvitia.photo.selfie.fragment.MediaStoreData;
import com.velvitia.photo.selfie.fragment.MediaStoreLoader;
import com.velvitia.photo.selfie.util.AdController;
import com.velvitia.photo.selfie.util.AppConfig;
import com.velvitia.photo.selfie.util.UriUtil;

import java.util.ArrayList;
import java.util.List;

public class HamGallery extends PermissionActivity implements LoaderManager.LoaderCallbacks<List<MediaStoreData>>, View.OnClickListener, ResultCallback {

    /**
     * Values of EXTRA_RESULT_TYPE read in onActivityResult; a missing extra counts as
     * RESULT_TYPE_SELECT.
     */
    public static final int    RESULT_TYPE_SELECT = 0;
    public static final int    RESULT_TYPE_DELETE = 1;
    public static final int    RESULT_TYPE_START = 2;

    public static final String EXTRA_START_PATH = "start_path";

    public static final String EXTRA_RESULT_TYPE = "result_type";
    public static final String EXTRA_DELETE_PATH = "delete_path";

    public static final int REQUEST_CODE_PICK = 10;

    static final String TAG = AppConfig.buildLogTag(HamGallery.class);
    /**
     * Static, so it outlives one activity instance; it starts at page 1 and is updated on every
     * page selection.
     */
    private static int currentPage = 1;

    private ViewPager viewPager = null;
    private MediaPagerAdapter pagerAdapter = null;

    AdController adHelper = null;

    /**
     * mediaItems is null until the first load finishes. folderItems and recentItems are created
     * once, and the same list objects are handed to each new adapter, while loadFolder changes
     * folderItems in place instead of replacing it.
     */
    List<MediaStoreData> mediaItems = null,
        folderItems = new ArrayList<MediaStoreData>(),
            recentItems = new ArrayList<MediaStoreData>();


    @Override
    public void onLoadFinished(Loader<List<MediaStoreData>> loader, List<MediaStoreData> data) {
        showMediaItems(loader, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_gallery);

        setupAds();

        Log.d(TAG, "=======startHamGallery =========== onCreate ");

        // Without permissions the pager is not built here and viewPager stays null until
        // onPermissionGranted calls setupPager.
        if (checkPermissions()) {
            setupPager();
        }
    }

    private void setupAds() {
        // An ad id of 0 means no ads; adHelper then stays null, which each lifecycle method
        // checks.
        if ( AppConfig.adPage2!=0 ) {
            LinearLayout linLayout = (LinearLayout) findViewById(R.id.hg_lin_advertise);
            adHelper = new AdController(this, this, linLayout, AppConfig.adPage2);
        }
    }

    private void setupPager() {
        viewPager = (ViewPager) findViewById(R.id.hg_pager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,  int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        findViewById(R.id.hg_iv_back).setOnClickListener(this);

        // The loader is created by onCreateLoader, and its results arrive in onLoadFinished, which
        // calls showMediaItems.
        getSupportLoaderManager().initLoader(R.id.loader_id_media_store_data, null, this);
    }

    @Override
    public void onResult(int ordinal, String relativePath) {
        switch (ordinal) {
            case 0:
                loadFolder(relativePath);
                break;

            default:
                break;
        }

    }

    // Refreshes the media list fragments.
    @Override
    public void onComplete() {
        // Only MediaListFragment instances are refreshed; null entries and other fragment types
        // are skipped.
        List<Fragment> fragList = getSupportFragmentManager().getFragments();

        for (Fragment fragment : fragList) {
            if (null != fragment) {
                if (fragment instanceof MediaListFragment) {
                    ((MediaListFragment) fragment).refresh();
                }
            }
        }
    }

    /**
     * The list always starts with one placeholder item named root with a null uri, followed by
     * copies of each media item whose bucketName equals the given name. A null name leaves only
     * the placeholder. mediaItems must already be loaded.
     */
    private void loadFolder(String relative) {
        folderItems.clear();
        folderItems.add(new MediaStoreData(0, null, "root", "", 0, 0, 0, MediaStoreData.MediaType.IMAGE));

        if (null != relative) {
            for (int i = 0; i < mediaItems.size(); i++) {
                if (relative.equals(mediaItems.get(i).bucketName)) {
                    MediaStoreData data = new MediaStoreData(mediaItems.get(i));
                    folderItems.add(data);
                }
            }

            // When the list holds a single entry and no file exists at its uri's path, the folder
            // list is emptied and the matching item is removed from mediaItems.
            if ( folderItems.size()==1 && !DirectoryHelper.fileExists(UriUtil.getPath(this, folderItems.get(0).uri)) ) {
                Uri uri = folderItems.get(0).uri;
                folderItems.clear();
                removeMediaItem(uri);
            }
        }
    }

    private void removeMediaItem(Uri uri) {
        // Removes only the first item with an equal uri; the break stops the loop before the
        // shifted indexes are visited.
        for (int i = 0; i < mediaItems.size(); i++) {
            if (mediaItems.get(i).uri.equals(uri)) {
                mediaItems.remove(i);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick result is handled, and the result intent must then be present.
        if (REQUEST_CODE_PICK == requestCode && RESULT_OK == resultCode) {
            int resultType = data.getIntExtra(EXTRA_RESULT_TYPE, RESULT_TYPE_SELECT);

            switch (resultType) {
                case RESULT_TYPE_START:
                    String path = data.getStringExtra(EXTRA_START_PATH);

                    Log.d(TAG, "HamGallery : onActivityResult : path : " + path + " ===========");

                    break;

                case RESULT_TYPE_DELETE:
                    data.getStringExtra(EXTRA_DELETE_PATH);
                    break;

                case RESULT_TYPE_SELECT:
                default:
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void updateFragmentList() {
        // Gives each list and album fragment the current adapter, which is null before the first
        // load, and then refreshes it.
        List<Fragment> fragList = getSupportFragmentManager().getFragments();
        Log.d(TAG, "updateFragmentList =============> size : " + fragList.size());

        for (Fragment fragment : fragList) {

            if (null != fragment) {
                if (fragment instanceof MediaListFragment) {
                    ((MediaListFragment) fragment).setPagerAdapter(pagerAdapter);
                    ((MediaListFragment) fragment).refresh();
                } else if (fragment instanceof AlbumFragment) {
                    ((AlbumFragment) fragment).setPagerAdapter(pagerAdapter);
                    ((AlbumFragment) fragment).refresh();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hg_iv_back:
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        if (adHelper != null) {
            adHelper.resumeAds();
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        if (adHelper != null) {
            adHelper.pauseAds(true);
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adHelper != null) {
            adHelper.destroy(false);
            adHelper = null;
        }

        super.onDestroy();
    }

    @Override
    void onPermissionGranted(int requestCode) {
        setupPager();
    }

    @Override
    void onPermissionDenied(int requestCode) {
    }

    @Override
    public Loader<List<MediaStoreData>> onCreateLoader(int id, Bundle args) {
        return new MediaStoreLoader(this);
    }

    @Override
    public void onLoaderReset(Loader<List<MediaStoreData>> loader) {
    }

    public void showMediaItems(Loader<List<MediaStoreData>> loader, List<MediaStoreData> data) {
        // Every finished load replaces mediaItems and builds a fresh adapter over the three lists;
        // setCurrentItem then restores the saved page.
        mediaItems = data;
        MediaPagerAdapter adapter = new MediaPagerAdapter(getSupportFragmentManager());
        pagerAdapter = adapter;
        adapter.setListener(this);
        adapter.setContext(this);
        adapter.setItems(mediaItems, recentItems, folderItems);

        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentPage);
    }
}
