package com.velvitia.photo.selfie.util;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.kakao.adfit.publisher.impl.AdError;
import com.velvitia.photo.selfie.HamProcessing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdAndBarTest {
    /**
     * JUnit creates a new test instance per method, so each test gets a fresh activity.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void adFallsBackToTheNextNetwork() {
        AdController ads = new AdController(activity, activity, new LinearLayout(activity), AdController.TYPE_ADFIT_ALT);
        assertEquals(AdController.STATE_ADFIT, ads.currentType);
        // For an alt type, an AdFit failure switches the controller to AdMob.
        new AdFailedListener(ads).OnAdFailed(AdError.AD_DOWNLOAD_ERROR_NOAD, "no ad");
        assertEquals(AdController.STATE_ADMOB, ads.currentType);
        new AdLoadListener(ads).onAdFailedToLoad(3);
        assertEquals(AdController.STATE_ADMOB, ads.currentType); // nothing after AdMob

        AdController plain = new AdController(activity, activity, new LinearLayout(activity), AdController.TYPE_ADFIT);
        new AdFailedListener(plain).OnAdFailed(AdError.AD_DOWNLOAD_ERROR_NOAD, "no ad");
        assertEquals(AdController.STATE_ADFIT, plain.currentType); // only the alt types fall back
        // The pause, resume and destroy calls must simply complete without throwing.
        plain.pauseAds(true);
        plain.resumeAds();
        plain.destroy(true);
    }

    @Test
    public void aBarWithoutBannersShowsNothing() {
        LinearLayout bar = new LinearLayout(activity);
        new TouchBarController(null, new android.os.Handler(), activity, activity, bar, null).start();
        bar.performClick();
        // With no banners, a click on the bar must start no activity.
        assertEquals(null, org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void verticalSeekBarTakesProgressFromHeight() {
        VerticalSeekBar bar = new VerticalSeekBar(activity);
        bar.setMax(100);
        bar.layout(0, 0, 40, 400);
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 100, 0));
        // Progress is max × (height − y) / height. y = 100 on a 400-tall bar gives 100 × 300 / 400
        // = 75, and the move to y = 400 gives 0.
        assertEquals(75, bar.getProgress());
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 20, 400, 0));
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void initFaceDataCopiesTheDataFile() {
        FileHelper.initFaceData(activity);
        File data = HamProcessing.getDataFileInLocalDir(activity);
        // More than 50000 bytes shows that real content was copied, not an empty file.
        assertTrue(data.length() > 50000);
        assertTrue(AppConfig.processing.isDataFileInLocalDir(activity));
    }
}
