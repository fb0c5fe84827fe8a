/*
 * Extends ViewPager to give a switch that turns off swiping, and a list of page listeners. One
 * internal listener is installed in the constructor and forwards each page event to every listener
 * in the list, in the order they were added.
 */
package com.renledex.xiangshui.scenes.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * 可禁止左右滑动的 ViewPager, 可添加多个页面变化监听
 */
public class MyViewPager extends ViewPager {

    private boolean pagingEnabled = true;
    private final List<OnPageChangeListener> listeners = new ArrayList<>();

    public MyViewPager(Context context) {
        this(context, null);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is the only listener ViewPager holds. Calling setOnPageChangeListener again from
        // outside would replace it and stop delivery to the list.
        setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Each callback loops over a copy, so a listener can add or remove listeners while
                // it is being called without a ConcurrentModificationException.
                for (OnPageChangeListener l : new ArrayList<>(listeners)) {
                    l.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                for (OnPageChangeListener l : new ArrayList<>(listeners)) {
                    l.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                for (OnPageChangeListener l : new ArrayList<>(listeners)) {
                    l.onPageScrollStateChanged(state);
                }
            }
        });
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        // Duplicates are allowed: a listener added twice is called twice, and each remove takes
        // out one entry.
        listeners.add(listener);
    }

    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        listeners.remove(listener);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When paging is off, ViewPager gets no touch events at all, so touches are neither
        // intercepted nor consumed. Page changes made in code still work.
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }
}
