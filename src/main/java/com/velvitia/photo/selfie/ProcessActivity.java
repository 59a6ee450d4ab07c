package com.velvitia.photo.selfie;

import android.app.Activity;

/**
 * The editor.
 */
public class ProcessActivity extends Activity {
}
