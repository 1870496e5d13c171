/*
 * Plain stand-in of the xyz ads SDK (com.xyz.mobads.sdk), whose core is not in the repo and which no
 * registry serves. It asks the ad host handed to setAppSid (the config's "swlsdkhost", here the stand-in
 * server's /swl/ads) for a zone's ads; a zone without ads, or no host, ends in the caller's failure path.
 */
package com.xyz.mobads.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.listener.OnAdInitListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Entry of the SDK: keeps the ad host, fetches a zone's ads from it ({host}/swl/ads?zone=..., answer
 * {"status":1,"data":[ad, ...]}) and keeps the last list of each zone until clearAdCacheAds().
 */
public class AdManager {

    private static final AdManager instance = new AdManager();
    private final Map<String, List<BqAdView>> cache = new HashMap<>();
    private volatile String host;

    public static AdManager getInstance() {
        return instance;
    }

    /** Keeps sid, the ad host, for the requests; the start succeeds. */
    public void setAppSid(Context context, String sid, String type, String sign, final OnAdInitListener listener) {
        host = sid;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(host);
            }
        });
    }

    public synchronized List<BqAdView> getCacheAds(String zoneId) {
        return cache.get(zoneId);
    }

    /** Blocking fetch of a zone's ads; null means the request failed, an empty list that the zone has none. */
    public List<BqAdView> getAdViewData(String zoneId) {
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(host + "/swl/ads?zone="
                    + URLEncoder.encode(zoneId, "UTF-8")).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            JSONObject answer = new JSONObject(body.toString("UTF-8"));
            if (answer.optInt("status") != 1) {
                return null;
            }
            JSONArray data = answer.optJSONArray("data");
            List<BqAdView> ads = new ArrayList<>();
            for (int i = 0; data != null && i < data.length(); i++) {
                ads.add(new BqAdView(data.getJSONObject(i)));
            }
            synchronized (this) {
                cache.put(zoneId, ads);
            }
            return ads;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The SDK's report of the shown position; there is no report to send. */
    public void randomAdPosition(String zoneId, int position) {
    }

    public synchronized void clearAdCacheAds() {
        cache.clear();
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
