/*
 * Rotates banner ads inside a container found in a host view, switching between two ad sources on
 * a fixed interval. init sizes the container, loads the ad list and interval from AdConfigManager,
 * and starts a Timer whose ticks post rotateTask to a Handler. Each run of rotateTask loads the ad
 * at the current index and advances the index. A loaded ad reaches the screen when its listener
 * calls showView, which keeps only the newest view in the container. init has to run first, since
 * it creates the handler used by the timer and by destroy.
 */
package com.nornenix.ebook.app.ad;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.widget.AdLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.listener.OnAdViewListener;
import com.xyz.mobads.sdk.ui.AdBannerView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class AdBannerController {

    /**
     * Runs on the handler's thread and picks ads in round-robin order. For example, with 2 ads,
     * index values 0, 1, 2 give slots 0, 1, 0. A source other than the two handled loads nothing
     * but still advances the index.
     */
    private Runnable rotateTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (paused) {
                    return;
                }
                int adIndex = index % ads.size();
                AdItem ad = ads.get(adIndex);
                String adSource = ad.getSource();
                String adId = ad.getAdId();
                if ("swl".equals(adSource)) {
                    loadBannerAd(ad);
                } else if ("gle".equals(adSource)) {
                    loadGoogleBanner(adId);
                }
                index ++;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    private OnAdViewListener bannerListener = new OnAdViewListener() {
        @Override
        public void onAdShow() {

        }

        @Override
        public void onAdSwitch(int adType) {

        }

        @Override
        public void onAdClick() {

        }

        @Override
        public void onAdClose() {

        }

        // Only success is acted on: the new banner replaces whatever the container shows.
        @Override
        public void onSuccess(String s) {
            showView(bannerView);
        }

        @Override
        public void onFailure(ErrorInfo errorInfo) {

        }
    };

    private AdListener googleListener = new AdListener(){
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // The field is read when this callback runs, so it shows the most recently created
            // Google view.
            showView(googleAdView);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
        }


    };

    private AdLayout container;
    private Activity activity;
    private long interval;
    private List<AdItem> ads;
    /**
     * Slot of the next ad to load. It grows on every rotation and is reduced modulo the list size
     * when used.
     */
    private int index;
    private boolean paused;
    private Timer timer;
    private TimerTask timerTask;
    private Handler handler;
    private AdBannerView bannerView;
    private com.google.android.gms.ads.AdView googleAdView;

    /**
     * Returns false, without starting the timer, when the view lookup, config parsing or layout
     * throws, or when the list is empty. Both layouts get the configured banner height. Only
     * gravity differs: bottom in the reading screen, top elsewhere.
     */
    public boolean init(View view, Activity activity, JSONObject config, AdConfigManager.InsertAdCloseListener listener) {
        handler = new Handler();
        try {
            container = (AdLayout) view.findViewById(R.id.view_shelf_adview_layout);
            if(activity instanceof BookReadActivity){
                RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AdConfigManager.getInstance().getBannerHeightPx());
                container.setLayoutParams(rp);
                container.setGravity(Gravity.BOTTOM);
            }
            else{

                RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AdConfigManager.getInstance().getBannerHeightPx());
                container.setLayoutParams(rp);
                container.setGravity(Gravity.TOP);
            }
            this.activity = activity;
            index = 0;
            paused = false;
            interval = AdConfigManager.getInstance().getIntervalMillis(config);
            // The list is parsed only on the first init; later calls reuse it but reset the index.
            // A one-entry list is appended to itself, so rotation alternates between two copies of
            // the same ad.
            if (ads == null) {
                ads = AdConfigManager.getInstance().parseAdList(config);
                if (ads.size() == 1) {
                    ads.addAll(ads);
                }
            }
            if (ads == null || ads.size() == 0) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // The close button appears 2 seconds after start, and only when the config's close flag is
        // set. A click only notifies the listener; it does not stop the rotation.
        startTimer();
        try {
            if (AdConfigManager.getInstance().isCloseFlagSet(config)) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ImageView ivCloseAd = (ImageView) view.findViewById(R.id.adview_close_bt);
                        ivCloseAd.setVisibility(View.VISIBLE);
                        ivCloseAd.setOnClickListener(new SafeClickListener() {
                            @Override
                            protected void onSafeClick(View v) {
                                if (listener != null) {
                                    listener.onInsertAdClosed(41);
                                }
                            }
                        });
                    }
                }, 2000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The timer keeps ticking while paused, but both the tick and rotateTask check the flag, so
     * nothing loads until onResume.
     */
    public void onPause() {
        paused = true;
        if (googleAdView != null) {
            googleAdView.pause();
        }
    }

    public void onResume() {
        paused = false;
        if (googleAdView != null) {
            googleAdView.resume();
        }
    }

    public void destroy() {
        paused = true;
        stopTimer();
        if (googleAdView != null) {
            googleAdView.destroy();
        }
        if (bannerView != null) {
            bannerView.destroy();
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * A fresh Timer is made each time because a cancelled Timer cannot schedule again. The first
     * tick fires at once, then every interval milliseconds. The timer thread only posts, so ad
     * loading happens on the handler's thread.
     */
    public void startTimer() {
        stopTimer();
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (!paused) {
                    handler.post(rotateTask);
                }
            }
        };
        timer.schedule(timerTask, 0, interval);
    }

    /**
     * Also drops a queued rotateTask, so no rotation runs after this returns unless startTimer is
     * called again.
     */
    public void stopTimer() {
        if (handler != null) {
            handler.removeCallbacks(rotateTask);
        }
        if (timer != null) {
            timer.cancel();
        }
        if (timerTask != null) {
            timerTask.cancel();
        }
    }

    /**
     * The previous banner is destroyed before it is replaced. The rotation interval is passed on
     * to the new banner.
     */
    private void loadBannerAd(AdItem ad) {
        try {
            if (bannerView != null) {
                bannerView.destroy();
            }
            bannerView = new AdBannerView(activity, ad, interval, false);
            bannerView.setAdViewListener(bannerListener);
            bannerView.loadAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
	private void loadGoogleBanner(String adId) {
        try {
            googleAdView = new com.google.android.gms.ads.AdView(activity);
            googleAdView.setAdUnitId(adId);
            googleAdView.setAdSize(AdSize.SMART_BANNER);
            googleAdView.setAdListener(googleListener);
            AdRequest request = new AdRequest.Builder().build();
            googleAdView.loadAd(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the new view, then removes the child at index 0 until only the new view is left. For
     * example, 3 children after the add need two removals.
     */
    private void showView(View view) {
        try {
            container.addView(view);
            int childCount = container.getChildCount();
            if (childCount > 1) {
                for (int i = 0; i < childCount - 1; i ++) {
                    container.removeViewAt(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
