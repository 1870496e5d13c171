/*
 * Plain stand-in of Google Mobile Ads (com.google.android.gms.ads), which no registry serves here.
 * It serves no ad: every load ends in onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** Ad view: an empty container, since no ad is ever loaded into it. */
class BaseAdView extends FrameLayout {

    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    BaseAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.answerNoFill(adListener);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        adListener = null;
    }
}
