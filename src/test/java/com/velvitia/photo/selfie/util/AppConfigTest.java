/*
 * Tests that parseConfig fills AppConfig's static fields from JSON: plain numbers, fallbacks for
 * missing or non-numeric values, and lists read through a count key and indexed item keys. The
 * fields are static, so each test parses its own config before asserting.
 */
package com.velvitia.photo.selfie.util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    @Test
    public void parseConfigFillsPagesAndLists() throws Exception {
        // org.json accepts unquoted keys and single-quoted strings. The ma_, pb_ and review keys
        // feed adList, popupList and promoList respectively.
        AppConfig.parseConfig(new JSONObject("{adpage_1: 5, inters_rate: 9, ma_count: 2,"
                + " ma_icon0: 'i0', ma_title0: 't0', ma_uri0: 'u0', ma_icon1: 'i1', ma_title1: 't1', ma_uri1: 'u1',"
                + " pb_count: 1, pb_icon0: 'pi', pb_title0: 'pt', pb_uri0: 'pu',"
                + " review_count: 1, reviewtitle_0: 'rt', reviewurl_0: 'ru'}"));
        assertTrue(AppConfig.configLoaded);
        assertEquals(5, AppConfig.adPage1);
        assertEquals(2, AppConfig.adPage2); // missing key: parseConfig's fallback
        assertEquals(9, AppConfig.interstitialRate);
        assertEquals(2, AppConfig.adList.size());
        assertEquals("u1", AppConfig.adList.get(1).uri);
        assertEquals("pt", AppConfig.popupList.get(0).title);
        assertEquals("ru", AppConfig.promoList.get(0).url);
        // Without interstitial keys the interstitial list stays empty.
        assertEquals(0, AppConfig.interstitialList.size());
    }

    @Test
    public void missingItemKeyKeepsItemsBeforeIt() throws Exception {
        AppConfig.parseConfig(new JSONObject("{adpage_1: 'x', ma_count: 3, ma_icon0: 'i0', ma_title0: 't0', ma_uri0: 'u0'}"));
        assertEquals(2, AppConfig.adPage1); // not a number: the fallback
        // ma_count is 3, but only index 0 has keys, so the list stops at the first missing item
        // and keeps one.
        assertEquals(1, AppConfig.adList.size());
    }
}
