/*
 * Checks the main screen's cover pager and its fetch of the remote config. The first test advances
 * the main looper by CoverHandlerFragment.DELAY_MS at a time and reads which cover images are
 * shown, on page 0 and then on page 1 after paging to it. The second test runs a local HTTP server
 * that serves a config and a PNG icon, and points ServerUrls.baseUrl at it. It starts the main
 * activity, then opens the editor and checks that the promotion bar shows the icon and starts the
 * configured link when clicked.
 */
package com.velvitia.photo.selfie;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.bbteam.photo.selfie.R;
import com.sun.net.httpserver.HttpServer;
import com.velvitia.photo.selfie.config.ServerUrls;
import com.velvitia.photo.selfie.util.AppConfig;
import com.velvitia.photo.selfie.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HamMainTest {
    @Test
    public void coversTakeTurns() {
        HamMain main = Robolectric.buildActivity(HamMain.class).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
        assertEquals(4, pager.getAdapter().getCount());
        View first = main.findViewById(R.id.fc1_iv_1);
        View second = main.findViewById(R.id.fc1_iv_2);
        // At the start only the first image of the first cover is shown.
        assertEquals(View.GONE, second.getVisibility());

        // Each DELAY_MS step moves the cover one image along. After one step the second image
        // shows; after two the first is hidden and the third shows.
        ShadowLooper.idleMainLooper(CoverHandlerFragment.DELAY_MS, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, second.getVisibility());
        ShadowLooper.idleMainLooper(CoverHandlerFragment.DELAY_MS, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, first.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fc1_iv_3).getVisibility());

        // the second cover starts its own turns once it is the page in view
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper(CoverHandlerFragment.DELAY_MS, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fc2_iv_2).getVisibility());
        // Page 3 is also a CoverFragment, so the four pages are not limited to the two covers
        // exercised above.
        assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(3) instanceof CoverFragment);
    }

    static void serve(HttpServer server, String path, byte[] body) {
        // Every request on the path gets status 200, a length equal to the body and then the body.
        // The try block closes the stream, which ends the exchange.
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @Test
    public void theFetchedConfigFillsTheEditorsPromotionBar() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the address the app
        // is given.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, png);
        serve(server, "/beautyselfie/app.png", png.toByteArray());
        // The config uses unquoted keys and single quotes. ma_count 1 with suffix 0 describes one
        // item, and its icon URL points back at this same server.
        serve(server, "/beautyselfie/header.php", ("{ma_count: 1, ma_icon0: '" + address + "/beautyselfie/app.png',"
                + " ma_title0: 'App', ma_uri0: 'market://details?id=com.example.notinstalled'}").getBytes("UTF-8"));
        server.start();
        try {
            ServerUrls.baseUrl = address;
            Robolectric.buildActivity(HamMain.class).setup();
            Preferences pref = new Preferences(RuntimeEnvironment.getApplication());
            // The test waits until a positive intro date is stored before moving on to the editor.
            Wait.until(() -> pref.getLong(Preferences.PREF_INTRO_DATE) > 0);

            // the editor of a later start reads the kept config
            AppConfig.configLoaded = false;
            // ProcessActivityTest is used only to write a photo the editor can open.
            ProcessActivityTest photos = new ProcessActivityTest();
            photos.writePhoto();
            ProcessActivity editor = Robolectric.buildActivity(ProcessActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), ProcessActivity.class).setData(Uri.fromFile(photos.photo))).setup().get();
            ImageView banner = (ImageView) editor.findViewById(R.id.process_iv_tcb);
            Wait.until(() -> banner.getDrawable() != null);
            // Pixel (4, 4) of the 8x8 icon is green only if the served PNG was fetched, decoded
            // and set on the banner.
            assertEquals(Color.GREEN, ((BitmapDrawable) banner.getDrawable()).getBitmap().getPixel(4, 4));

            editor.findViewById(R.id.process_tcb).performClick();
            assertEquals("market://details?id=com.example.notinstalled", shadowOf(editor).getNextStartedActivity().getDataString());
        } finally {
            // The server is stopped with no delay even when an assertion fails.
            server.stop(0);
        }
    }
}
