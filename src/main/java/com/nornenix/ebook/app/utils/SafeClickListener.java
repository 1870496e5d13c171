package com.nornenix.ebook.app.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores a click coming less than the click interval (500 ms unless set)
 * after the last one it passed on, so a double tap opens a screen or sends a request only once.
 */
public abstract class SafeClickListener implements View.OnClickListener {
    private long clickInterval = 500;
    private long lastClickTime = Long.MIN_VALUE;

    public void setClickInterval(int clickInterval) {
        this.clickInterval = clickInterval;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime == Long.MIN_VALUE || now - lastClickTime >= clickInterval) {
            lastClickTime = now;
            onSafeClick(v);
        }
    }

    protected abstract void onSafeClick(View v);
}
