/*
 * Shows a full-screen splash ad for one zone, with an optional countdown skip button, and reports
 * events to an OnSplashAdListener. loadAd first looks for one ad stored in a LitePal CacheBean row
 * under a fixed key. If that row is older than the configured interval, it clears the row and the
 * row's image from Universal Image Loader's memory and disk caches. When no usable stored ad
 * remains, it fetches the zone's ads on an AsyncTask and picks one at random. Once the shown ad's
 * image loads, a background task picks another ad, preloads its image and stores it, replacing the
 * old row, for the next launch. A tap anywhere on the view opens the shown ad, which is kept as
 * the view's tag.
 */
package com.xyz.mobads.sdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfigManager;
import com.nornenix.ebook.app.ad.AdItem;
import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.ui.book.ThreadTaskExecutor;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.xyz.mobads.sdk.AdManager;
import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.imageloader.BqImageLoader;
import com.xyz.mobads.sdk.listener.OnFinishProgressListener;
import com.xyz.mobads.sdk.listener.OnSplashAdListener;
import com.xyz.mobads.sdk.ui.view.BqProgressbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * 开屏广告。
 * */
public class AdSplashView extends RelativeLayout implements View.OnClickListener {
    private String mZoneid;
    private String mAdType;
    private AsyncTask<Void, Void, List<BqAdView>> mAdViewTask;
    private OnSplashAdListener mSplashAdListener;
    private ImageView mImageView;
    private BqProgressbar mBqProgressbar;
    /**
     * Used for the image load and the countdown; setCountDownTime can replace it before the ad is
     * shown.
     */
    private long displayTime;

    public AdSplashView(Context context, AdItem adItem, long displayTime) {
        // With this form there is no skip countdown, so only the listener's own handling ends the
        // splash.
        this(context, adItem, displayTime, false);
    }

    public AdSplashView(Context context, AdItem adItem, long displayTime, boolean isSkipClick) {
        super(context);
        mAdType = adItem.getAdType();
        mZoneid = adItem.getZoneid();
        this.displayTime = displayTime;
        init(isSkipClick);

    }

    private void init(boolean isSkipClick){
        mImageView = new ImageView(getContext());
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The image fills the whole view, and FIT_XY stretches it to that size without keeping its
        // aspect ratio.
        mImageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mImageView);

