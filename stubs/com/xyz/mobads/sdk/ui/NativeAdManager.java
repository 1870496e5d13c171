/*
 * Plain stand-in of the xyz ads SDK (com.xyz.mobads.sdk), whose core is not in the repo and which no
 * registry serves. It serves no ad: each request ends in the caller's failure path.
 */
package com.xyz.mobads.sdk.ui;

import android.os.Handler;
import android.os.Looper;

import com.xyz.mobads.sdk.listener.OnNetiveInfoListener;

/** Native (in-list) ads: no zone has one, so each request ends in onFailed(). */
public class NativeAdManager {

    private static final NativeAdManager instance = new NativeAdManager();

    public static NativeAdManager getInstance() {
        return instance;
    }

    public void getNetiveInfo(String zoneId, final OnNetiveInfoListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailed();
            }
        });
    }
}
