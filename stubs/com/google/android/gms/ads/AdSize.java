/*
 * Plain stand-in of Google Mobile Ads (com.google.android.gms.ads), which no registry serves here.
 * It serves no ad: every load ends in onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL).
 */
package com.google.android.gms.ads;

/** Width and height in dp; -1 is the full width, -2 the automatic height. */
public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
