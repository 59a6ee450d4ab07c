/*
 * Lets the user check and adjust facial landmark points on one image, then returns the points to
 * the caller. onCreate reads the image path and any earlier points from the intent, loads a
 * downsized bitmap and runs FaceDetectTask on a background thread. The task yields either the
 * passed-in points shifted by the start offset, native landmarks, or template points scaled to the
 * image, and onFaceInfoLoaded hands that shape to FacePointImageView. OK and Cancel step the view
 * through modes 0, 1 and 2, which updateControls labels, and when toggleViewMode reports no
 * further mode the points and radii go into the result intent. The loading flag blocks clicks
 * while detection runs, and onDestroy cancels the task before recycling the shared bitmap.
 */
package com.velvitia.photo.selfie;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bbteam.photo.selfie.R;
import com.velvitia.base.shape.FacePointData;
import com.velvitia.base.shape.FaceShape;
import com.velvitia.base.textview.AutoResizeTextView;
import com.velvitia.base.util.ImageUtil;
import com.velvitia.base.util.Logger;
import com.velvitia.photo.selfie.callbacks.ViewCallback;
import com.velvitia.photo.selfie.facepoint.FacePointHitCallback;
import com.velvitia.photo.selfie.facepoint.FacePointImageView;
import com.velvitia.photo.selfie.surface.TouchPadView;
import com.velvitia.photo.selfie.util.AdController;
import com.velvitia.photo.selfie.util.AppConfig;

public class FacePointActivity extends Activity implements View.OnClickListener, ViewCallback, FacePointHitCallback {

    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_FACE_DETECT = "face_detect";
    public static final String EXTRA_DATA_ARRAY = "data_array";
    public static final String EXTRA_EXTRA_ARRAY = "extra_array";
    public static final String EXTRA_START_X = "startx";
    public static final String EXTRA_START_Y = "starty";

    /**
     * Result keys reuse the input key strings, so EXTRA_RESULT_PATH equals EXTRA_PATH and the data
     * and extra array keys match too; either constant reads the same extra.
     */
    public static final String EXTRA_RESULT_PATH = "path";
    public static final String EXTRA_RESULT_DATA_ARRAY = "data_array";
    public static final String EXTRA_WIDTH = "width";
    public static final String EXTRA_HEIGHT = "height";

    public static final String EXTRA_RESULT_EXTRA_ARRAY = "extra_array";

    FacePointImageView faceImageView = null;
    TouchPadView touchPadView = null;
    Bitmap faceBitmap = null;
    /**
     * True from the start of detection until onFaceInfoLoaded runs; while it is true onClick
     * ignores every button.
     */
    boolean loading = false;
    FaceDetectTask detectTask = null;

    AdController adHelper = null;

    String imagePath = null;

    /**
     * Starts as the intent flag; when true, the task uses faceDataArray instead of searching the
     * bitmap. The task also overwrites it with whether the native search found a face, and
     * onFaceInfoLoaded reads it to choose between point mode and the help overlay.
     */
    boolean faceDetected = false;
    String faceDataArray = "";
    String faceExtraArray = "";
    /**
     * Offset subtracted from the passed-in points, e.g. a point (150,200) with start (100,50)
     * becomes (50,150).
     */
    int startX = 0;
    int startY = 0;

    static {
        // A link failure is printed rather than thrown, so class loading and the activity continue
        // either way.
        try {
            System.loadLibrary("velvitia_photoselfie");
        } catch (UnsatisfiedLinkError ule) {
            ule.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_facepoint);

        // Missing extras give null for the strings, false for the flag and 0 for the offsets.
        Intent intent = getIntent();
        imagePath = intent.getStringExtra(EXTRA_PATH);
        faceDetected = intent.getBooleanExtra(EXTRA_FACE_DETECT, false);
        faceDataArray = intent.getStringExtra(EXTRA_DATA_ARRAY);
        faceExtraArray = intent.getStringExtra(EXTRA_EXTRA_ARRAY);
        startX = intent.getIntExtra(EXTRA_START_X,0);
        startY = intent.getIntExtra(EXTRA_START_Y, 0);

        // Without a path the views are never bound and faceImageView stays null, which the null
        // checks in the other handlers and onDestroy allow for.
        if (imagePath == null) {
            showError("Error : path");
        } else {
            bindViews();

            afterViewsBound();
        }
    }

