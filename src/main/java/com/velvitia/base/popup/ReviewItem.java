package com.velvitia.base.popup;

/**
 * A review link read from the config.
 */
public class ReviewItem {
    public String title;
    public String url;
}
