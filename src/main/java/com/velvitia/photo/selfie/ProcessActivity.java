/*
 * The photo editor screen. onCreate decodes the file named by the intent data, gives a mutable
 * copy to a ResultSurfaceView, and gets face points from the extras or from a background FaceTask;
 * onFaceReady then opens FacePointActivity when no face is known. Points coming back from that
 * screen go into the surface and into FaceDatabase. Button clicks pick a mode in selectMode or
 * call one edit on the surface, and the busy flag shuts out every click while face detection runs.
 * save applies the open edit and writes the result to a new file.
 */
package com.velvitia.photo.selfie;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bbteam.photo.selfie.R;
import com.velvitia.base.util.ImageUtil;
import com.velvitia.photo.selfie.callbacks.ViewCallback;
import com.velvitia.photo.selfie.face.FaceMesh;
import com.velvitia.photo.selfie.surface.ResultSurfaceView;
import com.velvitia.photo.selfie.surface.SignSurface;
import com.velvitia.photo.selfie.surface.TouchPadView;
import com.velvitia.photo.selfie.util.AppConfig;
import com.velvitia.photo.selfie.util.FaceDatabase;
import com.velvitia.photo.selfie.util.FileHelper;
import com.velvitia.photo.selfie.util.TouchBarController;

import java.util.ArrayList;

/**
 * The editor: shows the photo given as intent data, finds the face or takes it from the extras,
 * lets the user adjust the face points and edit in the ten modes, then saves a new photo.
 */
public class ProcessActivity extends Activity implements View.OnClickListener, View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener, ViewCallback {
    /**
     * Request code checked in onActivityResult to pick out the face point screen's answer.
     */
    static final int REQUEST_FACE_POINTS = 20;
    /**
     * Button i selects mode i, so the order here is the mode number.
     */
    static final int[] MODE_BUTTONS = {R.id.process_btn_mode0, R.id.process_btn_mode1, R.id.process_btn_mode2,
            R.id.process_btn_mode3, R.id.process_btn_mode4, R.id.process_btn_mode5, R.id.process_btn_mode6,
            R.id.process_btn_mode7, R.id.process_btn_mode8, R.id.process_btn_mode9};
    /**
     * Panel of mode i; entry 0 is never read because selectMode's loop starts at 1, and mode 0
     * shows no panel.
     */
    static final int[] MODE_PANELS = {0, R.id.process_lin_mode1, R.id.process_lin_mode2, R.id.process_lin_mode3,
            R.id.process_lin_mode4, R.id.process_lin_mode5, R.id.process_lin_mode6, R.id.process_lin_mode7,
            R.id.process_lin_mode8, R.id.process_lin_mode9};
    /** The filter buttons and the filter type each applies. */
    static final int[][] FILTERS = {{R.id.process_btn_filter_grey, 1}, {R.id.process_btn_filter_sepia, 2},
            {R.id.process_btn_filter_smooth, 27}};
    /** Modes whose strength the bar sets. */
    static final int[] STRENGTH_MODES = {ResultSurfaceView.MODE_3, ResultSurfaceView.MODE_4,
            ResultSurfaceView.MODE_5, ResultSurfaceView.MODE_7, ResultSurfaceView.MODE_8};

