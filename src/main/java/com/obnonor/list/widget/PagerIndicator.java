package com.obnonor.list.widget;

/**
 * Indicator that shows the pages of a pager.
 */
public interface PagerIndicator {
}
