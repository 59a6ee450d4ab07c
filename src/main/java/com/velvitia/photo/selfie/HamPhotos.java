package com.velvitia.photo.selfie;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.bbteam.photo.selfie.R;
import com.velvitia.base.util.ImageUtil;
import com.velvitia.photo.selfie.callbacks.OptionCallback;
import com.velvitia.photo.selfie.fragment.PhotoItem;
import com.velvitia.photo.selfie.fragment.PhotoPageFragment;
import com.velvitia.photo.selfie.fragment.PhotoPagerAdapter;
import com.velvitia.photo.selfie.util.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Pages through the photos of the album that holds g_path, starting at that photo. The crop
 * button crops the photo in view around its face and opens it in the editor.
 */
public class HamPhotos extends FragmentActivity implements OptionCallback, View.OnClickListener {
    ViewPager viewPager = null;
    PhotoPagerAdapter pagerAdapter = null;

    /**
     * Where the crop of srcPath is saved.
     */
    public static String getOutputPath(Context context, String srcPath) {
        return ImageUtil.getImagePath(FileHelper.FOLDER_NAME, context, "crop");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Pages are made by the adapter only, so none is restored without its photo.
        super.onCreate(null);
        setContentView(R.layout.activity_photos);

        // Needs g_path; new File(null) throws NullPointerException.
        String path = getIntent().getStringExtra("g_path");
        List<PhotoItem> items = listAlbum(new File(path).getParentFile());
        int selected = 0;
        // With no match the first photo is shown; with several matches, the last one.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).path.equals(path)) {
                selected = i;
            }
        }

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager(), this, this, this);
        // Defaults to 1 when the intent has no g_type.
        pagerAdapter.setMode(getIntent().getIntExtra("g_type", 1));
        pagerAdapter.setItems(items, selected);
        viewPager = (ViewPager) findViewById(R.id.hp_pager);
        // The pager keeps no pages across a rotation either; the adapter makes each with its photo.
        viewPager.setSaveEnabled(false);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(selected);

        findViewById(R.id.hp_btn_crop).setOnClickListener(this);
    }

    /**
     * The album's images, newest first.
     */
    static List<PhotoItem> listAlbum(File dir) {
        List<PhotoItem> items = new ArrayList<PhotoItem>();
        File[] files = dir.listFiles();
        // listFiles gives null when dir is not a readable folder; the album is then empty.
        if (files == null) {
            return items;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File one, File two) {
                // Comparing two to one puts newer files first.
                return Long.valueOf(two.lastModified()).compareTo(one.lastModified());
            }
        });
        for (File file : files) {
            // Lower-casing makes ".JPG" match too; matches needs the whole name to fit the
            // pattern.
            if (file.getName().toLowerCase().matches(".*\\.(jpe?g|png|webp|bmp|gif)")) {
                PhotoItem item = new PhotoItem();
                item.path = file.getPath();
                item.displayName = file.getName();
                items.add(item);
            }
        }
        return items;
    }

    PhotoPageFragment currentPage() {
        return (PhotoPageFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
    }

    @Override
    public void onClick(View v) {
        // The count check keeps an empty album from reaching currentPage.
        if (v.getId() == R.id.hp_btn_crop && pagerAdapter.getCount() > 0) {
            // Hidden while cropping; onSelect shows it again.
            setControlsVisible(false);
            currentPage().startCrop();
        }
    }

    private void setControlsVisible(boolean visible) {
        findViewById(R.id.hp_btn_crop).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The crop was saved and the editor started with it.
     */
    @Override
    public void onMessage(String outPath) {
        setResult(RESULT_OK, new Intent()
                .putExtra(HamGallery.EXTRA_RESULT_TYPE, HamGallery.RESULT_TYPE_START)
                .putExtra(HamGallery.EXTRA_START_PATH, outPath));
        // overridePendingTransition must follow finish; 0, 0 turns off the closing animation.
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onToggle(boolean processing) {
        // true shows the progress view, false hides it.
        findViewById(R.id.hp_progress).setVisibility(processing ? View.VISIBLE : View.GONE);
    }

    /**
     * The crop was cancelled.
     */
    @Override
    public void onSelect(int option) {
        setControlsVisible(true);
    }
}
