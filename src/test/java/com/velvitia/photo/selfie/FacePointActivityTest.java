/*
 * Drives the face-point editor activity end to end under Robolectric. A photo written by
 * HamPhotosTest.writePhoto is opened by path, and the test waits for the activity's loading flag
 * to clear. It then feeds synthetic touches and OK clicks through the eye step (mode 0), the mouth
 * step (mode 1) and the point step (mode 2). Each step starts HelpActivity with its own helptype,
 * which the test reads off the shadow activity in turn. The final OK returns the edited points,
 * which are parsed back with FaceShape and compared with the editor's. Other tests cover
 * cancelling, destroying the activity while detection is queued, and the help screen on its own.
 */
package com.velvitia.photo.selfie;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bbteam.photo.selfie.R;
import com.velvitia.base.shape.FaceShape;
import com.velvitia.photo.selfie.facepoint.FacePointImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacePointActivityTest {
    /**
     * Builds one MotionEvent with equal down and event times and no meta state, and sends it
     * through the view's dispatch path so its touch listeners see it as a real touch; the event is
     * never recycled.
     */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Divides the distance from the midpoint of points 39 and 40 to the midpoint of 64 and 67 by
     * the distance between 39 and 40. The value therefore stays the same when the whole face is
     * scaled, and a smaller value means the second pair sits nearer the first relative to their
     * spacing.
     */
    static double mouthDrop(FaceShape face) {
        PointF eyes = face.getMidPoint(39, 40);
        PointF mouth = face.getMidPoint(64, 67);
        return Math.hypot(eyes.x - mouth.x, eyes.y - mouth.y) / face.distance(39, 40);
    }

    @Test
    public void eyeMouthAndPointStepsReturnThePoints() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File photo = HamPhotosTest.writePhoto(dir, "face.jpg", Color.YELLOW, 1000);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), FacePointActivity.class).putExtra("path", photo.getPath());
        final FacePointActivity activity = Robolectric.buildActivity(FacePointActivity.class, start).setup().get();
        // The image view and the title are asserted only after the activity reports that loading
        // is done.
        Wait.until(() -> !activity.loading);
        ShadowActivity shadow = shadowOf(activity);
        FacePointImageView image = (FacePointImageView) activity.findViewById(R.id.facepoint_iv);

        assertEquals(0, image.getCurrentViewMode());
        assertEquals(activity.getString(R.string.facepoint_adjust_eye_title),
                ((TextView) activity.findViewById(R.id.facepoint_tv_top_title)).getText().toString());
        // The eye step starts its help on entry, and taking that intent here removes it from the
        // queue. The next started activity read after the first OK is then the mouth step's help.
        Intent help = shadow.getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(0, help.getIntExtra("helptype", -1));

        // eye step: the photo is dragged right under the eye circles
        touch(image, MotionEvent.ACTION_DOWN, 100, 100);
        // Two moves to the right, first by 15 pixels and then by 50 more. Later assertions expect
        // the pupils to sit further left in photo coordinates while their spacing stays within
        // 0.5.
        touch(image, MotionEvent.ACTION_MOVE, 115, 100);
        touch(image, MotionEvent.ACTION_MOVE, 165, 100);
        touch(image, MotionEvent.ACTION_UP, 165, 100);
        activity.findViewById(R.id.facepoint_linbtn_ok).performClick();
        assertEquals(1, image.getCurrentViewMode());
        assertEquals(1, shadow.getNextStartedActivity().getIntExtra("helptype", -1));

        // mouth step: the mouth oval is dragged up
        touch(image, MotionEvent.ACTION_DOWN, 100, 100);
        // A single 50-pixel move upward, after which mouthDrop must fall by more than 0.1.
        touch(image, MotionEvent.ACTION_MOVE, 100, 50);
        touch(image, MotionEvent.ACTION_UP, 100, 50);
        activity.findViewById(R.id.facepoint_linbtn_ok).performClick();
        assertEquals(2, image.getCurrentViewMode());
        FaceShape editor = image.pointEditor;
        FaceShape detected = image.workingFaceInfo;
        // the reference layout, as no face was found: pupil 39 at (183, 310) of 480x640, fitted
        assertEquals(183 * 300 / 640f, detected.getPoint(39).x, 0.01);
        assertEquals(310 * 300 / 640f, detected.getPoint(39).y, 0.01);
        // the pupils now sit left of where they were, and the mouth higher against the eyes
        assertTrue(editor.getPoint(39).x < detected.getPoint(39).x - 1);
        assertTrue(editor.getPoint(40).x < detected.getPoint(40).x - 1);
        // The eye drag must move both points together, so their spacing may change by at most 0.5.
        assertEquals(detected.distance(39, 40), editor.distance(39, 40), 0.5);
        // The ratio must drop by more than 0.1, so a tiny rounding shift cannot pass.
        assertTrue(mouthDrop(editor) < mouthDrop(detected) - 0.1);
        // both mouth corners rose alike
        assertEquals(detected.getPoint(56).y - editor.getPoint(56).y, detected.getPoint(62).y - editor.getPoint(62).y, 0.5);

        // tap the chin, then move it with the touch pad
        PointF chin = new PointF(editor.getPoint(7).x, editor.getPoint(7).y);
        float[] onScreen = {chin.x, chin.y};
        // mapPoints converts photo coordinates to view coordinates in place, so the tap lands on
        // the chin as drawn.
        image.getImageMatrix().mapPoints(onScreen);
        touch(image, MotionEvent.ACTION_DOWN, onScreen[0], onScreen[1]);
        touch(image, MotionEvent.ACTION_UP, onScreen[0], onScreen[1]);
        View pad = activity.findViewById(R.id.facepoint_touchpad);
        assertEquals(View.VISIBLE, pad.getVisibility());
        // mapRadius(1) gives view pixels per photo unit, and a pad move of 20 times this must move
        // the point 20 photo units. For example, at a scale of 2 the finger moves 40 pixels, the
        // chin's y grows by 20 and its x stays put.
        float scale = image.getImageMatrix().mapRadius(1);
        touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
        touch(pad, MotionEvent.ACTION_MOVE, 10, 10 + 20 * scale);
        touch(pad, MotionEvent.ACTION_UP, 10, 10 + 20 * scale);
        assertEquals(chin.x, editor.getPoint(7).x, 0.01);
        assertEquals(chin.y + 20, editor.getPoint(7).y, 0.01);

        // In the point step, OK finishes the activity with its result instead of advancing to
        // another step.
        activity.findViewById(R.id.facepoint_linbtn_ok).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals(photo.getPath(), result.getStringExtra("path"));
        // The width and height match the 400x300 photo, not the view or the 480x640 reference
        // layout.
        assertEquals(400, result.getIntExtra("width", 0));
        assertEquals(300, result.getIntExtra("height", 0));
        assertEquals(3, result.getStringExtra("extra_array").split(",").length);
        FaceShape back = new FaceShape(result.getStringExtra("data_array"));
        assertEquals(FaceShape.POINT_COUNT, back.points.size());
        // Point ids run from 1 to POINT_COUNT inclusive. Each must survive the round trip through
        // the string unchanged and lie inside the photo's width of 400.
        for (int id = 1; id <= FaceShape.POINT_COUNT; id++) {
            assertEquals(editor.getPoint(id), back.getPoint(id));
            assertTrue(back.getPoint(id).x >= 0 && back.getPoint(id).x < 400);
        }
    }

    @Test
    public void cancelInEyeStep() throws Exception {
        File photo = HamPhotosTest.writePhoto(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "f.jpg", Color.YELLOW, 1000);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), FacePointActivity.class).putExtra("path", photo.getPath());
        final FacePointActivity activity = Robolectric.buildActivity(FacePointActivity.class, start).setup().get();
        Wait.until(() -> !activity.loading);
        // Cancelling in the first step ends with RESULT_CANCELED and finishes the activity without
        // visiting a later step.
        activity.findViewById(R.id.facepoint_linbtn_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingDuringDetectionCancelsIt() throws Exception {
        File photo = HamPhotosTest.writePhoto(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "f.jpg", Color.YELLOW, 1000);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), FacePointActivity.class).putExtra("path", photo.getPath());
        java.util.List<Runnable> queued = new java.util.ArrayList<>();
        // Async tasks are added to the list instead of being run, so detection has not happened
        // when the activity is set up and then destroyed.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(queued::add);
        FacePointActivity activity = Robolectric.buildActivity(FacePointActivity.class, start).setup().destroy().get();
        // Detection runs only after destroy, and idling the main looper then delivers whatever it
        // posts back.
        for (Runnable detection : queued) {
            detection.run();
        }
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        android.graphics.drawable.BitmapDrawable shown = (android.graphics.drawable.BitmapDrawable) ((FacePointImageView) activity.findViewById(R.id.facepoint_iv)).getDrawable();
        // After the late detection completes, the image view's drawable must still hold no bitmap.
        assertEquals(null, shown.getBitmap());
    }

    @Test
    public void helpExplainsTheMouthStepAndCloses() {
        // helptype 1 is the value the mouth step sends. The description must be the help_mouth
        // string, and a click on the root finishes the screen.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class).putExtra("helptype", 1);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, start).setup().get();
        assertEquals(help.getString(R.string.help_mouth), ((TextView) help.findViewById(R.id.help_tv_desc)).getText().toString());
        help.findViewById(R.id.help_root).performClick();
        assertTrue(help.isFinishing());
    }
}
