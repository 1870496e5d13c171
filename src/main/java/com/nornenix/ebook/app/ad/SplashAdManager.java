/*
 * Shows an open-screen ad when the app returns to the foreground after staying away long enough.
 * The singleton reads the open config once in its constructor. onForeground compares the time
 * since lastPauseTime with showInterval and posts showAdRunnable, which takes the next entry by
 * adIndex. That entry either builds a splash or Google native view, stored for getAdView while
 * ShowOpenAdActivity is started, or shows an interstitial preloaded by loadInterstitialAd.
 * isInBackground and lastPauseTime are public; this class reads them and only clears
 * isInBackground.
 */
package com.nornenix.ebook.app.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.nornenix.ebook.app.ui.activity.ShowOpenAdActivity;
import com.nornenix.ebook.app.utils.DensityUtils;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.xyz.mobads.sdk.ui.AdSplashView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class SplashAdManager

{

    /**
     * Created on the first getInstance call with double-checked locking, so the config is read
     * only once.
     */
    private static SplashAdManager instance;

    private Activity activity;

    private static Handler handler = new Handler();

    public boolean isInBackground;

    /**
     * Zero means no pause recorded, and onForeground then does nothing.
     */
    public long lastPauseTime;

    private View adView;

    private List<AdItem> adList;//广告集合

    private NativeExpressAdView nativeExpressAdView;//谷歌自动适应广告

    private AdSize nativeAdSize;

    private int adIndex;//广告索引

    /**
     * Display duration passed to AdSplashView, taken from the config's interval.
     */
    private long showTimer;

    /**
     * Minimum time away in milliseconds before an ad shows; zero disables showing.
     */
    private int showInterval;

    private InterstitialAd interstitialAd;//插页广告

    private AdRequest interstitialRequest;

    private AdSplashView splashAdView;

    private String interstitialAdId;


    public static SplashAdManager getInstance() {

        if (instance == null) {
            synchronized (SplashAdManager.class) {
                if (instance == null) {
                    instance = new SplashAdManager();
                }
            }
        }

        return instance;
    }

    private SplashAdManager() {

        try {

            JSONObject config = AdConfigManager.getInstance().getOpenConfig();

            if (config != null) {

                adList = AdConfigManager.getInstance().parseAdList(config);

                if (adList != null && adList.size() == 1) {
                    // A one-entry list is doubled, so [A] becomes [A, A].
                    adList.addAll(adList);
                }

                showTimer = AdConfigManager.getInstance().getIntervalMillis(config);


                String showTimeStr = config.optString("fshowtimer");

                if (!TextUtils.isEmpty(showTimeStr)) {
                    // The config gives seconds: "30" becomes 30000. A non-numeric value throws, is
                    // caught, and skips the interstitial lookup below.
                    showInterval = Integer.parseInt(showTimeStr) * 1000;
                }

                // Only the first "gleins" entry supplies the interstitial unit ID.
                for (AdItem adItem : adList) {

                    if ("gleins".equals(adItem.getType())) {
                        this.interstitialAdId = adItem.getAdId();
                        break;
                    }

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public View getAdView() {
        return adView;
    }

    private void showSplashView(View adView, long delayTime) {

        try {

            this.adView = adView;

            // The activity starts one second later with no transition, using the activity saved by
            // onForeground.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.startActivity(new Intent(activity, ShowOpenAdActivity.class));
                    activity.overridePendingTransition(0, 0);
                }
            }, delayTime);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Runnable showAdRunnable = new Runnable() {
        @Override
        public void run() {

            if (adList == null || adList.size() == 0) {
                return;
            }

            try {

                // With adIndex 3 and a two-entry list, slot 1 is used.
                int listSize = adIndex % adList.size();

                AdItem adItem = adList.get(listSize);

                String adType = adItem.getType();

                String adDesc = adItem.getAdId();

                if ("swl".equals(adType)) {

                    splashAdView = new AdSplashView(activity, adItem, showTimer);

                    splashAdView.loadAd();

                    showSplashView(splashAdView, 1000);

                } else if ("gle".equals(adType)) {

                    if (nativeAdSize == null) {
                        DisplayMetrics dm = activity.getResources().getDisplayMetrics();

                        // With xdpi 240 the factor is 2, so a 1080-pixel-wide screen asks for
                        // width 540; the height subtracts 100 dp before dividing.
                        float density = dm.xdpi / 120;

                        int width = (int) (dm.widthPixels / density);

                        int height = (int) ((dm.heightPixels - DensityUtils.dp2px(100)) / density);

                        nativeAdSize = new AdSize(width, height);
                    }

                    nativeExpressAdView = new NativeExpressAdView(activity);

                    nativeExpressAdView.setAdSize(nativeAdSize);

                    nativeExpressAdView.setAdUnitId(adDesc);

                    AdRequest adRequest = new AdRequest.Builder().build();

                    nativeExpressAdView.loadAd(adRequest);

                    showSplashView(nativeExpressAdView, 1000);

                } else if ("gleins".equals(adType)) {

                    // An interstitial that hasn't finished loading is skipped for this turn, while
                    // adIndex still advances.
                    if (interstitialAd != null && interstitialAd.isLoaded()) {


                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                interstitialAd.show();
                            }
                        }, 1000);

                    }

                }

                adIndex++;

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    public synchronized void onForeground(Activity activity) {

        try {

            // Runs only on the first call after a recorded pause; clearing isInBackground stops
            // later calls from showing again.
            if (lastPauseTime != 0 && isInBackground) {

                isInBackground = false;

                boolean hasAdShow = AdConfigManager.getInstance().isOpenConfigShown();

                if (hasAdShow && showInterval != 0) {

                    long passTime = System.currentTimeMillis() - lastPauseTime;

                    // With showInterval 30000, a return after 45 s shows an ad; after 10 s only
                    // the foreground event is posted.
                    if (passTime >= showInterval) {

                        this.activity = activity;

                        handler.post(showAdRunnable);

                    }

                }

                // Posted on each qualifying return from background, whether or not an ad was
                // shown.
                ValueHolder<Boolean> valueHolder = new ValueHolder<>();
                valueHolder.setName("SWITCH_FOREGROUND_KEY");
                valueHolder.setValue(true);
                EventBus.getDefault().post(valueHolder);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * 谷歌广告回调
     */
    private AdListener interstitialListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();

        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            // Dropping the closed or failed ad lets loadInterstitialAd create a fresh one, since
            // it only loads when this field is null.
            interstitialAd = null;
        }

        @Override
        public void onAdFailedToLoad(int i) {
            super.onAdFailedToLoad(i);
            interstitialAd = null;
        }
    };


    public void loadInterstitialAd(Context context) {

        try {

            boolean isOpenAdshow = AdConfigManager.getInstance().isOpenConfigShown();

            // Loads only when open ads are enabled, an interval is set, an interstitial unit
            // exists and none is held already.
            if (isOpenAdshow && showInterval != 0 && !TextUtils.isEmpty(interstitialAdId) && interstitialAd == null) {

                interstitialAd = new InterstitialAd(context);

                interstitialAd.setAdUnitId(interstitialAdId);

                interstitialAd.setAdListener(interstitialListener);

                interstitialRequest = new AdRequest.Builder().build();

                interstitialAd.loadAd(interstitialRequest);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
