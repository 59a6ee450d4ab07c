/*
 * Static holder for app-wide settings: ad and popup configuration parsed from cached JSON, and a
 * layout size derived from the screen and a user list preference. loadConfig reads the cached data
 * once, and parseConfig fills the shared static fields and lists and then sets configLoaded, so
 * later loadConfig calls do nothing. computeLayoutSize picks a base size from the smaller screen
 * dimension and adds an amount from calcSize, which depends on how far the stored list setting is
 * from defaultListSize.
 */
package com.velvitia.photo.selfie.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;

import com.velvitia.base.popup.ListItem;
import com.velvitia.base.popup.ReviewItem;
import com.velvitia.base.util.JsonParser;
import com.velvitia.base.util.Logger;
import com.velvitia.photo.selfie.HamProcessing;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {

    public static final String appKey = "YOUR_APP_KEY";
    public static final String bannerAdUnitId = "YOUR_BANNER_AD_UNIT_ID";
    public static final String interstitialAdUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    public static boolean adsEnabled = true;
    public static String appName = "BeautySelfie";

    public static int clickCount = 0;

    static public String adSlotId = "YOUR_AD_SLOT_ID";

    /**
     * Preference key read by getListSetting; its value is stored as a string, not an int.
     */
    static public String listSetResKey = "key_list_set_res";
    static public int defaultListSize = 3;

    static public String switchSetMarkKey = "key_switch_set_mark";
    static public boolean switchSetMarkDefault = true;
    static public HamProcessing processing = null;

    public static List<ListItem> adList = new ArrayList<ListItem>();
    public static List<ListItem> popupList = new ArrayList<ListItem>();
    public static List<ReviewItem> promoList = new ArrayList<ReviewItem>();
    public static List<ListItem> interstitialList = new ArrayList<ListItem>();
    public static int lastAdPage = 0;
    public static int popupType = 0;

    /**
     * These initial values only hold until parseConfig runs, which replaces them with its own
     * fallbacks (2, 2, 2, 0).
     */
    public static int adPage1 = 11;
    public static int adPage2 = 12;
    public static int adPage3 = 11;
    public static int adPage4 = 0;

    public static int interstitialThreshold = 0;
    public static int interstitialRate = 3;

    /**
     * Set only by parseConfig; a JSON error in loadConfig leaves it false, so a later loadConfig
     * call tries again.
     */
    public static boolean configLoaded = false;

    static public int sizeOffset = 105;
    static public boolean debugEnabled = false;

    static public long lastUpdateTime = 0;


    /**
     * For a class named Foo this yields "[ Foo ]".
     */
    public static String buildLogTag(Class<?> cls) {
        return "[ " + cls.getSimpleName() + " ]";
    }

    // Extra size for the list setting beyond the default; a positive step also adds a base amount.
    static private int calcSize(int offset, int num, int size) {
        // With offset 2, num 200 and size 400 the result is 800; offset 0 gives 0; offset -1 gives
        // -200 with no base added.
        int mod = offset * num;
        if (mod > 0)
            mod += size;

        return mod;
    }

    static public int computeLayoutSize(Activity activity) {

        // Both branches below overwrite the 720 values with the real display size.
        Point point = new Point(720, 720);
        WindowManager wm = activity.getWindowManager();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            wm.getDefaultDisplay().getSize(point);
        } else {
            Display display = wm.getDefaultDisplay();
            point.x = display.getWidth();
            point.y = display.getHeight();
        }

        int minSize = Math.min(point.x, point.y);
        int offset = getListSetting(activity) - defaultListSize;

        // Example: a 1080x1920 display gives minSize 1080, tier 1200; with a list setting of 4 the
        // offset is 1, so 200+360 is added, giving 1760.
        if (minSize >= 1400)
            return calcSize(offset, 200, 400) + 1300;
        else if (minSize >= 960)
            return calcSize(offset, 200, 360) + 1200;
        else if (minSize >= 700)
            return calcSize(offset, 200, 320) + 1080;
        else if (minSize > 500)
            return calcSize(offset, 200, 280) + 920;
        else if (minSize > 400)
            return calcSize(offset, 160, 220) + 760;
        else
            return calcSize(offset, 120, 160) + 600;
    }

    public static int getByComputeLayoutSize(Activity activity, float scale) {
        // The cast truncates toward zero, so 1760 at scale 0.5 gives 880.
        return (int) (computeLayoutSize(activity) * scale);
    }

    public static int getListSetting(Activity activity) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // A stored value that is not a number makes Integer.valueOf throw NumberFormatException.
        int res = Integer.valueOf(sp.getString(listSetResKey, String.valueOf(defaultListSize)));

        // Zero or negative values fall back to the default, so "0" yields 3.
        if (res <= 0)
            res = defaultListSize;

        return res;
    }

    static public boolean isSwitchSetMark(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(switchSetMarkKey, switchSetMarkDefault);
    }

    static public void initProcessing() {

        // Creates the instance on the first call; later calls keep the existing one.
        if (processing == null)
            processing = new HamProcessing();
    }

    private static void loadDefaultConfig() {
        try {
            // An empty object has none of the keys, so parseConfig runs with none of them present
            // and marks the config as loaded.
            JSONObject obj = new JSONObject("{}");
            parseConfig(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void loadConfig(Context context) {

        if (!configLoaded) {
            Preferences pref = new Preferences(context);

            long dateCheck = pref.getLong("intro_date");

            // A positive intro_date means cached data exists; otherwise the empty default config
            // is parsed.
            if (dateCheck > 0) {
                String data = pref.getString("intro_data");

                try {
                    // If the cached text is not valid JSON, parseConfig is skipped and the static
                    // fields keep their current values.
                    JSONObject obj = new JSONObject(data);
                    parseConfig(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                loadDefaultConfig();
            }
        }
    }

    public static void parseConfig(JSONObject obj) {

        adPage1 = JsonParser.optInt(obj, "adpage_1", 2);
        adPage2 = JsonParser.optInt(obj, "adpage_2", 2);
        adPage3 = JsonParser.optInt(obj, "adpage_3", 2);
        adPage4 = JsonParser.optInt(obj, "adpage_4", 0);

        popupType = JsonParser.optInt(obj, "pb_type", 0);

        // The parsed lists are filled through JsonParser into the shared static lists that other
        // code reads.
        interstitialThreshold = JsonParser.optInt(obj, "inters_thres", 6);
        interstitialRate = JsonParser.optInt(obj, "inters_rate", 3);
        JsonParser.parseMaItems(obj, adList);
        JsonParser.parsePbItemsAlt(obj, popupList);
        JsonParser.parseSpbItems(obj, interstitialList);
        JsonParser.parseReviews(obj, promoList);

        configLoaded = true;

        Logger.debug("mADPage_1 : " + adPage1);
        Logger.debug("mADPage_2 : " + adPage2);
        Logger.debug("mADPage_3 : " + adPage3);
        Logger.debug("mPopupType : " + popupType);

        for (int i = 0; i < adList.size(); ++i) {
            ListItem adItem = adList.get(i);
            Logger.debugFormat("icon : %s, Title : %s, uri : %s", adItem.icon, adItem.title, adItem.uri);
        }

        Logger.debug("-----popup ----------------");

        for (int i = 0; i < popupList.size(); ++i) {
            ListItem adItem = popupList.get(i);
            Logger.debugFormat("icon : %s, Title : %s, uri : %s", adItem.icon, adItem.title, adItem.uri);
        }
    }
}
