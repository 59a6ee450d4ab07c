/*
 * The activity variable is the only state carried from one tap to the next. Each name is looked up
 * as an id in the current activity's resources and clicked. If the click starts an intent, a new
 * activity of the named class is built from it and replaces the current one; a click that starts
 * nothing keeps the same activity.
 */
package com.velvitia.photo.selfie;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvitia.photo.selfie.config.ServerUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the launcher activity as the device would, prints the views its screen shows and saves
 * a picture of it to target/launcher.png. Run with: mvn test -Dtest=Launch
 * With -Dtap=id1,id2 it taps those views in turn, following each screen they open, and shows the
 * last one; storage permission is granted as a user would. -Dserver=http://host:port points the
 * app's config server there.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        // Without the server property the current base URL is kept.
        ServerUrls.baseUrl = System.getProperty("server", ServerUrls.baseUrl);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity activity = Robolectric.buildActivity(HamMain.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Splitting the empty default gives one empty name, which is skipped, so no tap happens.
        // "a,,b" taps a and then b.
        for (String name : System.getProperty("tap", "").split(",")) {
            if (name.isEmpty()) {
                continue;
            }
            System.out.println("tap " + name);
            activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName())).performClick();
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                // The new activity is set up from the started intent itself, so the intent's
                // extras reach it.
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                // a second for the screen's background loading
                long settled = System.currentTimeMillis() + 1000;
                // A fixed wall-clock second, not a condition on the new screen.
                Wait.until(() -> System.currentTimeMillis() > settled);
            }
        }
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // The bitmap takes the decor view's laid-out width and height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/launcher.png");
    }

    static void print(View view, String indent) {
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without a positive id print no name, because getResourceEntryName needs a real
        // resource id and NO_ID is -1.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // AdapterViews report getCount, while a RecyclerView reports its adapter's item count only
        // when it has an adapter.
        String count = view instanceof android.widget.AdapterView ? " items=" + ((android.widget.AdapterView<?>) view).getCount()
                : view instanceof android.support.v7.widget.RecyclerView && ((android.support.v7.widget.RecyclerView) view).getAdapter() != null
                ? " items=" + ((android.support.v7.widget.RecyclerView) view).getAdapter().getItemCount() : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + id + text + count
                + " [" + view.getWidth() + "x" + view.getHeight() + "]");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