    private void afterViewsBound() {
    }

    private void showError(String error) {
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
        finish();
    }

    private void bindViews() {
        // set listeners
        findViewById(R.id.facepoint_linbtn_cancel).setOnClickListener(this);
        findViewById(R.id.facepoint_linbtn_ok).setOnClickListener(this);
        findViewById(R.id.facepoint_iv_top_help).setOnClickListener(this);

        touchPadView = (TouchPadView) findViewById(R.id.facepoint_touchpad);
        touchPadView.setCallbackOnDrag(this);

        // get faceImageView
        faceImageView = (FacePointImageView) findViewById(R.id.facepoint_iv);
        faceImageView.setCallbackFacePointHit(this);

        // init loading
        int targetSize = AppConfig.computeLayoutSize(this);
        // RGB_565 stores two bytes per pixel and no alpha; a null result means the image could not
        // be decoded and the activity cancels.
        faceBitmap = ImageUtil.loadBitmap(this, imagePath, targetSize, Bitmap.Config.RGB_565);

        if (faceBitmap == null) {
            showError("Error : could not load image");
        } else {
            // Loading is set before the task starts, so the progress view shows and clicks stay
            // blocked until the result comes back on the UI thread.
            setLoading(true);
            detectTask = new FaceDetectTask();
            detectTask.execute(faceBitmap);

            updateControls();
        }
    }

    /**
     * Called with the task's shape from onPostExecute or with null from onCancelled. Loading is
     * always cleared, but a null shape leaves the image unset and the controls unchanged.
     */
    private void onFaceInfoLoaded(FaceShape shape) {
        setLoading(false);

        if (shape != null) {
            faceImageView.setImageBitmap(faceBitmap);
            faceImageView.setFaceInfo(shape);
            faceImageView.invalidate();

            // Known points, passed in or found natively, go straight to point mode; otherwise the
            // user starts in eye mode and may be shown help.
            if ( faceDetected) {
                resetFacePoints();
            } else {
                faceImageView.showHelpIfNeeded(getApplicationContext(), this, this);
            }

            updateControls();
        }
    }

    private void setTitleDescription(int descId) {
        String desc = getResources().getString(descId);
        String fixedDesc = desc;

        AutoResizeTextView tv = (AutoResizeTextView) findViewById(R.id.facepoint_tv_top_desc);
        String pad = "";
        
        // On API levels from HONEYCOMB_MR1 through ICE_CREAM_SANDWICH_MR1 the text is wrapped on
        // both sides by one U+3000 character; on other levels pad stays empty and the text is
        // unchanged.
        if ( Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1 && Build.VERSION.SDK_INT<=Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ) {
            pad = "\u3000";
        }

        fixedDesc = pad + desc + pad;

        tv.setText(fixedDesc);
    }

