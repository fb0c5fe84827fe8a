/*
 * Feeds a ViewPager from a caller-supplied Fragment list that is held by reference, so later
 * changes to that list change what the adapter returns.
 */
package com.renledex.xiangshui.scenes.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import java.util.List;

/**
 * ViewPager 的 Fragment 适配器，页面为给定的 Fragment 列表
 */
public class FragmentAdapter extends FragmentPagerAdapter {

    private List<Fragment> mFragments;

    public FragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return mFragments == null ? 0 : mFragments.size();
    }
}
