/*
 * Shows a paged ad view for one zone inside a full-size pager, with an optional close button, and
 * reports events to an OnAdViewListener. loadAd binds the zone's cached ads from AdManager
 * straight away, or else fetches them on a background AsyncTask and binds them when it finishes.
 * setAdView passes the list to BqViewPagerHelper, which fills the no-scroll pager, and then
 * reveals the close button. Ad taps open the browser through AdManager. Unlike the banner, this
 * view does not report page switches to AdManager.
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

public class AdInsertView extends RelativeLayout implements View.OnClickListener {

    private String mZoneid;
    private BqViewPagerHelper mBqViewPagerHelper;
    private BqNoScrollViewPager mViewPager;
    private BqCloseView mCloseView;
    private OnAdViewListener mAdViewListener;
    /**
     * Holds only the latest network fetch; loadAd and destroy cancel it.
     */
    private AsyncTask<Void, Void, List<BqAdView>> mAdViewTask;
    /**
     * Handed unchanged to the pager helper together with the ad item.
     */
    private long displayTime;
    private boolean isShowClose;
    private AdItem mAdBean;

    public AdInsertView(Context context, AdItem adItem, long displayTime, boolean isShowClose) {
        super(context);
        mAdBean = adItem;
        mZoneid = adItem.getZoneid();
        this.displayTime = displayTime;
        this.isShowClose = isShowClose;
        init();
    }

    private void init(){
        // The pager fills this layout, while the SIZE_320x50 value given to its constructor sets
        // the ad size.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.addRule(CENTER_IN_PARENT);
        try {
            AdSizeManger adSizeManger;
            adSizeManger = AdSizeManger.SIZE_320x50;
            mViewPager = new BqNoScrollViewPager(getContext(), adSizeManger);
            addView(mViewPager, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The try covers the isShowClose check as well, so a failure while building the button
        // only leaves mCloseView null.
        try {
            if (isShowClose) {
                LayoutParams layoutParamsClose = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                layoutParamsClose.addRule(ALIGN_PARENT_RIGHT);
                int closeSize = DensityUtil.dipToPx(getContext(), 22);
                mCloseView = new BqCloseView(getContext(),closeSize);
                // Kept invisible until at least one ad is bound in setAdView.
                mCloseView.setVisibility(INVISIBLE);
                addView(mCloseView, layoutParamsClose);
                mCloseView.setOnClickListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Created before setPlay, which calls into it; the defaults are no autoplay and no manual
        // page swiping.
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
        // A missing zone id fails with code -100 before any lookup.
        if (TextUtils.isEmpty(mZoneid)) {
            if (mAdViewListener != null) {
                mAdViewListener.onFailure(new ErrorInfo(-100,"appId为空"));
            }
            return;
        }
        List<BqAdView> cacheBeenList = AdManager.getInstance().getCacheAds(mZoneid);
        // Cached ads are bound synchronously, so listener callbacks can fire inside loadAd.
        if (cacheBeenList != null && cacheBeenList.size() > 0) {
            setAdView(cacheBeenList);
        } else {
            // A cancelled AsyncTask skips onPostExecute, which keeps an older fetch from binding
            // after a newer one starts.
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
            // Runs on the shared thread pool rather than the serial default executor.
            mAdViewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void setAdView(List<BqAdView> adViews){
        // onSuccess fires for any non-null list before the size check, so an empty list reports
        // success yet shows nothing; a null list reports -10002.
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

                    }
                });
                // After binding, AdManager is told position 0 once.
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
        // Only the close button is registered with this listener.
        if (v == mCloseView) {
            if (mAdViewListener != null) {
                mAdViewListener.onAdClose();
            }
        }
    }
}
