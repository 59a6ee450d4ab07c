package com.velvitia.photo.selfie;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bbteam.photo.selfie.R;

/**
 * Explains a step of the face point screen: helptype 0 the eye step, 1 the mouth step. A tap
 * closes it.
 */
public class HelpActivity extends Activity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // Any helptype other than 1, or none, shows the eye step.
        boolean mouth = getIntent().getIntExtra("helptype", 0) == 1;
        ((TextView) findViewById(R.id.help_tv_title)).setText(mouth ? R.string.facepoint_adjust_mouth_title : R.string.facepoint_adjust_eye_title);
        ((TextView) findViewById(R.id.help_tv_desc)).setText(mouth ? R.string.help_mouth : R.string.help_eye);
        // Taps anywhere on the root close the screen.
        findViewById(R.id.help_root).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
