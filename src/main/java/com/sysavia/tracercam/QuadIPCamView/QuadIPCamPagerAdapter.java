/*
 * Supplies the pager with one QuadIPCamPageFragment per page and a page count that refreshFragment
 * can change. getItem caches each created page by position, so each position keeps the same
 * fragment instance. Because getItemPosition returns POSITION_NONE, notifyDataSetChanged treats
 * every page as changed. Only the current page is resumed, which keeps onResume's video start to
 * the visible page.
 */
package com.sysavia.tracercam.QuadIPCamView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.HashMap;

public class QuadIPCamPagerAdapter extends FragmentPagerAdapter {
    private int NUM_ITEMS;
    private HashMap<Integer,QuadIPCamPageFragment> mDatabase;

    public QuadIPCamPagerAdapter(FragmentManager fm,int iPCAMNumber) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mDatabase = new HashMap<Integer,QuadIPCamPageFragment>();
        NUM_ITEMS = iPCAMNumber;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = mDatabase.get(Integer.valueOf(position));
        if(fragment==null){
            fragment = QuadIPCamPageFragment.create(position);
            mDatabase.put(Integer.valueOf(position), (QuadIPCamPageFragment)fragment);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return NUM_ITEMS;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are one-based: position 0 shows "# 1".
        return "# " + (position+1);
    }

    public void refreshFragment(int iPCAMNumber) {
        NUM_ITEMS = iPCAMNumber;
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