        if (isSkipClick) {
            mBqProgressbar = new BqProgressbar(getContext());
            // Colour value 0 is fully transparent, so no outline ring is drawn.
            mBqProgressbar.setOutLineColor(0);
            mBqProgressbar.setInCircleColor(Color.parseColor("#AAC6C6C6"));
            mBqProgressbar.setProgressLineWidth(3);
            // When the countdown runs out, the splash is dismissed through the same callback a
            // close would use.
            mBqProgressbar.setFinishProgressListener(new OnFinishProgressListener() {
                @Override
                public void onFinish() {
                    if (mSplashAdListener != null) {
                        mSplashAdListener.onAdDismissed();
                    }
                }
            });
            // Kept hidden until the ad image has loaded, so the countdown isn't shown over a blank
            // screen.
            mBqProgressbar.setVisibility(INVISIBLE);
            addView(mBqProgressbar);
        }
        // The listener sits on the whole layout, so any tap not consumed by a child, the skip
        // button included, is handled as an ad click.
        setOnClickListener(this);
    }



    public void setAdViewListener(OnSplashAdListener splashAdListener) {
        mSplashAdListener = splashAdListener;
    }
    public void destroy(){
        if (mAdViewTask != null) {
            mAdViewTask.cancel(true);
        }
    }

    public void loadAd() {
        // A missing zone id fails with code -100 before the database is read.
        if (TextUtils.isEmpty(mZoneid)) {
            if (mSplashAdListener != null) {
                mSplashAdListener.onFailure(new ErrorInfo(-100,"appId为空"));
            }
            return;
        }
        BqAdView cacheBean = null;
        try {
            // The stored ad lives in a CacheBean row whose url column holds a fixed key; save and
            // delete use the same key, so there is at most one such row.
            CacheBean dbBean = DataSupport.where("url = ?", "SP_SHOW_OPEN_ADVIEW_KEY").findFirst(CacheBean.class);
            if (dbBean != null && !TextUtils.isEmpty(dbBean.getData())) {
                // Malformed stored JSON throws before cacheBean is set, so the catch leaves it
                // null and a network fetch follows.
                cacheBean = AdManager.getInstance().objectToAdBean(new JSONObject(dbBean.getData()));
                if (cacheBean != null) {
                    // Staleness is measured from the row's save time. For example, with a 60000 ms
                    // interval, a row saved 90000 ms ago is dropped along with its image, while
                    // one saved 30000 ms ago is shown.
                    if ((System.currentTimeMillis() - dbBean.getTime()) > AdConfigManager.getInstance().swlAdIntervalMillis) {
                        String url = BqImageLoader.getInstance().getAdImageUrl(cacheBean);
                        ImageLoader.getInstance().getMemoryCache().remove(url);
                        ImageLoader.getInstance().getDiskCache().remove(url);
                        cacheBean = null;
                        DataSupport.deleteAll(CacheBean.class, "url = ?", "SP_SHOW_OPEN_ADVIEW_KEY");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cacheBean != null) {
            // A null list here makes the refresh task after display fetch fresh data itself.
            showSplashAdView(cacheBean, null);
        } else {
            if (mAdViewTask != null) {
                mAdViewTask.cancel(true);
            }
            mAdViewTask = new AsyncTask<Void, Void, List<BqAdView>>() {
                @Override
                protected List<BqAdView> doInBackground(Void... voids) {
                    return AdManager.getInstance().getAdViewData(mZoneid);
                }

                @Override
                protected void onPostExecute(List<BqAdView> adViewList) {
                    super.onPostExecute(adViewList);
                    BqAdView bqAdView;
                    // A null or empty result leads to the failure branch of showSplashAdView.
                    if (adViewList == null || adViewList.size() == 0) {
                        bqAdView = null;
                    }
                    else {
                        Random rand = new Random();
                        // nextInt(size) gives an index from 0 to size-1, so each ad is equally
                        // likely; for 3 ads, indices 0, 1 or 2.
                        bqAdView = adViewList.get(rand.nextInt(adViewList.size()));
                    }
                    showSplashAdView(bqAdView, adViewList);
                }
            };
            mAdViewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    private void showSplashAdView(BqAdView bqAdView, List<BqAdView> adViewList){

        if (bqAdView != null) {
            setTag(bqAdView);
            if (mSplashAdListener != null) {
                // onSuccess means data is ready; onAdShow waits for the image.
                mSplashAdListener.onSuccess(mZoneid);
            }
            BqImageLoader.getInstance().loadAdImage(mZoneid, bqAdView, mImageView, mAdType, displayTime,
                    new BqImageLoader.OnLoadImageListener() {
                        @Override
                        public void onSuccess() {
                            if (mBqProgressbar != null) {
                                mBqProgressbar.setVisibility(VISIBLE);
                            }
                            if (mSplashAdListener != null) {
                                mSplashAdListener.onAdShow();
                            }
                            // Pick and cache another ad for the next launch
                            ThreadTaskExecutor.getInstance().execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        List<BqAdView> swlList = new ArrayList<>();
                                        if (adViewList == null || adViewList.size() == 0) {
                                            swlList = AdManager.getInstance().getAdViewData(mZoneid);
                                        } else {
                                            swlList.addAll(adViewList);
                                        }
                                        Random rand = new Random();
                                        BqAdView cacheBean = swlList.get(rand.nextInt(swlList.size()));
                                        // If the pick matches the ad on screen, it draws once
                                        // more; the second draw can still be the same ad.
                                        if (bqAdView.getAdid().equals(cacheBean.getAdid())) {
                                            cacheBean = swlList.get(rand.nextInt(swlList.size()));
                                        }
                                        // The row is replaced only when the next ad's image loads,
                                        // so the stored ad has its image ready on the next launch.
                                        if (BqImageLoader.getInstance().loadImage(cacheBean) != null) {
                                            // Deleting before saving keeps the key's row count at
                                            // one.
                                            DataSupport.deleteAll(CacheBean.class, "url = ?", "SP_SHOW_OPEN_ADVIEW_KEY");
                                            CacheBean dbbean = new CacheBean();
                                            dbbean.setUrl("SP_SHOW_OPEN_ADVIEW_KEY");
                                            dbbean.setData(cacheBean.getJson());
                                            dbbean.setTime(System.currentTimeMillis());
                                            dbbean.save();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
            // The countdown starts as soon as the image load is requested, not when it finishes.
            startTimer();
        } else {
            if (mSplashAdListener != null) {
                mSplashAdListener.onFailure(new ErrorInfo(-10002,"广告信息返回错误"));
            }
        }
    }

    public void setCountDownTime(long countDownTime) {
        // Zero is ignored, so the constructor's time stays; the new value only applies if set
        // before the ad is shown.
        if (countDownTime != 0) {
            this.displayTime = countDownTime;
        }
    }

    private void startTimer() {
        if (mBqProgressbar != null) {
            // setTimeMillis and reStart run on every show, so the countdown begins from the full
            // displayTime each time.
            mBqProgressbar.setText(getResources().getString(R.string.tips_skip_txt));
            mBqProgressbar.setTimeMillis(displayTime);
            mBqProgressbar.reStart();
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is null until an ad has been shown, so early taps only report onAdClick.
        BqAdView bqAdView = (BqAdView) getTag();
        if (bqAdView != null) {
            AdManager.getInstance().goBrowser(getContext(), mZoneid, bqAdView);
        }
        if (mSplashAdListener != null) {
            mSplashAdListener.onAdClick();
        }
    }
}
