/*
 * Shows a full-screen ad when a book's reading ends, at most once per configured interval. A
 * lazily created singleton reads the ad list and interval from AdConfigManager once. show compares
 * the time since the last request, kept in memory and in SpUtils, with that interval, then either
 * posts rotateTask or shows an interstitial that has already loaded. rotateTask requests the next
 * ad in round-robin order, and the load listeners display it no sooner than one second after the
 * request, in an InsertAdDialogFragment or as an interstitial. reset clears the showing state and
 * every pending post.
 */
package com.nornenix.ebook.app.ad;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.nornenix.ebook.app.utils.SpUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.listener.OnSplashAdListener;
import com.xyz.mobads.sdk.ui.AdInsertScreenView;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public class EndReadAdManager {

    private static EndReadAdManager instance;
    /**
     * Static handler used by the whole class. reset removes all of its callbacks and messages,
     * including delayed show steps.
     */
    private static Handler handler = new Handler();
    private Runnable rotateTask = new Runnable() {
        @Override
        public void run() {
            // ads stays null when the read-over config was missing at construction.
            if (ads == null || ads.size() == 0) {
                return;
            }
            try {
                int adIndex = index % ads.size();
                AdItem adItem = ads.get(adIndex);
                String source = adItem.getSource();
                String adId = adItem.getAdId();
                if ("swl".equals(source)) {
                    loadInsertAd(adItem);
                } else if ("gle".equals(source)) {
                    loadInterstitial(adId);
                } else if ("gleins".equals(source)) {
                    loadInterstitial(adId);
                }
                // The last show time is recorded when the ad is requested, not when it appears. It
                // is persisted so the interval still holds after the app restarts.
                index ++;
                lastShowTime = System.currentTimeMillis();
                SpUtils.getInstance().putString("SP_READ_END_AD_SHOW_LAST_TIME_KEY", String.valueOf(lastShowTime));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    private WeakReference<Activity> activityRef;
    /**
     * dialogShown stops a late load callback from opening a second dialog. showing decides whether
     * loaded ads are displayed at all, and reset clears it.
     */
    private boolean dialogShown;
    private boolean showing;
    private long interval;
    private List<AdItem> ads;
    private int index;
    private AdInsertScreenView insertView;
    private long lastShowTime;
    private long requestTime;
    private NativeExpressAdView nativeAdView;
    private InsertAdDialogFragment dialog;
    @SuppressWarnings("deprecation")
	private InterstitialAd interstitial;
    private AdListener nativeAdListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            try {
                if (!dialogShown) {
                    long interval = System.currentTimeMillis() - requestTime;
                    // keep at least one second between the request and showing the ad
                    if (interval < 1000) {
                        // The delay makes up the rest of the second: an ad that loaded 300 ms
                        // after the request waits 700 ms more.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showDialogBanner(nativeAdView);
                            }
                        }, 1000 - Math.abs(System.currentTimeMillis() - requestTime));
                    } else {
                        showDialogBanner(nativeAdView);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
        }

    };

    private OnSplashAdListener splashListener = new OnSplashAdListener() {
        @Override
        public void onSuccess(String s) {
            try {
                if (!dialogShown) {
                    long interval = System.currentTimeMillis() - requestTime;
                    if (interval < 1000) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showDialogBanner(insertView);
                            }
                        }, 1000 - Math.abs(System.currentTimeMillis() - requestTime));
                    } else {
                        showDialogBanner(insertView);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAdShow() {

        }

        @Override
        public void onAdClick() {

        }

        @Override
        public void onFailure(ErrorInfo errorInfo) {

        }

        // A dismissal from the ad view closes the dialog but does not call reset.
        @Override
        public void onAdDismissed() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    };

    /**
     * There is no dialogShown check here; showInterstitial checks showing and isLoaded instead.
     */
    private AdListener interstitialListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            try {
                long interval = System.currentTimeMillis() - requestTime;
                if (interval < 1000) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showInterstitial();
                        }
                    }, 1000 - Math.abs(System.currentTimeMillis() - requestTime));
                } else {
                    showInterstitial();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            // Clearing the field on failure or close lets loadInterstitial create a new
            // interstitial next time.
            interstitial = null;
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            interstitial = null;
        }
    };

    private AdRequest adRequest;

    public static EndReadAdManager getInstance() {
        if (instance == null) {
            synchronized (EndReadAdManager.class) {
                if (instance == null) {
                    instance = new EndReadAdManager();
                }
            }
        }
        return instance;
    }

    /**
     * The config is read once, at the first getInstance, so later changes are not picked up.
     * interval stays 0 when the config is absent.
     */
    private EndReadAdManager() {
        JSONObject insertPageReadOverConfig = AdConfigManager.getInstance().getInsertPageReadOverConfig();
        if (insertPageReadOverConfig != null) {
            interval = AdConfigManager.getInstance().getIntervalMillis(insertPageReadOverConfig);
            ads = AdConfigManager.getInstance().parseAdList(insertPageReadOverConfig);
            if (ads.size() == 1) {
                ads.addAll(ads);
            }
        }
    }

    public void show(Activity activity) {
        try {
            if (!AdConfigManager.getInstance().isInsertPageReadOverShown()) {
                return;
            }
            // lastShowTime is restored from preferences only while it is still 0. With nothing
            // stored it stays 0, so the first show requests an ad.
            if (lastShowTime == 0) {
                String lastShowTimeString = SpUtils.getInstance().getString("SP_READ_END_AD_SHOW_LAST_TIME_KEY", "");
                if (!TextUtils.isEmpty(lastShowTimeString)) {
                    lastShowTime = Long.parseLong(lastShowTimeString);
                }
            }
            long elapse = System.currentTimeMillis() - lastShowTime;
            // request a new ad once the interval has passed, otherwise show an already loaded interstitial
            if (elapse > interval) {
                // The activity is held weakly, and getActivity returns null once it is gone. For
                // example, with a 60000 ms interval and a last request 90000 ms ago, this branch
                // runs.
                this.activityRef = new WeakReference<Activity>(activity);
                showing = true;
                requestTime = System.currentTimeMillis();
                handler.post(rotateTask);
            } else {
                // Only an interstitial whose load has finished is shown here, after a 500 ms
                // delay; this path does not check showing.
                if (interstitial != null && interstitial.isLoaded()) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            interstitial.show();
                        }
                    }, 500);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built with the activity from the last show call and the interval; splashListener handles the
     * result.
     */
    private void loadInsertAd(AdItem adItem) {
        try {
            Activity activity = getActivity();
            insertView = new AdInsertScreenView(activity, adItem, interval);
            insertView.setAdViewListener(splashListener);
            insertView.loadAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call creates a new dialog and then sets the ad view on it.
     */
    private void showDialogBanner(View view) {
        try {
            if (showing) {
                showDialog();
                dialog.setAdView(view);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
	private void loadInterstitial(String adId) {
        // Only one interstitial is used at a time. A request while one exists is ignored until the
        // listener clears the field.
        if (interstitial != null) {
            return;
        }
        Activity activity = getActivity();
        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(adId);
        interstitial.setAdListener(interstitialListener);
        adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
    }

    @SuppressWarnings("deprecation")
	private void showInterstitial() {
        if (!showing || interstitial == null) {
            return;
        }
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    /**
     * dialogShown is set only when the activity is still available. A close listener is attached
     * only when the config's close flag is set, and closing both dismisses the dialog and resets
     * the state.
     */
    private void showDialog() {
        try {
            dialog = new InsertAdDialogFragment();
            Activity activity = getActivity();
            if (activity != null) {
                dialog.show(activity.getFragmentManager(), "insertDialog");
                dialogShown = true;
                JSONObject insertPageReadOverConfig = AdConfigManager.getInstance().getInsertPageReadOverConfig();
                if (AdConfigManager.getInstance().isCloseFlagSet(insertPageReadOverConfig)) {
                    dialog.setCloseListener(new AdConfigManager.InsertAdCloseListener() {
                        @Override
                        public void onInsertAdClosed(int adType) {
                            dialog.dismiss();
                            reset();
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Activity getActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    /**
     * Removing every pending post cancels delayed shows. Loads still in progress can call back,
     * but showDialogBanner and showInterstitial check showing and do nothing.
     */
    public void reset() {
        showing = false;
        dialogShown = false;
        handler.removeCallbacksAndMessages(null);
    }
}
