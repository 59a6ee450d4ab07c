package com.velvitia.base.popup;

/**
 * A promoted item with a weight for how often it is picked.
 */
public class WeightedListItem extends ListItem {
    /**
     * A larger weight means the item is picked more often.
     */
    public int weight;
}
