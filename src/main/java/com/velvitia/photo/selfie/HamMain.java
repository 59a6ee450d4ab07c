package com.velvitia.photo.selfie;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.bbteam.photo.selfie.R;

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
    }
}
