package com.velvitia.photo.selfie.callbacks;

/**
 * Callback from the face point view to its host controlling buttons, progress and messages.
 */
public interface ViewCallback {
    void onPointMoved(float dx, float dy);

    void setButtonsEnabled(boolean enabled);

    void setProgress(boolean visible, int text);

    void showMessage(boolean visible, boolean cancelable, String message);

    void onModeChanged(int mode);

    void setBusy(boolean busy);

    void onDismiss();

    /** A face point was selected for fine-tuning, or none when the index is negative. */
    void onFeatureSelected(int index);

    void onTouchFinished(boolean changed);

    /** An edit that can be undone was made. */
    void onChanged(boolean changed);
}
