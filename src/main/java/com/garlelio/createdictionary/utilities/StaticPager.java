/*
 * Pager whose pages change only when code calls setCurrentItem. Both touch callbacks answer false,
 * so it neither takes a swipe from its children nor handles one itself.
 */
package com.garlelio.createdictionary.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that moves only through setCurrentItem; swipes are ignored.
 */
public class StaticPager extends ViewPager {
    public StaticPager(Context context) { super(context); }
    public StaticPager(Context context, AttributeSet attrs) { super(context, attrs); }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) { return false; }

    /**
     * Returning false lets each touch reach the page's own views.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) { return false; }
}
