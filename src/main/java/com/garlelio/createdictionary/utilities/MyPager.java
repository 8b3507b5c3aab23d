/*
 * ViewPager that reports WebView children as unable to scroll horizontally, so a swipe starting
 * over a WebView still changes the page instead of being left to the WebView.
 */
package com.garlelio.createdictionary.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

public class MyPager extends ViewPager {
    public MyPager(Context context) { super(context); }
    public MyPager(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) { return !(v instanceof WebView) && super.canScroll(v, checkV, dx, x, y); }
}
