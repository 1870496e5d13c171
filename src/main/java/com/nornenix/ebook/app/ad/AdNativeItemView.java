/*
 * A list item that shows ads in place of a book entry: it wraps a supplied item layout and
 * repeatedly loads the next ad from a configured list on a shared Handler. For one source it fills
 * the item's cover, title, subtitle, description and score from the ad and makes the item open the
 * ad when tapped. For the other source it swaps in a native express view. Each load callback makes
 * its view the only child and schedules the next rotation after the refresh interval, so load
 * completion drives the rotation rather than a timer. The playing, paused and loading flags decide
 * whether that next step is scheduled.
 */
package com.nornenix.ebook.app.ad;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.net.client.DownloadCallback;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.ui.activity.WebViewActivity;
import com.nornenix.ebook.app.utils.DensityUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.widget.BookImageView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.imageloader.BqImageLoader;
import com.xyz.mobads.sdk.listener.OnNetiveInfoListener;
import com.xyz.mobads.sdk.ui.NativeAdManager;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class AdNativeItemView extends LinearLayout {

    /**
     * Static, so every instance posts to the same handler. Each instance has its own rotateTask
     * object, so removeCallbacks(rotateTask) only cancels that instance's step.
     */
    private static Handler handler = new Handler();
    private Context context;
    /**
     * When false, a successful load does not schedule the next rotation, so the current ad stays
     * until restartRotation is called.
     */
    private boolean playing = true;
    private long refreshInterval;
    private String scoreText;

    private BqAdView lastAd;
    private View itemView;
    private List<AdItem> ads;
    private int rotationIndex;
    @SuppressWarnings("deprecation")
	private AdSize adSize;
    private NativeExpressAdView googleAdView;
    /**
     * True from a load request until its callback runs. resumeRotation reads it so it does not
     * schedule a second step while a callback is still going to schedule one.
     */
    private boolean loading;
    private boolean paused;
    private boolean showScore = true;

    /**
     * Picks ads in round-robin order; with 3 ads, rotationIndex 4 picks slot 1. A source other
     * than the two handled starts no load, so no callback posts the next step.
     */
    private Runnable rotateTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (paused) {
                    return;
                }
                AdItem ad;
                int currentIndex;
                if (playing) {
                    currentIndex = rotationIndex % ads.size();
                    ad = ads.get(currentIndex);
                } else {
                    currentIndex = rotationIndex % ads.size();
                    ad = ads.get(currentIndex);
                }
                String adType = ad.getSource();
                String adId = ad.getAdId();
                if ("swl".equals(adType)) {
                    loadBqAd(adId, adType);
                } else if ("gle".equals(adType)) {
                    loadGoogleAd(adId);
                }
                rotationIndex ++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public AdNativeItemView(Context context, JSONObject config,View itemView) {
        super(context);
        try {
            this.context = context;
            this.itemView = itemView;
            setOrientation(LinearLayout.VERTICAL);
            setGravity(Gravity.CENTER_VERTICAL);
            // Until the first ad arrives, the item layout is shown as it is. Its height, read
            // after layout through post, becomes this view's minimum height, so swapping in an ad
            // does not shrink the row.
            addView(itemView);
            itemView.post(new Runnable() {
                @Override
                public void run() {
                    setMinimumHeight(itemView.getHeight());
                }
            });
            refreshInterval = AdConfigManager.getInstance().getIntervalMillis(config);
            if (ads == null) {
                ads = AdConfigManager.getInstance().parseAdList(config);
                // A one-entry list is appended to itself, so rotation alternates between two
                // copies of the same ad.
                if (ads.size() == 1) {
                    ads.addAll(ads);
                }
            }
            if (ads == null || ads.size() == 0) {
                return;
            }
            scoreText = ResourceUtils.getString(context, R.string.book_detail_score_txt);
            // Removing first leaves at most one pending step for this instance when the first
            // rotation is posted.
            handler.removeCallbacks(rotateTask);
            handler.post(rotateTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the next rotation as soon as the handler reaches it, replacing any delayed step.
     */
    public void restartRotation() {
        handler.removeCallbacks(rotateTask);
        handler.post(rotateTask);
    }

    public void setShowScore(boolean showScore) {
        this.showScore = showScore;
    }

    private void loadBqAd(final String adId, final String adType) {
        loading = true;
        // The ad's fields are written into the item's child views by id. Each lookup is
        // null-checked, so item layouts that lack some of these views still work.
        NativeAdManager.getInstance().getNetiveInfo(adId, new OnNetiveInfoListener() {
            @Override
            public void onInfo(BqAdView bqAdView) {
                try {
                    if (itemView != null && bqAdView != null) {
                        lastAd = bqAdView;
                        BookImageView cover = (BookImageView) itemView.findViewById(R.id.item_simple_book_image);
                        if (cover != null) {
                            BqImageLoader.getInstance().loadAdImage(adId, bqAdView, cover, R.drawable.default_cover, adType, refreshInterval, null);
                        }
                        TextView titleTxt = (TextView) itemView.findViewById(R.id.item_simple_book_name_txt);
                        if (titleTxt != null) {
                            titleTxt.setText(bqAdView.getAdtitle());
                        }
                        TextView authorTxt = (TextView) itemView.findViewById(R.id.item_simple_book_type_txt);
                        if (authorTxt != null) {
                            authorTxt.setText(bqAdView.getSubtitle());
                        }
                        TextView descTxt = (TextView) itemView.findViewById(R.id.item_simple_book_simple_info_txt);
                        if (descTxt != null) {
                            descTxt.setText(bqAdView.getAddesc());
                        }
                        // The score is the ad's score followed by a localized suffix. It is
                        // skipped when setShowScore turned it off or the ad has no score.
                        if (showScore && !TextUtils.isEmpty(bqAdView.getScore())) {
                            TextView scoreTxt = (TextView) itemView.findViewById(R.id.item_simple_book_score_txt);
                            if (scoreTxt != null) {
                                scoreTxt.setText(bqAdView.getScore() + scoreText);
                            }
                        }
                        itemView.setOnClickListener(new AdClickListener(bqAdView));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Makes itemView the only child again by removing the older children, such as a
                // previous Google ad view, from index 0. A result of 2 children needs one removal.
                try {
                    addView(itemView);
                    int childCount = getChildCount();
                    if (childCount > 1) {
                        for (int i = 0; i < childCount - 1; i ++) {
                            removeViewAt(0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (playing) {
                    handler.removeCallbacks(rotateTask);
                    handler.postDelayed(rotateTask, refreshInterval);
                }
                loading = false;
            }

            // A failed request leaves the current content in place and tries the next ad after the
            // interval.
            @Override
            public void onFailed() {
                if (playing) {
                    handler.removeCallbacks(rotateTask);
                    handler.postDelayed(rotateTask, refreshInterval);
                }
                loading = false;
            }
        });
    }

	/**
	 * Bound to the ad loaded for this item, so a tap opens that ad rather than whichever ad loaded
	 * last.
	 */
	private class AdClickListener extends SafeClickListener {

        private BqAdView ad;

        public AdClickListener(BqAdView ad) {
            this.ad = ad;
        }

        @Override
        protected void onSafeClick(View v) {
            openAd(ad);
        }
    }

    /**
     * A null argument falls back to the last loaded ad, and nothing happens without a URL. With
     * browser flag "1", URLs ending in .apk or .APK are downloaded and other URLs open in
     * WebViewActivity. Other flag values go to ResourceUtils.openUrl.
     */
    public void openAd(BqAdView ad) {
        if (ad == null) {
            ad = lastAd;
        }
        if (ad == null || TextUtils.isEmpty(ad.getAdurl())) {
            return;
        }
        try {
            if ("1".equals(ad.getBrowser())) {
                if (ad.getAdurl().endsWith(".apk") || ad.getAdurl().endsWith(".APK")) {
                    downloadApk(ad.getAdurl(), ad.getAdtitle());
                } else {
                    WebViewActivity.start(context, ad.getAdurl());
                }
            } else {
                ResourceUtils.openUrl(context, ad.getAdurl());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the URL as the download tag and the ad title as the file name, and asks the helper for
     * a notification and an install when done. The callbacks take no action.
     */
    private void downloadApk(String adUrl, String adTitle) {
        HttpHelper.createDownload(context)
                .setTag(adUrl)
                .setFileName(adTitle)
                .setShowNotification(true)
                .setInstallApk(true)
                .start(new DownloadCallback() {
                    @Override
                    public void onProgress(long current, long total) {

                    }

                    @Override
                    public void onFinish() {

                    }

                    @Override
                    public void onError(Exception e, String filePath) {

                    }

                    @Override
                    public void onSuccess(File file, String filePath) {

                    }
                });
    }

    /**
     * adSize is computed once and reused. Height is the current view height plus 5 dp, or 100 dp
     * before layout, divided by xdpi/120. For example, xdpi 480 gives a divisor of 4, so 420 px
     * becomes 105. Width -1 is AdSize's full-width value.
     */
    @SuppressWarnings("deprecation")
	private void loadGoogleAd(String adId) {
        loading = true;
        try {
            if (adSize == null) {
                float adDensity = context.getResources().getDisplayMetrics().xdpi / 120;
                int height = getHeight();
                if (height == 0) {
                    height = DensityUtils.dpToPx(100);
                } else {
                    height = height + DensityUtils.dpToPx(5);
                }
                adSize = new AdSize(-1, (int) (height / adDensity));
            }
            googleAdView = new NativeExpressAdView(context);
            googleAdView.setAdSize(adSize);
            googleAdView.setAdUnitId(adId);
            googleAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    try {
                        addView(googleAdView);
                        int childCount = getChildCount();
                        if (childCount > 1) {
                            for (int i = 0; i < childCount - 1; i ++) {
                                removeViewAt(0);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (playing) {
                        handler.removeCallbacks(rotateTask);
                        handler.postDelayed(rotateTask, refreshInterval);
                    }
                    loading = false;
                }

                // Unlike the success path, a failure reschedules even when playing is false.
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    handler.removeCallbacks(rotateTask);
                    handler.postDelayed(rotateTask, refreshInterval);
                    loading = false;
                }
            });
            NativeExpressAdView adView = googleAdView;
            AdRequest request = new AdRequest.Builder().build();
            adView.loadAd(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPlay(boolean play) {
        playing = play;
    }

    /**
     * Pending steps stay queued. While paused, rotateTask returns without loading or rescheduling,
     * which ends the chain until resumeRotation.
     */
    public void pauseRotation() {
        paused = true;
    }

    /**
     * Does nothing unless paused. If a load is still running, its callback will schedule the next
     * step, so only the flag is cleared here; otherwise the next step runs after a full interval.
     */
    public void resumeRotation() {
        if (!paused) {
            return;
        }
        paused = false;
        if (loading) {
            return;
        }
        handler.removeCallbacks(rotateTask);
        handler.postDelayed(rotateTask, refreshInterval);
    }

    /**
     * Setting paused makes any step that still runs return early, and the Google view is
     * destroyed.
     */
    public void destroyAds() {
        paused = true;
        if (googleAdView != null) {
            googleAdView.destroy();
        }
        handler.removeCallbacks(rotateTask);
    }
}
