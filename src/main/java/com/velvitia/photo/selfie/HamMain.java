/*
 * Shows four cover pages in a pager and a button that opens the gallery. Each time the activity is
 * created, it starts a background fetch of the header config into Preferences. Pages 0 and 1 are
 * CoverHandlerFragment, 2 and 3 CoverFragment, and each is given its position as its cover index.
 */
package com.velvitia.photo.selfie;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.bbteam.photo.selfie.R;
import com.velvitia.base.util.Logger;
import com.velvitia.photo.selfie.config.ServerUrls;
import com.velvitia.photo.selfie.util.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The launcher: pages through the covers, animated covers 1 and 2 first, then the still covers 3
 * and 4.
 */
public class HamMain extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager pager = (ViewPager) findViewById(R.id.main_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position < 2) {
                    CoverHandlerFragment fragment = new CoverHandlerFragment();
                    fragment.setCoverIndex(position);
                    return fragment;
                }
                CoverFragment fragment = new CoverFragment();
                fragment.setCoverIndex(position);
                return fragment;
            }

            @Override
            public int getCount() {
                return 4;
            }
        });

        findViewById(R.id.main_btn_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HamMain.this, HamGallery.class));
            }
        });

        // Runs on the thread pool executor so the fetch does not wait behind other AsyncTasks on
        // the default serial one. It runs again whenever the activity is recreated, for example
        // after a rotation.
        new ConfigTask(new Preferences(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                ServerUrls.getUrl(ServerUrls.UrlType.GET_HEADER));
    }

    /**
     * Fetches the app's config and keeps it where AppConfig.loadConfig reads it; a failed fetch
     * leaves what was kept before.
     */
    static class ConfigTask extends AsyncTask<String, Void, Void> {
        /**
         * The task is a static class and holds only this, not the activity.
         */
        final Preferences pref;

        ConfigTask(Preferences pref) {
            this.pref = pref;
        }

        @Override
        protected Void doInBackground(String... urls) {
            // The whole body is read into memory before anything is stored, so a read that fails
            // part-way stores nothing.
            try (InputStream in = new URL(urls[0]).openStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, read);
                }
                // Decoded as UTF-8; the time is stored only after the data, so it marks the last
                // successful fetch.
                pref.putString(Preferences.PREF_INTRO_DATA, body.toString("UTF-8"));
                pref.putLong(Preferences.PREF_INTRO_DATE, System.currentTimeMillis());
            } catch (IOException e) {
                // Only I/O errors are caught; the stored config and time stay as they were.
                Logger.debug("[HamMain] config : " + e);
            }
            return null;
        }
    }
}
