/*
 * Plain stand-in of Google Mobile Ads (com.google.android.gms.ads), which no registry serves here.
 * It serves no ad: every load ends in onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL).
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /** Answers a load on the main thread, as an ad network would, with "no ad to show". */
    static void answerNoFill(final AdListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
