/*
 * Listener receiving a message, an on/off result or a selected option.
 */
package com.velvitia.photo.selfie.callbacks;

public interface OptionCallback {
    void onMessage(String message);

    void onToggle(boolean result);

    void onSelect(int option);
}
