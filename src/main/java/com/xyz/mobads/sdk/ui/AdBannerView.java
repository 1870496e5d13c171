/*
 * Shows a paged banner of ads for one zone and relays load, click and close events to an
 * OnAdViewListener. loadAd binds the zone's cached ads from AdManager straight away, or else
 * fetches them on a background AsyncTask and binds them when it finishes. setAdView passes the
 * list to BqViewPagerHelper, which fills the no-scroll pager, and shows the optional close button.
 * Ad taps open the browser through AdManager, and page switches report the position back to
 * AdManager. Call setAdViewListener before loadAd, or the early callbacks are lost.
 */
package com.xyz.mobads.sdk.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.nornenix.ebook.app.ad.AdItem;
import com.xyz.mobads.sdk.AdManager;
import com.xyz.mobads.sdk.adapter.BqViewPagerHelper;
import com.xyz.mobads.sdk.util.DensityUtil;
import com.xyz.mobads.sdk.bean.AdSizeManger;
import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.listener.OnAdViewListener;
import com.xyz.mobads.sdk.listener.OnItemSlideOnclickListenner;
import com.xyz.mobads.sdk.ui.view.BqCloseView;
import com.xyz.mobads.sdk.ui.view.BqNoScrollViewPager;

import java.util.List;

public class AdBannerView extends RelativeLayout implements View.OnClickListener {
    private String mZoneid;
    private BqViewPagerHelper mBqViewPagerHelper;
    private BqNoScrollViewPager mViewPager;
    private BqCloseView mCloseView;
    private OnAdViewListener mAdViewListener;
    /**
     * Holds only the most recent network fetch; loadAd replaces it and destroy cancels it.
     */
    private AsyncTask<Void, Void, List<BqAdView>> mAdViewTask;
    /**
     * Not read here; it is handed unchanged to the pager helper, which decides what it governs.
     */
    private long displayTime;
    private boolean isShowClose;
    private AdItem mAdBean;

    public AdBannerView(Context context, AdItem adItem, long displayTime, boolean isShowClose) {
        super(context);
        mAdBean = adItem;
        mZoneid = adItem.getZoneid();
        this.displayTime = displayTime;
        this.isShowClose = isShowClose;
        init();
    }

    private void init(){
        // The pager is centred and wraps its content, while the AdSizeManger passed to its
        // constructor sets its ad size.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(CENTER_IN_PARENT);
        try {
            AdSizeManger adSizeManger;
            adSizeManger = AdSizeManger.MATCH_PARENT;
            mViewPager = new BqNoScrollViewPager(getContext(), adSizeManger);
            addView(mViewPager, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isShowClose) {
            try {
                LayoutParams layoutParamsClose = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                layoutParamsClose.addRule(ALIGN_PARENT_RIGHT);
                int closeSize = DensityUtil.dipToPx(getContext(), 22);
                mCloseView = new BqCloseView(getContext(), closeSize);
                // Hidden at first and shown only after setAdView has bound at least one ad, so an
                // empty banner offers nothing to close.
                mCloseView.setVisibility(INVISIBLE);
                addView(mCloseView, layoutParamsClose);
                mCloseView.setOnClickListener(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The helper must exist before setPlay, which calls into it; the defaults are no autoplay
        // and no manual swiping until the caller changes them.
        mBqViewPagerHelper = new BqViewPagerHelper();
        setPlay(false);
        setTouchScroll(false);
    }

    /**
     *
     * 是否播放动画
     * */
    public void setPlay(boolean isPlay) {
        mBqViewPagerHelper.setPlay(isPlay);
    }

    /**
     *
     * 是否允许手动切换
     * */
    public void setTouchScroll(boolean isScroll) {
        mViewPager.setSlideAnimation(isScroll);
    }


    public void setAdViewListener(OnAdViewListener adViewListener) {
        mAdViewListener = adViewListener;
    }

    public void destroy(){
        if (mAdViewTask != null) {
            mAdViewTask.cancel(true);
        }
    }

    public void loadAd() {
        // A null or empty zone id fails at once with code -100, before any cache or network
        // access.
        if (TextUtils.isEmpty(mZoneid)) {
            if (mAdViewListener != null) {
                mAdViewListener.onFailure(new ErrorInfo(-100,"appId为空"));
            }
            return;
        }
        // A non-empty cache is bound on the calling thread with no task, so the callbacks fire
        // before loadAd returns.
        List<BqAdView> cacheBeenList = AdManager.getInstance().getCacheAds(mZoneid);
        if (cacheBeenList != null && cacheBeenList.size() > 0) {
            setAdView(cacheBeenList);
        } else {
            // Cancelling the earlier task means its onPostExecute is not run, so only the newest
            // fetch can bind views.
            if (mAdViewTask != null) {
                mAdViewTask.cancel(true);
            }
            mAdViewTask = new AsyncTask<Void, Void, List<BqAdView>>() {
                @Override
                protected List<BqAdView> doInBackground(Void... voids) {
                    return AdManager.getInstance().getAdViewData(mZoneid);
                }

                @Override
                protected void onPostExecute(List<BqAdView> bqAdViews) {
                    super.onPostExecute(bqAdViews);
                    setAdView(bqAdViews);
                }
            };
            // The shared thread pool lets this fetch run alongside other AsyncTasks instead of
            // queueing behind them on the default serial executor.
            mAdViewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void setAdView(List<BqAdView> adViews){
        // Any non-null list counts as success, even an empty one, which then binds nothing and
        // leaves the close button hidden; only a null list reports failure -10002.
        if (adViews != null) {
            if (mAdViewListener != null) {
                mAdViewListener.onSuccess(mZoneid);
            }
            if (adViews.size() > 0) {
                mBqViewPagerHelper.init(mViewPager, getContext(), mAdBean, displayTime, adViews, mAdViewListener, new OnItemSlideOnclickListenner() {
                    @Override
                    public void onClick(BqAdView item) {
                        AdManager.getInstance().goBrowser(getContext(), mZoneid, item);
                        if (mAdViewListener != null) {
                            mAdViewListener.onAdClick();
                        }
                    }

                    @Override
                    public void onSwitch(int position) {
                        // Reports the helper's page position minus one to AdManager, so page 1 is
                        // reported as 0.
                        AdManager.getInstance().randomAdPosition(mZoneid, position-1);
                    }
                });
                // Reports position 0 once, right after binding, before any switch happens.
                AdManager.getInstance().randomAdPosition(mZoneid, 0);
                if (mCloseView != null) {
                    mCloseView.setVisibility(VISIBLE);
                }

            }
        } else {
            if (mAdViewListener != null) {
                mAdViewListener.onFailure(new ErrorInfo(-10002,"广告信息返回错误"));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The close button is the only view that uses this listener, so other taps never reach
        // onAdClose.
        if (v == mCloseView) {
            if (mAdViewListener != null) {
                mAdViewListener.onAdClose();
            }
        }
    }
}
