/*
 * Plain stand-in of the xyz ads SDK (com.xyz.mobads.sdk), whose core is not in the repo and which no
 * registry serves. Its views are plain working Android views that show the ads AdManager fetches.
 */
package com.xyz.mobads.sdk.ui.view;

import android.content.Context;
import android.widget.Scroller;

/** Scroller whose page turns all take the same time. */
public class BqFixedSpeedScroller extends Scroller {

    private static final int DURATION = 800;

    public BqFixedSpeedScroller(Context context) {
        super(context);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, DURATION);
    }
}
