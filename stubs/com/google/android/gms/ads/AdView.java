/*
 * Plain stand-in of Google Mobile Ads (com.google.android.gms.ads), which no registry serves here.
 * It serves no ad: every load ends in onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL).
 */
package com.google.android.gms.ads;

import android.content.Context;

/** Banner view. */
public class AdView extends BaseAdView {

    public AdView(Context context) {
        super(context);
    }
}
