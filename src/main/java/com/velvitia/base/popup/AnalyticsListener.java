package com.velvitia.base.popup;

/**
 * Receives the events that the promotion views report.
 */
public interface AnalyticsListener {
    /**
     * Each event arrives as three strings: a category, an action and a label.
     */
    void trackEvent(String category, String action, String label);
}
