/*
 * Listener receiving a result code with its message, and a completion signal.
 */
package com.velvitia.photo.selfie.callbacks;

public interface ResultCallback {
    void onResult(int resultCode, String resultMessage);

    void onComplete();
}
