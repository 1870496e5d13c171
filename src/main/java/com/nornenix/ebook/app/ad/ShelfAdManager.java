/*
 * Rotates ads through one shelf list item, alternating between two ways of showing them. A native
 * "swl" ad fills the item's own cover, title and text views, while a Google native express ad goes
 * into a separate container. The constructor parses the list and posts refreshRunnable, and each
 * run loads the entry at adIndex. Every load callback, success or failure, reposts refreshRunnable
 * after refreshDelay, so the chain continues until pause or destroy. Clicks are either throttled
 * and opened, or turned into an EventBus notice while clicks are disabled.
 */
package com.nornenix.ebook.app.ad;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.net.client.DownloadCallback;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.ui.activity.WebViewActivity;
import com.nornenix.ebook.app.utils.AppKeys;
import com.nornenix.ebook.app.utils.DensityUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.utils.date.DateUtils;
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
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class ShelfAdManager {


    /**
     * Static, so all instances share one queue; removeCallbacks only matches this instance's own
     * runnable.
     */
    private static Handler handler = new Handler();

    private View shelfItemView;

    private LinearLayout adContainer;

    /**
     * Delay between ad changes, also handed to the image loader for swl ads.
     */
    private long refreshDelay;

    /**
     * With 1000, a tap 600 ms after the last handled one is ignored.
     */
    public static int refreshInterval = 1000;//点击间隔

    /**
     * Set while a load is in flight; resume reads it so it doesn't start a second chain beside the
     * one the pending callback will post.
     */
    private boolean isLoading;

    /**
     * When true, refreshRunnable returns without loading or reposting, which ends the chain until
     * resume.
     */
    private boolean isPaused;

    private boolean isAdClickDisabled;

    private long lastClickTime = 0;

    private Context context;

    private List<AdItem> adList;

    private NativeExpressAdView nativeExpressAdView;//谷歌自适应广告

    private AdSize nativeAdSize;//广告尺寸

    /**
     * Grows without bound and is reduced modulo the list size when used.
     */
    private int adIndex;//广告索引

    public ShelfAdManager(Context context, JSONObject jsonObject, View shelfItemView) {

        try {

            this.context = context;

            // Falls back to the passed view when it has no item_shelf_list_layout child; the ad
            // container is always looked up in the passed view.
            this.shelfItemView = shelfItemView.findViewById(R.id.item_shelf_list_layout);

            if (this.shelfItemView == null) {
                this.shelfItemView = shelfItemView;
            }

            adContainer = shelfItemView.findViewById(R.id.item_shelf_list_ad_layout);

            refreshDelay = AdConfigManager.getInstance().getIntervalMillis(jsonObject);

            if (adList == null) {

                adList = AdConfigManager.getInstance().parseAdList(jsonObject);

                // A one-entry list is doubled, so [A] becomes [A, A] and the modulo index walks
                // two slots.
                if (adList.size() == 1) {
                    adList.addAll(adList);
                }

            }

            if (adList == null || adList.size() == 0) {
                return;
            }

            handler.removeCallbacks(refreshRunnable);
            // The first load runs as soon as the main queue reaches it, not after refreshDelay.
            handler.post(refreshRunnable);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {

            if (isPaused) {
                return;
            }

            try {

                // With adIndex 5 and two entries, slot 1 is used.
                int listSize = adIndex % adList.size();

                AdItem adItem = adList.get(listSize);

                String adType = adItem.getType();

                String adDesc = adItem.getAdId();

                // An entry of any other type starts no load, so nothing reposts refreshRunnable
                // and the rotation stops there.
                if ("swl".equals(adType)) {
                    loadSwlAd(adDesc, adType);
                } else if ("gle".equals(adType)) {
                    loadGleAd(adDesc);
                }

                // Advances as soon as the asynchronous load starts, so a failed entry is not
                // retried on the next run.
                adIndex++;

            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    };

    private void loadSwlAd(final String posId, final String posType) {

        isLoading = true;

        NativeAdManager.getInstance().getNetiveInfo(posId, new OnNetiveInfoListener() {
            @Override
            public void onInfo(BqAdView netiveInfo) {

                try {

                    // Each child view is optional; a missing one is skipped rather than aborting
                    // the fill.
                    if (shelfItemView != null && netiveInfo != null) {

                        BookImageView img = shelfItemView.findViewById(R.id.item_book_shlef_grid_head);

                        if (img != null) {

                            BqImageLoader.getInstance().loadAdImage(posId, netiveInfo, img, R.drawable.default_cover, posType, refreshDelay, null);

                        }

                        TextView titleTxt = shelfItemView.findViewById(R.id.item_book_shlef_grid_name);

                        if (titleTxt != null) {
                            titleTxt.setText(netiveInfo.getAdtitle());
                        }

                        TextView desTxt = shelfItemView.findViewById(R.id.item_book_shelf_new_capter_txt);

                        if (desTxt != null) {
                            desTxt.setText(netiveInfo.getAddesc());
                        }


                        TextView timeTxt = shelfItemView.findViewById(R.id.item_book_shelf_new_capter_time_txt);

                        if (timeTxt != null) {
                            timeTxt.setText(DateUtils.formatTime(System.currentTimeMillis()));
                        }

                        shelfItemView.setOnClickListener(new AdClickListener(netiveInfo));

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Shows the filled item and hides the Google container; INVISIBLE still keeps the
                // container's space in the layout.
                if (shelfItemView != null) {
                    shelfItemView.setVisibility(View.VISIBLE);
                }

                if (adContainer != null) {
                    adContainer.setVisibility(View.INVISIBLE);
                }

                // This repost keeps rotation going; removing first avoids two pending copies.
                handler.removeCallbacks(refreshRunnable);
                handler.postDelayed(refreshRunnable, refreshDelay);

                isLoading = false;

            }

            @Override
            public void onFailed() {

                // A failure waits the same delay before moving on to the next entry.
                handler.removeCallbacks(refreshRunnable);
                handler.postDelayed(refreshRunnable, refreshDelay);
                isLoading = false;

            }
        });

    }

    public void setAdClickDisabled(boolean adClickDisabled) {
        this.isAdClickDisabled = adClickDisabled;
    }

    private class AdClickListener implements View.OnClickListener {

        private BqAdView adItem;

        public AdClickListener(BqAdView adItem) {
            this.adItem = adItem;
        }

        @Override
        public void onClick(View v) {

            try {

                // With clicks disabled, the tap only posts a ValueHolder named by
                // shelfListNativeClickKey for subscribers.
                if (isAdClickDisabled) {
                    ValueHolder<Boolean> valueHolder = new ValueHolder<>();
                    valueHolder.setName(AppKeys.shelfListNativeClickKey);
                    EventBus.getDefault().post(valueHolder);
                } else {
                    Calendar calendar = Calendar.getInstance();

                    long currentTime = calendar.getTimeInMillis();

                    // Compares wall-clock time; a tap within refreshInterval of the last handled
                    // one does nothing.
                    if (currentTime - lastClickTime > refreshInterval) {

                        lastClickTime = currentTime;

                        onAdClick(adItem);

                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }


    /**
     * Public and callable directly, so it repeats the disabled check instead of relying on the
     * listener.
     */
    public void onAdClick(final BqAdView obj) {


        try {

            if (isAdClickDisabled) {
                ValueHolder<Boolean> valueHolder = new ValueHolder<>();
                valueHolder.setName(AppKeys.shelfListNativeClickKey);
                EventBus.getDefault().post(valueHolder);
                return;
            }

            if (obj != null && !TextUtils.isEmpty(obj.getAdurl())) {

                try {

                    // Browser "1" keeps the link in the app. URLs ending in ".apk" or ".APK" are
                    // downloaded and installed with a notification, and anything else opens in
                    // WebViewActivity. Other values open the system browser through ResourceUtils.
                    if ("1".equals(obj.getBrowser())) {

                        if (obj.getAdurl().endsWith(".apk") || obj.getAdurl().endsWith(".APK")) {
                            downloadApk(obj.getAdurl(), obj.getAdtitle());
                        } else {
                            WebViewActivity.start(context, obj.getAdurl());
                        }

                    } else {
                        ResourceUtils.openBrowser(context, obj.getAdurl());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void downloadApk(String apkUrl, String name) {

        // The URL becomes the download tag and the ad title the file name; the callback ignores
        // every outcome.
        HttpHelper
                .createDownload(context)
                .setTag(apkUrl)
                .setFileName(name)
                .setShowNotification(true)
                .setInstallApk(true)
                .start(new DownloadCallback() {

                    @Override
                    public void onFinish() {

                    }

                    @Override
                    public void onProgress(long current, long total) {

                    }

                    @Override
                    public void onError(Exception e, String errorMsg) {

                    }

                    @Override
                    public void onSuccess(File path, String etag) {

                    }
                });

    }

    private void loadGleAd(String adDesc) {
        isLoading = true;

        try {

            // Computed once from the item's height at the first Google load and reused afterwards.
            if (nativeAdSize == null) {

                DisplayMetrics dm = context.getResources().getDisplayMetrics();

                float density = dm.density;

                // -1 asks AdSize for full width.
                int width = -1;

                int itemHeight = shelfItemView.getHeight();

                // On a density-2 screen with dp2px(5) as 10 px, an item 200 px high gives 210 px,
                // then 105 dp below. An unmeasured item (height 0) falls back to 100 dp.
                int height = itemHeight != 0 ? (DensityUtils.dp2px(5) + itemHeight) : DensityUtils.dp2px(100);

                height = (int) (height / density);

                nativeAdSize = new AdSize(width, height);

            }

            // An unattached previous view is destroyed here; attached ones are destroyed in
            // onAdLoaded when removed from the container.
            if (nativeExpressAdView != null && nativeExpressAdView.getParent() == null) {
                nativeExpressAdView.destroy();
            }

            nativeExpressAdView = new NativeExpressAdView(context);

            nativeExpressAdView.setAdSize(nativeAdSize);

            nativeExpressAdView.setAdUnitId(adDesc);

            nativeExpressAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    try {

                        // The new view is added before the old ones go, so the container is never
                        // empty. Then every child but the last is removed from index 0 and
                        // destroyed if it is an ad view.
                        adContainer.addView(nativeExpressAdView);

                        int childCount = adContainer.getChildCount();

                        if (childCount > 1) {

                            int deleteCount = childCount - 1;

                            for (int i = 0; i < deleteCount; i++) {
                                View child = adContainer.getChildAt(0);
                                adContainer.removeViewAt(0);
                                if (child instanceof NativeExpressAdView) {
                                    ((NativeExpressAdView) child).destroy();
                                }
                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // Mirror of the swl case: the container is shown and the item's own views
                    // hidden.
                    if (shelfItemView != null) {
                        shelfItemView.setVisibility(View.INVISIBLE);
                    }

                    if (adContainer != null) {
                        adContainer.setVisibility(View.VISIBLE);
                    }

                    handler.removeCallbacks(refreshRunnable);
                    handler.postDelayed(refreshRunnable, refreshDelay);

                    isLoading = false;

                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);

                    handler.removeCallbacks(refreshRunnable);
                    handler.postDelayed(refreshRunnable, refreshDelay);

                    isLoading = false;

                }
            });

            AdRequest adRequest = new AdRequest.Builder().build();

            nativeExpressAdView.loadAd(adRequest);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void pause() {
        isPaused = true;
    }

    public void resume() {

        // Acts only after a pause. If a load is still running, its callback will repost, so
        // posting here as well would double the chain.
        if (isPaused) {

            isPaused = false;

            if (!isLoading) {
                handler.removeCallbacks(refreshRunnable);
                handler.postDelayed(refreshRunnable, refreshDelay);
            }

        }

    }

    public void destroy() {
        // Clears isPaused but removes the pending refresh, so nothing restarts from here.
        isPaused = false;
        if (nativeExpressAdView != null) {
            nativeExpressAdView.destroy();
        }
        handler.removeCallbacks(refreshRunnable);
    }

}
