/*
 * Plain stand-in of Google Mobile Ads (com.google.android.gms.ads), which no registry serves here.
 * It serves no ad: every load ends in onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL).
 */
package com.google.android.gms.ads;

import android.content.Context;

/** Full-screen ad: never loaded, so isLoaded() stays false and show() has nothing to show. */
public final class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.answerNoFill(adListener);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
