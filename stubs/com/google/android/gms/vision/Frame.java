/*
 * Stand-in for the Google Mobile Vision frame, whose library is not available here. It holds the
 * bitmap to look at.
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {
    Bitmap bitmap;

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            return this;
        }

        /**
         * Builds even without a bitmap; the real builder throws.
         */
        public Frame build() {
            return frame;
        }
    }
}
