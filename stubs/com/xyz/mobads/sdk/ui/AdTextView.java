/*
 * Plain stand-in of the xyz ads SDK (com.xyz.mobads.sdk), whose core is not in the repo and which no
 * registry serves. It serves no ad: each request ends in the caller's failure path.
 */
package com.xyz.mobads.sdk.ui;

import android.content.Context;
import android.widget.TextView;

/** Text-link ad of a zone: no ad comes, so loadAd() leaves it hidden. */
public class AdTextView extends TextView {

    private final String zoneId;

    public AdTextView(Context context, String zoneId) {
        super(context);
        this.zoneId = zoneId;
    }

    public void setTxtGravity(int gravity) {
        setGravity(gravity);
    }

    public void loadAd() {
        setVisibility(GONE);
    }
}
