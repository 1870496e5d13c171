/*
 * Shows a single full-image interstitial ad for one zone, with a close button, and reports events
 * to an OnSplashAdListener. loadAd takes the zone's cached ads from AdManager, or else fetches
 * them on a background AsyncTask. setAdView shows the first ad through BqImageLoader and keeps
 * that ad as the view's tag. onClick reads the tag back, so the image click and the AdManager
 * browser call depend on setAdView having run first. After layout, the image is resized to fill
 * the container's width.
 */
package com.xyz.mobads.sdk.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nornenix.ebook.app.ad.AdItem;
import com.xyz.mobads.sdk.AdManager;
import com.xyz.mobads.sdk.util.DensityUtil;
import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.imageloader.BqImageLoader;
import com.xyz.mobads.sdk.listener.OnSplashAdListener;
import com.xyz.mobads.sdk.ui.view.BqCloseView;

import java.util.List;

public class AdInsertScreenView extends RelativeLayout implements View.OnClickListener {
    private String mZoneid;
    private String mAdType;
    private AsyncTask<Void, Void, List<BqAdView>> mAdViewTask;
    private OnSplashAdListener mSplashAdListener;
    private ImageView mImageView;
    private BqCloseView mCloseView;
    /**
     * Passed unchanged to BqImageLoader along with the ad type; its effect lives there.
     */
    private long displayTime;

    public AdInsertScreenView(Context context, AdItem adItem, long displayTime) {
        super(context);
        mAdType = adItem.getAdType();
        mZoneid = adItem.getZoneid();
        this.displayTime = displayTime;
        init();
    }

    private void init(){

        mImageView = new ImageView(getContext());
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(mImageView);
        mImageView.setOnClickListener(this);
        // Posting defers the sizing until after the first layout pass, when widths are known. For
        // a 1080-wide container and a 540x800 image, scale is 2 and the result is 1080x1600. A
        // wider image keeps its size because scale is clamped to 1. If the image width is 0, the
        // float division gives Infinity and 0*Infinity casts to 0, so the fallback applies: 1080
        // wide by 1080*3/2 = 1620 high.
        mImageView.post(new Runnable() {
            @Override
            public void run() {
                int imageWidth = mImageView.getWidth();
                int imageHeigth = mImageView.getHeight();
                double scale = (float)getWidth()/imageWidth;
                if (scale < 1) {
                    scale = 1;
                }
                int layoutWidth = (int) (imageWidth*scale);
                int layoutHeight = (int) (imageHeigth*scale);
                if (layoutWidth == 0) {
                    layoutWidth = getWidth();
                    layoutHeight = layoutWidth*3/2;
                }
                mImageView.setLayoutParams(new LayoutParams(layoutWidth, layoutHeight));
            }
        });
        // The close button is pinned to the top-right corner at 23dp, and its tap takes the
        // dismiss branch of onClick.
        LayoutParams layoutParamsWay = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParamsWay.addRule(ALIGN_PARENT_RIGHT);
        int closeSize = DensityUtil.dipToPx(getContext(), 23);
        mCloseView = new BqCloseView(getContext(), closeSize);
        addView(mCloseView, layoutParamsWay);
        mCloseView.setOnClickListener(this);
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
        // A null or empty zone id fails with code -100 and never touches the cache.
        if (TextUtils.isEmpty(mZoneid)) {
            if (mSplashAdListener != null) {
                mSplashAdListener.onFailure(new ErrorInfo(-100,"appId为空"));
            }
            return;
        }
        List<BqAdView> cacheBeenList = AdManager.getInstance().getCacheAds(mZoneid);
        if (cacheBeenList != null && cacheBeenList.size() > 0) {
            setAdView(cacheBeenList);
        } else {
            // Cancelling the earlier task suppresses its onPostExecute, so a stale fetch can't
            // overwrite a newer one.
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
            mAdViewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void setAdView(List<BqAdView> adViews) {

        // Only the first ad is shown; the rest of the list is ignored.
        if (adViews != null && adViews.size() > 0) {
            BqAdView bqAdView = adViews.get(0);
            // The tag is how onClick learns which ad to open.
            setTag(bqAdView);
            if (mSplashAdListener != null) {
                mSplashAdListener.onSuccess(mZoneid);
            }
            // onSuccess has already fired once the data is ready, but onAdShow fires only after
            // the image loads.
            BqImageLoader.getInstance().loadAdImage(mZoneid, bqAdView, mImageView, mAdType, displayTime, new BqImageLoader.OnLoadImageListener() {
                @Override
                public void onSuccess() {
                    if (mSplashAdListener != null) {
                        mSplashAdListener.onAdShow();
                    }
                }
            });
            AdManager.getInstance().randomAdPosition(mZoneid, 0);
        } else {
            if (mSplashAdListener != null) {
                mSplashAdListener.onFailure(new ErrorInfo(-10002,"广告信息返回错误"));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the image and the close button use this listener, so the else branch is always the
        // close button.
        if (v == mImageView) {
            BqAdView bqAdView = (BqAdView) getTag();
            if (bqAdView != null) {
                AdManager.getInstance().goBrowser(getContext(), mZoneid, bqAdView);
            }
            if (mSplashAdListener != null) {
                mSplashAdListener.onAdClick();
            }
        } else {
            if (mSplashAdListener != null) {
                mSplashAdListener.onAdDismissed();
            }
        }
    }
}
