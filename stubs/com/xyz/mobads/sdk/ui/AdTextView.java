/*
 * Plain stand-in of the xyz ads SDK (com.xyz.mobads.sdk), whose core is not in the repo and which no
 * registry serves. It asks the ad host handed to AdManager.setAppSid for a zone's ads; a zone without
 * ads ends in the caller's failure path.
 */
package com.xyz.mobads.sdk.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.xyz.mobads.sdk.AdManager;
import com.xyz.mobads.sdk.bean.BqAdView;

import java.util.List;

/** Text-link ad of a zone: loadAd() shows the title of the zone's first ad, a tap opens it; no ad leaves it hidden. */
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
        new AsyncTask<Void, Void, List<BqAdView>>() {
            @Override
            protected List<BqAdView> doInBackground(Void... voids) {
                return AdManager.getInstance().getAdViewData(zoneId);
            }

            @Override
            protected void onPostExecute(List<BqAdView> ads) {
                if (ads == null || ads.isEmpty()) {
                    return;
                }
                final BqAdView ad = ads.get(0);
                setText(ad.getAdtitle());
                setVisibility(VISIBLE);
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AdManager.getInstance().goBrowser(getContext(), zoneId, ad);
                    }
                });
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
