package com.velvitia.photo.selfie;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.bbteam.photo.selfie.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HamMainTest {
    @Test
    public void coversTakeTurns() {
        HamMain main = Robolectric.buildActivity(HamMain.class).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
        assertEquals(4, pager.getAdapter().getCount());
        View first = main.findViewById(R.id.fc1_iv_1);
        View second = main.findViewById(R.id.fc1_iv_2);
        assertEquals(View.GONE, second.getVisibility());

        ShadowLooper.idleMainLooper(CoverHandlerFragment.DELAY_MS, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, second.getVisibility());
        ShadowLooper.idleMainLooper(CoverHandlerFragment.DELAY_MS, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, first.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fc1_iv_3).getVisibility());

        // the second cover starts its own turns once it is the page in view
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper(CoverHandlerFragment.DELAY_MS, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fc2_iv_2).getVisibility());
        assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(3) instanceof CoverFragment);
    }
}
