/*
 * Stand-in for the Google Mobile Vision face detector, whose library is not available here. It
 * behaves as on a device without the detector: it is not operational and finds no face.
 */
package com.google.android.gms.vision.face;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

public class FaceDetector {
    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }

    public SparseArray<Face> detect(Frame frame) {
        return new SparseArray<Face>();
    }

    public boolean isOperational() {
        // Always false; the real detector can become operational.
        return false;
    }

    public void release() {
    }
}
