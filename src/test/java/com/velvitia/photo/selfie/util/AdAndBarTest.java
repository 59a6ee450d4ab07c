package com.velvitia.photo.selfie.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bbteam.photo.selfie.R;
import com.kakao.adfit.publisher.impl.AdError;
import com.velvitia.base.popup.ListItem;
import com.velvitia.photo.selfie.HamProcessing;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdAndBarTest {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void adFallsBackToTheNextNetwork() {
        AdController ads = new AdController(activity, activity, new LinearLayout(activity), AdController.TYPE_ADFIT_ALT);
        assertEquals(AdController.STATE_ADFIT, ads.currentType);
        new AdFailedListener(ads).OnAdFailed(AdError.AD_DOWNLOAD_ERROR_NOAD, "no ad");
        assertEquals(AdController.STATE_ADMOB, ads.currentType);
        new AdLoadListener(ads).onAdFailedToLoad(3);
        assertEquals(AdController.STATE_ADMOB, ads.currentType); // nothing after AdMob

        AdController plain = new AdController(activity, activity, new LinearLayout(activity), AdController.TYPE_ADFIT);
        new AdFailedListener(plain).OnAdFailed(AdError.AD_DOWNLOAD_ERROR_NOAD, "no ad");
        assertEquals(AdController.STATE_ADFIT, plain.currentType); // only the alt types fall back
        plain.pauseAds(true);
        plain.resumeAds();
        plain.destroy(true);
    }

    @Test
    public void verticalSeekBarTakesProgressFromHeight() {
        VerticalSeekBar bar = new VerticalSeekBar(activity);
        bar.setMax(100);
        bar.layout(0, 0, 40, 400);
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 100, 0));
        assertEquals(75, bar.getProgress());
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 20, 400, 0));
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void initFaceDataCopiesTheDataFile() {
        FileHelper.initFaceData(activity);
        File data = HamProcessing.getDataFileInLocalDir(activity);
        assertTrue(data.length() > 50000);
        assertTrue(AppConfig.processing.isDataFileInLocalDir(activity));
    }

    @Test
    public void touchBarShowsConfiguredImageAndOpensItsLink() throws Exception {
        File image = new File(activity.getCacheDir(), "banner.png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AppConfig.parseConfig(new JSONObject("{ma_count: 1, ma_icon0: '" + image.toURI() + "', ma_title0: 'App',"
                + " ma_uri0: 'market://details?id=com.example.notinstalled'}"));
        List<ListItem> banners = new ArrayList<ListItem>(AppConfig.adList);

        LinearLayout container = new LinearLayout(activity);
        ImageView bannerView = new ImageView(activity);
        bannerView.setId(R.id.process_iv_tcb);
        container.addView(bannerView);
        new TouchBarController(banners, new Handler(), activity, activity, container, null).start();

        long until = System.currentTimeMillis() + 5000;
        while (bannerView.getDrawable() == null && System.currentTimeMillis() < until) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(bannerView.getDrawable());
        assertEquals(Color.GREEN, ((BitmapDrawable) bannerView.getDrawable()).getBitmap().getPixel(4, 4));

        container.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.notinstalled", intent.getDataString());
    }
}
