/*
 * Plain stand-in of the xyz ads SDK (com.xyz.mobads.sdk), whose core is not in the repo and which no
 * registry serves. It serves no ad: each request ends in the caller's failure path.
 */
package com.xyz.mobads.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.listener.OnAdInitListener;

import org.json.JSONObject;

import java.util.List;

/**
 * Entry of the SDK. There is no ad service behind it: the start reports a failure, no zone has
 * cached or fetched ads, and there is no cache to clear.
 */
public class AdManager {

    public static final int ERROR_NO_AD = -10001;
    private static final AdManager instance = new AdManager();

    public static AdManager getInstance() {
        return instance;
    }

    public void setAppSid(Context context, String sid, String type, String sign, final OnAdInitListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(new ErrorInfo(ERROR_NO_AD, "无广告服务"));
            }
        });
    }

    public List<BqAdView> getCacheAds(String zoneId) {
        return null;
    }

    /** Blocking fetch of a zone's ads; null means the request failed. */
    public List<BqAdView> getAdViewData(String zoneId) {
        return null;
    }

    public void randomAdPosition(String zoneId, int position) {
    }

    public void clearAdCacheAds() {
    }

    public BqAdView objectToAdBean(JSONObject json) {
        return json == null ? null : new BqAdView(json);
    }

    /** Opens the ad's address in the system browser. */
    public void goBrowser(Context context, String zoneId, BqAdView ad) {
        if (ad == null || TextUtils.isEmpty(ad.getAdurl())) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getAdurl()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
