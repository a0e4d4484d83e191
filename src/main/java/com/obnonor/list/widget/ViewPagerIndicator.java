/*
 * Declares an indicator that is bound to a ViewPager and is told when a pager adapter's data
 * changes.
 */
package com.obnonor.list.widget;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * 
 * PagerIndicator for @see #{@link ViewPager}
 * 
 */
public interface ViewPagerIndicator extends PagerIndicator {
	
	void setViewPager(ViewPager viewPager);

	void notifyDataSetChanged(PagerAdapter adapter);

	
}
