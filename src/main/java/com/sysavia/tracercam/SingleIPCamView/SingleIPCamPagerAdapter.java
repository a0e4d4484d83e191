/*
 * Supplies camera page fragments to a view pager. Pages are not created on demand: setItem must
 * build the fragment for a position before the pager asks for it, and it records a fresh item id
 * each time. getItemPosition returns POSITION_NONE, so notifyDataSetChanged makes the pager reload
 * its pages. Titles come from the name array in IP camera mode and are numbered in DVR mode.
 */
package com.sysavia.tracercam.SingleIPCamView;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.HashMap;

/**
 * 負責 swipe view 的調配
 */

public class SingleIPCamPagerAdapter extends FragmentPagerAdapter {

	private final int NUM_ITEMS;
	private boolean inIPCameMode;
	/**
	 * Holds the fragment built by setItem for each position.
	 */
	private final HashMap<Integer, SingleIPCamPageFragment> mDatabase = new HashMap<Integer, SingleIPCamPageFragment>();
	/**
	 * Stores a separate item id per position; FragmentPagerAdapter builds its fragment tags from
	 * these ids.
	 */
	private final HashMap<Integer, Long> mItemIds = new HashMap<Integer, Long>();
	private long mNextItemId = 0;

	private String NAME[];

	/**
	 * 
	 * @param fm
	 * @param numItems
	 *            支援的影像數量
	 * @param name
	 *            item name
	 * @param inIPCaMode
	 *            IP CAM or DVR mode
	 */
	public SingleIPCamPagerAdapter(FragmentManager fm, int numItems, String[] name, boolean inIPCaMode) {
		// With this behavior only the fragment of the current page reaches the resumed state.
		super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

		this.inIPCameMode = inIPCaMode;
		this.NUM_ITEMS = numItems;
		this.NAME = name;
	}

	@Override
	public Fragment getItem(int id) {
		// Returns null for any position that setItem has not filled.
		return mDatabase.get(id);
	}

	/**
	 * 建立指定位置的 fragment
	 */
	public void setItem(int id) {
		final SingleIPCamPageFragment fragment;
		fragment = SingleIPCamPageFragment.create(id);
		mDatabase.put(id, fragment);
		// Each call uses the next counter value. Rebuilding position 2 after positions 0 to 2 were
		// built gives it id 3 instead of 2, so the pager does not reuse the old fragment under the
		// old tag.
		mItemIds.put(id, mNextItemId++);
	}

	@Override
	public long getItemId(int position) {
		Long itemId = mItemIds.get(position);
		// Positions without a recorded id fall back to the position itself.
		return itemId != null ? itemId : position;
	}

	@Override
	public int getCount() {
		return NUM_ITEMS;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// In IP camera mode the name array must have an entry for every page. In DVR mode position
		// 0 is titled "# 1".
		if (inIPCameMode) {
			return NAME[position];
		} else {
			return "# " + (position + 1);
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return super.instantiateItem(container, position);
	}

	@Override
	public int getItemPosition(Object object) {
		// causes adapter to reload all Fragments when
		// notifyDataSetChanged is called
		return POSITION_NONE;
	}

}
