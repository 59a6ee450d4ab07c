package com.velvitia.photo.selfie;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

/**
 * Asks for the storage permission the gallery needs and reports the answer.
 */
public abstract class PermissionActivity extends FragmentActivity {
    static final int REQUEST_CODE_STORAGE = 1;
    static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Returns true when the permission is already granted; otherwise asks for it and returns
     * false, and the answer comes to onPermissionGranted or onPermissionDenied.
     */
    boolean checkPermissions() {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // The whole list is requested as soon as one permission is missing.
                ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_CODE_STORAGE);
                return false;
            }
        }
        return true;
    }

    abstract void onPermissionGranted(int requestCode);

    abstract void onPermissionDenied(int requestCode);

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A single refusal reports the whole request as denied.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                onPermissionDenied(requestCode);
                return;
            }
        }
        // Android hands back empty results when the request is interrupted, so that counts as
        // denied.
        if (grantResults.length > 0) {
            onPermissionGranted(requestCode);
        } else {
            onPermissionDenied(requestCode);
        }
    }
}