    /**
     * Does all drawing and editing; null only when onCreate ended early, which onDestroy checks.
     */
    ResultSurfaceView surface = null;
    SeekBar strengthBar = null;
    String imagePath = null;
    int mode = ResultSurfaceView.MODE_0;
    /**
     * Set during face detection; onClick returns at once while it is true.
     */
    boolean busy = false;
    /**
     * Path of the most recent successful save; stays as it was when a save fails.
     */
    String savedPath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_process);

        // Null when the intent has no data, and then the activity finishes below.
        imagePath = getIntent().getData() == null ? null : getIntent().getData().getPath();
        // The same size as FacePointActivity decodes, so face points carry over between the two.
        Bitmap bitmap = imagePath == null ? null
                : ImageUtil.loadBitmap(this, imagePath, AppConfig.computeLayoutSize(this), Bitmap.Config.ARGB_8888);
        // Also null when decoding fails.
        if (bitmap == null) {
            Toast.makeText(this, "Error : could not load image", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Bitmaps that edits are written into must be mutable, so an immutable decode is replaced
        // by a mutable copy and the original is freed.
        if (!bitmap.isMutable()) {
            Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            bitmap.recycle();
            bitmap = copy;
        }

        // Both run before FaceTask can start at the end of onCreate.
        AppConfig.initProcessing();
        FileHelper.initFaceData(this);

        surface = (ResultSurfaceView) findViewById(R.id.process_rsv);
        // The surface reports back through the ViewCallback methods below, such as setProgress and
        // setBusy.
        surface.setViewCallback(this);
        surface.setBaseBitmap(bitmap);
        strengthBar = (SeekBar) findViewById(R.id.process_seek_strength);
        strengthBar.setOnSeekBarChangeListener(this);
        ((TouchPadView) findViewById(R.id.process_touchpad)).setCallbackOnDrag(this);
        // A touch listener rather than a click, so the comparison can follow press and release.
        findViewById(R.id.process_btn_compare).setOnTouchListener(this);
        for (int id : new int[] {R.id.process_btn_points, R.id.process_btn_save, R.id.process_btn_apply,
                R.id.process_btn_cancel, R.id.process_btn_skin, R.id.process_btn_look_red,
                R.id.process_btn_look_pink, R.id.process_btn_face_preset,
                R.id.process_btn_shape_preset, R.id.process_linbtn_cosmetic_left_eye,
                R.id.process_linbtn_cosmetic_right_eye, R.id.process_linbtn_cosmetic_nose,
                R.id.process_linbtn_cosmetic_mouth, R.id.process_linbtn_cosmetic_chin,
                R.id.process_linbtn_cosmetic_cheek, R.id.process_linbtn_cosmetic_face,
                R.id.process_linbtn_cosmetic_finetune, R.id.process_btn_filter_grey,
                R.id.process_btn_filter_sepia, R.id.process_btn_filter_smooth, R.id.process_btn_vignette,
                R.id.process_linbtn_enhance_warm, R.id.process_linbtn_enhance_cool,
                R.id.process_linbtn_enhance_darken, R.id.process_linbtn_enhance_clahe,
                R.id.process_btn_blush_pink, R.id.process_btn_blush_coral, R.id.process_btn_figure_circle,
                R.id.process_btn_undo, R.id.process_btn_lips_red, R.id.process_btn_lips_rose,
                R.id.process_btn_before_after}) {
            findViewById(id).setOnClickListener(this);
        }
        for (int id : MODE_BUTTONS) {
            findViewById(id).setOnClickListener(this);
        }

        AppConfig.loadConfig(this);
        // The controller gets a copy of the list and only starts when there is something in it.
        if (!AppConfig.adList.isEmpty()) {
            new TouchBarController(new ArrayList<>(AppConfig.adList), new Handler(), this, this,
                    (LinearLayout) findViewById(R.id.process_tcb), null).start();
        }

        Intent intent = getIntent();
        // Points come from the extras only when the flag and the point string are both present;
        // otherwise detection runs off the UI thread, with clicks blocked until it ends.
        if (intent.getBooleanExtra("detect_face", false) && intent.getStringExtra("data_array") != null) {
            surface.setFaceInfo(intent.getIntExtra("width", 0), intent.getIntExtra("height", 0),
                    intent.getStringExtra("data_array"), imagePath);
            onFaceReady();
        } else {
            setBusy(true);
            new FaceTask().execute();
        }
    }

    /**
     * The returned count is not used; onFaceReady asks the surface whether a face was found.
     */
    class FaceTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            return surface.parseLandmarks(getApplicationContext());
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the UI thread, so clicks are allowed again before the mode switch.
            setBusy(false);
            onFaceReady();
        }
    }

    /**
     * Without a found face the user places the face points first.
     */
    void onFaceReady() {
        // Reached both from extras and from detection, so mode 0 is always the starting mode.
        surface.releaseFaceInfo();
        selectMode(ResultSurfaceView.MODE_0);
        if (!surface.hasFaceInfo()) {
            openFacePoints();
        }
    }

    void openFacePoints() {
        Intent intent = new Intent(this, FacePointActivity.class);
        intent.putExtra(FacePointActivity.EXTRA_PATH, imagePath);
        FaceMesh face = surface.getFaceInfoBundle();
        // With no face yet, the point screen opens with only the path and places its own layout.
        if (surface.hasFaceInfo()) {
            // the points are kept relative to the face box, so the box's corner is handed along
            intent.putExtra(FacePointActivity.EXTRA_FACE_DETECT, true);
            intent.putExtra(FacePointActivity.EXTRA_DATA_ARRAY, face.meshes.source.serializePoints());
            // Negated corner, e.g. a face box at 120, 80 sends -120 and -80.
            intent.putExtra(FacePointActivity.EXTRA_START_X, -face.faceRect.left);
            intent.putExtra(FacePointActivity.EXTRA_START_Y, -face.faceRect.top);
        }
        startActivityForResult(intent, REQUEST_FACE_POINTS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or empty answers change nothing; super still runs for every result.
        if (requestCode == REQUEST_FACE_POINTS && resultCode == RESULT_OK && data != null) {
            String points = data.getStringExtra(FacePointActivity.EXTRA_RESULT_DATA_ARRAY);
            String extra = data.getStringExtra(FacePointActivity.EXTRA_RESULT_EXTRA_ARRAY);
            int width = data.getIntExtra(FacePointActivity.EXTRA_WIDTH, 0);
            int height = data.getIntExtra(FacePointActivity.EXTRA_HEIGHT, 0);
            // Existing face info is restored with the new points, otherwise created from them.
            if (surface.hasFaceInfo()) {
                surface.restoreFaceInfo(width, height, points, imagePath);
            } else {
                surface.setFaceInfo(width, height, points, imagePath);
            }
            // The points and the extra array are stored under the image path.
            FaceDatabase db = new FaceDatabase(getApplicationContext()).open();
            db.saveFace(imagePath, points, extra, width, height);
            db.close();
            surface.releaseFaceInfo();
            // The open mode is redone with the new points.
            surface.reapplyMode();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    void selectMode(int newMode) {
        mode = newMode;
        surface.setCurrentMode(newMode);
        // Shows only the panel of the new mode; for mode 0 every panel is hidden.
        for (int i = 1; i < MODE_PANELS.length; i++) {
            findViewById(MODE_PANELS[i]).setVisibility(i == newMode ? View.VISIBLE : View.GONE);
        }
        boolean strength = false;
        for (int m : STRENGTH_MODES) {
            // For example MODE_3 is in STRENGTH_MODES, so the bar shows with the surface's
            // progress value, while other modes hide it.
            strength |= m == newMode;
        }
        setProgress(strength, surface.getProgressX());
        // The touchpad reappears only through onFeatureSelected, and undo only through onChanged
        // or an undo click.
        findViewById(R.id.process_touchpad).setVisibility(View.GONE);
        findViewById(R.id.process_btn_undo).setEnabled(false);
        if (newMode == ResultSurfaceView.MODE_6) {
            surface.applyEffect(1, null);
            surface.refreshFigure();
        } else if (newMode == ResultSurfaceView.MODE_3) {
            showFilterPreviews();
        } else if (newMode == ResultSurfaceView.MODE_5) {
            // a colour mode opens with its first colour
            onClick(findViewById(R.id.process_btn_blush_pink));
        } else if (newMode == ResultSurfaceView.MODE_8) {
            onClick(findViewById(R.id.process_btn_lips_red));
        }
        // Runs last so the view shows the state left by the steps above.
        surface.stopAndInvalidate();
    }

    @Override
    public void onClick(View v) {
        if (busy) {
            return;
        }
        int id = v.getId();
        // Lookup order: mode buttons, then filter buttons, then the switch.
        for (int i = 0; i < MODE_BUTTONS.length; i++) {
            if (id == MODE_BUTTONS[i]) {
                selectMode(i);
                return;
            }
        }
        for (int[] filter : FILTERS) {
            if (id == filter[0]) {
                applyFilter(filter[1]);
                return;
            }
        }
        switch (id) {
            case R.id.process_btn_points:
                openFacePoints();
                break;
            case R.id.process_btn_apply:
                // the edit goes into the photo and the view mode shows it
                surface.saveImage("");
                selectMode(ResultSurfaceView.MODE_0);
                break;
            case R.id.process_btn_cancel:
                // Cancel commits the history instead of saving the image, then returns to mode 0.
                surface.commitHistory();
                selectMode(ResultSurfaceView.MODE_0);
                break;
            case R.id.process_btn_save:
                save();
                break;
            case R.id.process_btn_skin:
                String normal = FileHelper.getCacheFile(this, "skin_normal.png").getPath();
                String smooth = FileHelper.getCacheFile(this, "skin_smooth.png").getPath();
                // The current image must be in the normal file before applySkinBase is given that
                // path.
                surface.saveImageToFile(normal);
                surface.applySkinBase(smooth, normal);
                surface.applySkinTune(smooth, 1, null);
                surface.stopAndInvalidate();
                break;
            case R.id.process_btn_look_red:
            case R.id.process_btn_look_pink:
                // the looks draw blush and lip colour, then smooth, in one step
                surface.applySkinTune(null, id == R.id.process_btn_look_red ? 6 : 7,
                        FileHelper.getCacheFile(this, "skin_look.png").getPath());
                surface.stopAndInvalidate();
                break;
            case R.id.process_btn_face_preset:
                surface.toggleDrawerMode();
                break;
            case R.id.process_btn_shape_preset:
                surface.applyTune(1, null, this);
                break;
            case R.id.process_btn_vignette:
                surface.toggleVignette();
                surface.stopAndInvalidate();
                break;
            case R.id.process_linbtn_enhance_warm:
            case R.id.process_linbtn_enhance_cool:
            case R.id.process_linbtn_enhance_darken:
            case R.id.process_linbtn_enhance_clahe:
                surface.applyEnhanceButton(id);
                break;
            case R.id.process_btn_blush_pink:
                surface.setCheekColor(0x00FF6F91);
                break;
            case R.id.process_btn_blush_coral:
                surface.setCheekColor(0x00FF7F50);
                break;
            case R.id.process_btn_figure_circle:
                surface.setFigureResource(R.drawable.figure_circle);
                surface.refreshFigure();
                break;
            case R.id.process_btn_undo:
                // Undo stays enabled only while the surface reports it is ready again.
                surface.applyShare();
                v.setEnabled(surface.isShareReady());
                break;
            case R.id.process_btn_lips_red:
                surface.setLipsColor(0x00E0203A);
                surface.stopAndInvalidate();
                break;
            case R.id.process_btn_lips_rose:
                surface.setLipsColor(0x00D9667A);
                surface.stopAndInvalidate();
                break;
            case R.id.process_btn_before_after:
                SignSurface sign = surface.getShareDrawer();
                // Nothing happens when the surface has no share drawer.
                if (sign != null) {
                    sign.toggleSign(this, this, imagePath);
                    surface.invalidate();
                }
                break;
            default:
                // the part buttons of the shape mode
                surface.setFaceStrength(id);
                break;
        }
    }

    /** Each filter button shows the photo with its own filter beside its word. */
    void showFilterPreviews() {
        for (int[] filter : FILTERS) {
            // One cache file per filter type, e.g. filter_27.png for the smooth button,
            // overwritten each time mode 3 opens.
            String preview = FileHelper.getCacheFile(this, "filter_" + filter[1] + ".png").getPath();
            // Only the type is passed as a parameter.
            surface.makeFilterPreview(preview, new int[] {filter[1]});
            ((TextView) findViewById(filter[0])).setCompoundDrawablesWithIntrinsicBounds(
                    new BitmapDrawable(getResources(), preview), null, null, null);
        }
    }

    void applyFilter(int type) {
        // Both strength values are passed as 0.
        surface.applyFilter(type, 0, 0);
        surface.stopAndInvalidate();
    }

    /**
     * Applies the current mode, then writes the photo with every edit, face shape included, to a
     * new file.
     */
    void save() {
        surface.saveImage("");
        // Switching to MODE_9 before writing puts the face shape into the saved image.
        if (mode != ResultSurfaceView.MODE_9) {
            selectMode(ResultSurfaceView.MODE_9);
        }
        String path = ImageUtil.getImagePath(FileHelper.FOLDER_NAME, this, "edit");
        // A null path or a failed write skips the toast and leaves savedPath unchanged.
        if (path != null && surface.saveShareImageJPG(path)) {
            savedPath = path;
            Toast.makeText(this, getString(R.string.process_saved, path), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // the compare button shows the unedited photo while held
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            surface.processAB(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            surface.processAB(false);
        }
        // Returning false leaves the event unconsumed, so the button still handles its own touch.
        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags apply; calls to setProgress from code do not redo the edit.
        if (fromUser) {
            surface.setStrength(progress);
            surface.stopAndInvalidate();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The A/B view is held on for as long as the thumb is dragged.
        surface.setAB(true);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        surface.setAB(false);
    }

    /**
     * Called by selectMode and by the surface when it changes the strength shown.
     */
    @Override
    public void setProgress(boolean visible, int value) {
        strengthBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        strengthBar.setProgress(value);
    }

    @Override
    public void showMessage(boolean visible, boolean vertical, String message) {
        TextView label = (TextView) findViewById(R.id.process_tv_label);
        label.setVisibility(visible ? View.VISIBLE : View.GONE);
        label.setText(message);
    }

    @Override
    public void onPointMoved(float dx, float dy) {
        surface.moveDrawer(dx, dy);
    }

    @Override
    public void onDismiss() {
        surface.undoDrawer();
    }

    @Override
    public void onFeatureSelected(int index) {
        // A negative index means no feature is picked, and the touchpad hides.
        findViewById(R.id.process_touchpad).setVisibility(index >= 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onTouchFinished(boolean changed) {
    }

    @Override
    public void onChanged(boolean changed) {
        // Undo follows the surface's state after every change.
        findViewById(R.id.process_btn_undo).setEnabled(surface.isShareReady());
    }

    @Override
    public void setButtonsEnabled(boolean enabled) {
    }

    @Override
    public void onModeChanged(int mode) {
    }

    @Override
    public void setBusy(boolean busy) {
        this.busy = busy;
        // The spinner shows for exactly as long as clicks are blocked.
        findViewById(R.id.process_progress).setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate finished because the image failed to load.
        if (surface != null) {
            surface.recycleBaseBitmap();
        }
        super.onDestroy();
    }
}
