package com.nornenix.ebook.app.utils;

import android.content.res.Resources;

/**
 * dp to pixel conversion with the screen's density (Resources.getSystem(), so no Context is
 * needed). dp2px, dipToPx and dpToPxInt are the same conversion as dpToPx.
 */
public class DensityUtils {

    public static int dpToPx(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int dp2px(float dp) {
        return dpToPx(dp);
    }

    public static int dipToPx(float dp) {
        return dpToPx(dp);
    }

    public static int dpToPxInt(float dp) {
        return dpToPx(dp);
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