    /**
     * Sets button labels, icons and header from the view's current mode; a mode outside 0 to 2
     * leaves every control as it was.
     */
    private void updateControls() {
        if (faceImageView != null) {
            int mode = faceImageView.getCurrentViewMode();

            TextView tvCancel = (TextView) findViewById(R.id.facepoint_tv_cancel);
            TextView tvOk = (TextView) findViewById(R.id.facepoint_tv_ok);
            ImageView topIcon = (ImageView) findViewById(R.id.facepoint_iv_top_icon);
            ImageView topHelp = (ImageView) findViewById(R.id.facepoint_iv_top_help);
            TextView topTitle = (TextView) findViewById(R.id.facepoint_tv_top_title);

            switch (mode) {
                case 0: // eye adjustment
                    tvCancel.setText(android.R.string.cancel);
                    tvOk.setText(R.string.facepoint_next);
                    tvCancel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon40_cancel_w, 0, 0, 0);
                    tvOk.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon40_play_w, 0, 0, 0);

                    topIcon.setImageResource(R.drawable.icon40_eye_top);
                    topTitle.setText(R.string.facepoint_adjust_eye_title);
                    setTitleDescription(R.string.facepoint_adjust_eye_desc);

                    // Help stays visible only in modes 0 and 1, the two modes onHelpClicked
                    // handles.
                    topHelp.setVisibility(View.VISIBLE);
                    break;

                case 1: // mouth adjustment
                    tvCancel.setText(R.string.facepoint_back);
                    tvOk.setText(R.string.facepoint_next);
                    tvCancel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon40_back_w, 0, 0, 0);
                    tvOk.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon40_play_w, 0, 0, 0);

                    topIcon.setImageResource(R.drawable.icon40_mouth_top);
                    topTitle.setText(R.string.facepoint_adjust_mouth_title);
                    setTitleDescription(R.string.facepoint_adjust_mouth_desc);

                    topHelp.setVisibility(View.VISIBLE);
                    break;

                case 2: // point adjustment
                    tvCancel.setText(R.string.facepoint_readjustment);
                    tvOk.setText(android.R.string.ok);
                    tvCancel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon40_back_w, 0, 0, 0);
                    tvOk.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon40_ok, 0, 0, 0);

                    topIcon.setImageResource(R.drawable.icon40_facepoint_top);
                    topTitle.setText(R.string.facepoint_adjust_title);
                    setTitleDescription(R.string.facepoint_adjust_desc);

                    topHelp.setVisibility(View.GONE);
                    break;
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Detection still running is cancelled before its bitmap is recycled.
        if (detectTask != null) {
            detectTask.cancel(true);
        }

        if (faceImageView != null) {
            // The view drops its reference before the bitmap is recycled below, so it no longer
            // holds a recycled bitmap.
            faceImageView.setImageBitmap(null);
        }

        if (faceBitmap != null && !faceBitmap.isRecycled()) {
            faceBitmap.recycle();
            faceBitmap = null;
        }

        if (adHelper != null) {
            adHelper.destroy(false);
            adHelper = null;
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Clicks during detection are dropped rather than queued.
        if (!loading) {
            switch (v.getId()) {
                case R.id.facepoint_linbtn_ok:
                    onOkClicked();
                    break;
                case R.id.facepoint_linbtn_cancel:
                    onCancelClicked();
                    break;
                case R.id.facepoint_iv_top_help:
                    onHelpClicked();
                    break;
            }
        }
    }

    private void onHelpClicked() {
        if (faceImageView != null) {
            int mode = faceImageView.getCurrentViewMode();

            // The help type sent equals the mode; mode 2 opens nothing, matching its hidden help
            // icon.
            switch (mode) {
                case 0:
                    // go to explain page
                    Intent intent = new Intent(this, HelpActivity.class);
                    intent.putExtra("helptype", 0);
                    startActivity(intent);
                    break;

                case 1:
                    // go to explain page
                    Intent intent2 = new Intent(this, HelpActivity.class);
                    intent2.putExtra("helptype", 1);
                    startActivity(intent2);
                    break;
            }

        }
    }

    private void onCancelClicked() {
        if (faceImageView != null) {
            int mode = faceImageView.getCurrentViewMode();

            // Cancel steps backwards: mode 0 cancels the activity, while modes 1 and 2 return to
            // eye mode, and mode 2 also hides the touchpad it may have shown.
            switch (mode) {
                case 0:
                    setResult(RESULT_CANCELED);
                    finish();

                    break;

                case 1:
                    faceImageView.showEyeMode();
                    faceImageView.showHelpIfNeeded(getApplicationContext(), this, this);
                    updateControls();

                    break;

                case 2:
                    findViewById(R.id.facepoint_touchpad).setVisibility(View.GONE);

                    faceImageView.showEyeMode();
                    faceImageView.showHelpIfNeeded(getApplicationContext(), this, this);
                    updateControls();

                    break;
            }
        }
    }

    private void onOkClicked() {
        if (faceImageView != null && faceBitmap != null && !faceBitmap.isRecycled()) {
            // go to next step

            if (!faceImageView.toggleViewMode()) {
                finishWithResult();
            } else {
                faceImageView.showHelpIfNeeded(getApplicationContext(), this, this);
                updateControls();
            }

        } else {
            Toast.makeText(this, "Error : Imageview not found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Used when points are already known, skipping the eye and mouth steps.
     */
    private void resetFacePoints() {
        if (faceImageView != null && faceBitmap != null && !faceBitmap.isRecycled()) {
            faceImageView.switchToPointMode();
            updateControls();
        } else {
            Toast.makeText(this, "Error : Imageview not found", Toast.LENGTH_SHORT).show();
        }
    }

    private void finishWithResult() {
        if (faceImageView == null || faceBitmap == null || faceBitmap.isRecycled() || faceImageView.pointEditor == null) {
            Toast.makeText(this, "Error : Imageview not found", Toast.LENGTH_SHORT).show();
            return;
        }

        // Normalizing and updating the guides before serializing makes the returned points and
        // radii include those adjustments.
        faceImageView.normalizeFace();
        faceImageView.pointEditor.updateGuides();

        Intent data = new Intent();

        data.putExtra(EXTRA_RESULT_PATH, imagePath);
        data.putExtra(EXTRA_RESULT_DATA_ARRAY, faceImageView.pointEditor.serializePoints());
        // Width and height are those of the loaded bitmap, the coordinate space every detection
        // path places the points in.
        data.putExtra(EXTRA_WIDTH, faceBitmap.getWidth());
        data.putExtra(EXTRA_HEIGHT, faceBitmap.getHeight());
        data.putExtra(EXTRA_RESULT_EXTRA_ARRAY, faceImageView.pointEditor.serializeRadii());

        setResult(RESULT_OK, data);
        finish();
    }

    private void setLoading(boolean loadstate) {
        loading = loadstate;

        if (loading) {
            findViewById(R.id.facepoint_lin_progress).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.facepoint_lin_progress).setVisibility(View.GONE);
        }
    }   

    @Override
    public void showMessage(boolean show, boolean error, String message) {
        // nothing
    }

    @Override
    public void onPointMoved(float x, float y) {
        if (faceImageView != null) {
            // A drag on the touchpad moves whichever point the image view has selected.
            faceImageView.moveSelectedPoint(x, y);
        }
    }

    @Override
    public void onDismiss() {
        if (faceImageView != null) {
            faceImageView.finishEditing();
        }
    }

    @Override
    public void onModeChanged(int toMode) {
        // nothing
    }

    @Override
    public void setProgress(boolean visible, int percent) { }

    @Override
    public void setButtonsEnabled(boolean enabled) {
    }

    @Override
    public void setBusy(boolean isBusy) {
    }

    @Override
    public void onFeatureSelected(int index) {
        // nothing
    }

    @Override
    public void onTouchFinished(boolean changed) {
    }

    @Override
    public void onChanged(boolean changed) {
    }

    @Override
    public void onFacePointHit(int index) {
        // A hit on a point (index 0 or more) shows the touchpad for fine moves; a miss hides it.
        if ( index>=0 ) {
            findViewById(R.id.facepoint_touchpad).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.facepoint_touchpad).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        if (adHelper != null) {
            adHelper.pauseAds(true);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        if (adHelper != null) {
            adHelper.resumeAds();

        }

        super.onResume();
    }

    /**
     * doInBackground runs on a worker thread; onPostExecute and onCancelled run on the UI thread
     * and both end in onFaceInfoLoaded.
     */
    class FaceDetectTask extends AsyncTask<Bitmap, Void, FaceShape> {

        @Override
        protected FaceShape doInBackground(Bitmap... source) {
            return detectFacePoints(source);
        }
        
        @Override
        protected void onPostExecute(FaceShape shape) {
            deliverResult(shape);
        }
        
        protected FaceShape detectFacePoints(Bitmap... source) {
            Bitmap baseBmp = source[0];

            FaceShape faceShape = null;

            // Scales the longest side to 420 pixels, e.g. a 1000x750 bitmap gives ratio 0.42 and a
            // 420x315 copy.
            float ratio = 420f / Math.max(baseBmp.getWidth(), baseBmp.getHeight());

            if ( faceDetected ) {
                faceShape = new FaceShape(faceDataArray);
                // The passed-in points are moved by the negative start offset into this image's
                // coordinates.
                faceShape.offset(new PointF(-startX,-startY));
            } else {
                // The native search runs on the scaled copy; the false argument turns off bilinear
                // filtering.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(baseBmp, (int)(baseBmp.getWidth() * ratio), (int)(baseBmp.getHeight() * ratio), false);

                int[] faceParse = null;
                Logger.debugFormat("processFaceParse bmp size [%d/%d]", scaledBitmap.getWidth(), scaledBitmap.getHeight());

                // Processing is initialized before AppConfig.processing is used; getLandmarks gets
                // the scaled copy and the absolute path of the local data file.
                AppConfig.initProcessing();
                faceParse = AppConfig.processing.getLandmarks(scaledBitmap, HamProcessing.getDataFileInLocalDir(getApplicationContext()).getAbsolutePath());

                FacePointData fpData = new FacePointData();
                float minDimen = 0;

                int baseWidth = baseBmp.getWidth();
                int baseHeight = baseBmp.getHeight();

                // fallback face points laid out on a 480x640 reference image
                String demoData = "112,312,113,358,119,402,132,452,161,493,202,521,240,527,281,520,325,490,354,443,366,400,373,361,375,316,294,196,234,182,176,191,195,275,166,272,140,290,167,288,193,290,221,292,267,296,294,280,324,279,348,298,322,294,296,295,302,299,184,294,207,315,195,305,184,301,172,304,161,312,172,320,183,322,195,320,183,310,302,315,279,319,291,310,304,305,315,309,326,318,315,324,303,328,292,325,262,359,243,358,224,357,221,395,242,383,262,396,283,391,271,403,242,408,213,401,202,389,195,446,213,435,230,431,241,433,253,432,269,437,286,451,261,447,241,445,221,445,221,445,240,448,260,447,273,461,258,465,240,465,223,463,208,457";

                try {

                    // A null or empty array or a negative first value counts as no face, so the
                    // template is scaled uniformly by the smaller side ratio, e.g. 960x960 gives
                    // min(2, 1.5) = 1.5, which keeps the template's proportions.
                    if (faceParse == null || faceParse.length == 0 || faceParse[0] < 0) {
                        minDimen = Math.min(baseWidth / 480f, baseHeight / 640f);

                        fpData.parsePoints(demoData, 0, 0);
                        fpData.scale(minDimen, minDimen);

                        faceDetected = false;

                        Logger.debugFormat("FaceDetect : false, ratio [%f]", ratio);
                    } else {
                        // Native points are in the scaled copy's coordinates; 1/ratio maps them
                        // back, e.g. 210 at ratio 0.42 becomes 500.
                        fpData.setPoints(faceParse);
                        fpData.scale(1.0f/ratio, 1.0f/ratio);

                        faceDetected = true;
                        Logger.debugFormat("FaceDetect : true, ratio [%f]", ratio);
                    }
                    fpData.setImageSize(baseWidth, baseHeight);
                } catch (Throwable t) {
                    t.printStackTrace();

                    fpData.parsePoints(demoData, 0, 0);
                    fpData.scale(baseWidth / 480f, baseHeight / 640f);
                    fpData.setImageSize(baseWidth, baseHeight);
                }

                faceShape = new FaceShape(fpData);
            }

            return faceShape;
        }

        @Override
        protected void onCancelled() {
            if ( FacePointActivity.this != null ) {
                FacePointActivity.this.onFaceInfoLoaded(null);
            }

            super.onCancelled();
        }
        
        /**
         * Runs on the UI thread from onPostExecute and passes the shape, possibly from any of the
         * three paths, to the activity.
         */
        protected void deliverResult(FaceShape result) {
            if ( FacePointActivity.this != null ) {
                FacePointActivity.this.onFaceInfoLoaded(result);
            }

            super.onPostExecute(result);
        }
    }
}
