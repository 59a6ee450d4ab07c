package com.velvitia.base.popup;

/**
 * One promoted item read from the config: its icon address, title and link.
 */
public class ListItem {
    public String icon;
    public String title;
    public String uri;
}
