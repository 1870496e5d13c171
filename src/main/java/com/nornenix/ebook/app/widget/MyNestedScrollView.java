/*
 * NestedScrollView that takes focus before its children do. It decides from the drag direction
 * whether to take a move from its children: clearly vertical drags are intercepted, and horizontal
 * ones are left to the default logic.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class MyNestedScrollView extends NestedScrollView {
    private int lastX;
    private int lastY;
    private int touchSlop;

    public MyNestedScrollView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 设置可以获取焦点
        initScroll();
    }

    public MyNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 设置可以获取焦点
        initScroll();
    }

    public MyNestedScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 设置可以获取焦点
        initScroll();
    }

    private void initScroll() {
        smoothScrollTo(0, 0);
        // Taking focus before descendants and requesting it on every touch keeps focus on the
        // scroll view. Returning false lets the touch be handled normally.
        setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.requestFocusFromTouch();
                return false;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int currX = 0;
        int currY = 0;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates of the down point. lastX and lastY are not updated on
                // moves, so deltas are measured from where the finger landed.
                lastX = (int) ev.getRawX();
                lastY = (int) ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                currX = (int) ev.getRawX();
                currY = (int) ev.getRawY();
                int dX = currX - lastX;
                int dY = currY - lastY;
                // With slop 8, a move of dX 40, dY 10 is horizontal and goes to the default check.
                // dX 5, dY 30 is not horizontal and dY exceeds slop, so it returns true and the
                // children stop getting the gesture.
                if(Math.abs(dX) > touchSlop && Math.abs(dX) > Math.abs(dY)) {
                    return super.onInterceptTouchEvent(ev);
                } else {
                    if(Math.abs(dY) > touchSlop) {
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

}
