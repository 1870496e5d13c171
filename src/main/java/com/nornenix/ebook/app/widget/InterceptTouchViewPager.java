package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager in the reader's drawer: while it is touched it keeps the touch from its parents, so a
 * sideways swipe turns its pages instead of closing the drawer.
 */
public class InterceptTouchViewPager extends ViewPager {

    public InterceptTouchViewPager(Context context) {
        super(context);
    }

    public InterceptTouchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }
}
