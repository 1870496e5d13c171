/*
 * Supplies ImageView pages for an ad carousel. With more than one ad the count is
 * Integer.MAX_VALUE, so paging appears endless, and each position is reduced modulo the list size
 * to pick its BqAdView. Each page loads its image through BqImageLoader, and the first successful
 * load reports onAdShow once per adapter. Taps pass the page's BqAdView to the click listener.
 */
package com.xyz.mobads.sdk.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nornenix.ebook.app.ad.AdItem;
import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.imageloader.BqImageLoader;
import com.xyz.mobads.sdk.listener.OnAdViewListener;
import com.xyz.mobads.sdk.listener.OnItemSlideOnclickListenner;

import java.util.List;

public class ViewPagerSwitAdapter extends PagerAdapter {
    private Context mContext;
    private AdItem mAdBean;
    private List<BqAdView> mBqAdViews;
    private long displayTime;
    private OnAdViewListener mAdViewListener;
    private OnItemSlideOnclickListenner mItemSlideOnclickListenner;
    /**
     * Set by the first successful image load; later loads on this adapter do not report again.
     */
    private boolean isCallbackShow;

    public ViewPagerSwitAdapter(Context context, AdItem adBean, List<BqAdView> bqAdViews, long displayTime, OnAdViewListener listener, OnItemSlideOnclickListenner itemSlideOnclickListenner) {
        this.mContext = context;
        this.mAdBean = adBean;
        this.mBqAdViews = bqAdViews;
        this.displayTime = displayTime;
        this.mAdViewListener=listener;
        this.mItemSlideOnclickListenner = itemSlideOnclickListenner;
    }

    @Override
    public int getCount() {
        // One ad or none gives the real size, so there is no wrap-around.
        return mBqAdViews.size() > 1 ? Integer.MAX_VALUE : mBqAdViews.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast matches instantiateItem, which always returns an ImageView.
        container.removeView((ImageView) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // 对ViewPager页号求模取出View列表中要显示的项
        int totalItem = mBqAdViews.size();
        if (totalItem > 1) {
            // With 3 ads, position 7 becomes 7 % 3 = 1, the second ad.
            position %= totalItem;
        }

        final BqAdView mAdView = mBqAdViews.get(position);

        final ImageView imageView = new ImageView(mContext);
        // The tag carries the ad, so the click handler reads it back from the clicked view.
        imageView.setTag(mAdView);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        BqImageLoader.getInstance().loadAdImage(mAdBean.getAdSource(), mAdView, imageView, mAdBean.getAdType(), displayTime, new BqImageLoader.OnLoadImageListener() {
            @Override
            public void onSuccess() {
                if (isCallbackShow==false){
                    isCallbackShow=true;
                    if (mAdViewListener!=null){
                        mAdViewListener.onAdShow();
                    }
                }
            }
        });
        ViewGroup parent = (ViewGroup) imageView.getParent();
        if (parent != null) {
            parent.removeAllViews();
        }
        container.addView(imageView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                if (null != mItemSlideOnclickListenner) {
                    BqAdView itemView = (BqAdView) view.getTag();
                    mItemSlideOnclickListenner.onClick(itemView);
                }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        return imageView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page is its own key object, because instantiateItem returns the view itself.
        return view == object;
    }
}
