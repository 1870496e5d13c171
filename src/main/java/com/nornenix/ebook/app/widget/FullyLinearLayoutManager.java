package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Vertical layout manager for a list inside a scroll view: the list measures all its rows, and the
 * outer view does the scrolling.
 */
public class FullyLinearLayoutManager extends LinearLayoutManager {

    public FullyLinearLayoutManager(Context context) {
        super(context);
        setAutoMeasureEnabled(true);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
