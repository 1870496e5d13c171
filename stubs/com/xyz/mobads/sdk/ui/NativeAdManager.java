/*
 * Plain stand-in of the xyz ads SDK (com.xyz.mobads.sdk), whose core is not in the repo and which no
 * registry serves. It asks the ad host handed to AdManager.setAppSid for a zone's ads; a zone without
 * ads ends in the caller's failure path.
 */
package com.xyz.mobads.sdk.ui;

import android.os.Handler;
import android.os.Looper;

import com.xyz.mobads.sdk.AdManager;
import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.listener.OnNetiveInfoListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Native (in-list) ads: each request hands on the zone's next ad in turn, or onFailed() when it has none. */
public class NativeAdManager {

    private static final NativeAdManager instance = new NativeAdManager();
    private final Map<String, Integer> turns = new HashMap<>();

    public static NativeAdManager getInstance() {
        return instance;
    }

    public void getNetiveInfo(final String zoneId, final OnNetiveInfoListener listener) {
        if (listener == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BqAdView> ads = AdManager.getInstance().getCacheAds(zoneId);
                if (ads == null || ads.isEmpty()) {
                    ads = AdManager.getInstance().getAdViewData(zoneId);
                }
                final BqAdView ad = ads == null || ads.isEmpty() ? null : ads.get(nextTurn(zoneId) % ads.size());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (ad == null) {
                            listener.onFailed();
                        } else {
                            listener.onInfo(ad);
                        }
                    }
                });
            }
        }).start();
    }

    private synchronized int nextTurn(String zoneId) {
        Integer turn = turns.get(zoneId);
        turns.put(zoneId, turn == null ? 1 : turn + 1);
        return turn == null ? 0 : turn;
    }
}
