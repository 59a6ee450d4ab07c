/*
 * Robolectric tests of small helpers: the UUID store, the photo file path, number-to-text
 * conversion, server URLs, the store launcher, a dialog that finishes its activity, and the fade
 * and slide visibility helpers. Each test drives one helper and checks only what it leaves behind:
 * files, started intents, dialogs or view state.
 */
package com.velvitia.base.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.velvitia.photo.selfie.config.ServerUrls;
import com.velvitia.photo.selfie.util.NumberBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseUtilTest {
    @Test
    public void uuidIsKeptAndRenewedWhenEmpty() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        String id = UuidStore.loadOrCreateId(context, "uuid");
        // The id is expected to be 36 characters, the length of a hyphenated UUID string, and a
        // second load must return the same id.
        assertEquals(36, id.length());
        assertEquals(id, UuidStore.loadOrCreateId(context, "uuid"));
        // Truncating the stored file to zero bytes makes the next load create a new id, which then
        // stays the same across loads.
        new FileOutputStream(new File(context.getFilesDir(), "uuid")).close();
        String renewed = UuidStore.loadOrCreateId(context, "uuid");
        assertNotEquals(id, renewed);
        assertEquals(renewed, UuidStore.loadOrCreateId(context, "uuid"));

        File external = new File(android.os.Environment.getExternalStorageDirectory(), "data");
        external.mkdirs();
        new FileOutputStream(new File(external, "uuid")).close();
        // The external store, unlike the internal one, returns an empty string for an empty file
        // instead of making a new id.
        assertEquals("", UuidStore.loadOrCreateExternalId("uuid"));
    }

    @Test
    public void noPhotoFileWhereThePicturesFolderCannotBeMade() throws Exception {
        File pictures = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // A plain file named like the first folder of the album path stops that folder from being
        // created, so getPhotoFile is expected to return null.
        new FileOutputStream(new File(pictures, "taken")).close();
        assertNull(ImageUtil.getPhotoFile("taken/album", RuntimeEnvironment.getApplication(), "crop"));
    }

    @Test
    public void numberBaseAndServerUrls() {
        assertEquals("FF", NumberBase.toBaseString(255, 16));
        assertEquals("101", NumberBase.toBaseString(5, 2));
        // Zero converts to an empty string, not to "0".
        assertEquals("", NumberBase.toBaseString(0, 10));
        // baseUrl is a static field that is set directly; getUrl is expected to add the type's
        // path to it.
        ServerUrls.baseUrl = "http://127.0.0.1:8080";
        assertEquals("http://127.0.0.1:8080/beautyselfie/header.php", ServerUrls.getUrl(ServerUrls.UrlType.GET_HEADER));
    }

    @Test
    public void storeLauncherOpensStoreLink() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The last argument is a product id. The first call passes null, and the id from the
        // second call must appear in the opened link.
        StoreLauncher.openStore(StoreLauncher.STORE_GOOGLE, activity, activity, null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.bbteam.photo.selfie", intent.getDataString());
        StoreLauncher.openStore(StoreLauncher.STORE_TSTORE, activity, activity, "0000123");
        assertEquals("tstore://PRODUCT_VIEW/0000123", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void dialogThenFinish() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogUtil2.showMessageThenFinish(activity, "Title", "Message");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dialog button clicks go through the main looper, so it is run until idle before checking
        // that the activity is finishing.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void animUtilChangesVisibilityOnlyOnChange() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        view.setVisibility(View.GONE);
        AnimUtil.fade(view, activity, true);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertNotNull(view.getAnimation());
        // Clearing the first animation means the null check below shows that fading in an already
        // visible view starts nothing.
        view.clearAnimation();
        AnimUtil.fade(view, activity, true);
        assertNull(view.getAnimation());
        AnimUtil.slideUp(view, activity, false);
        assertEquals(View.GONE, view.getVisibility());
        assertNotNull(view.getAnimation());
    }
}
