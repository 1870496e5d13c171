/*
 * Plain stand-in of the xyz ads SDK (com.xyz.mobads.sdk), whose core is not in the repo and which no
 * registry serves. Its views are plain working Android views that show the ads AdManager fetches.
 */
package com.xyz.mobads.sdk.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import com.xyz.mobads.sdk.bean.AdSizeManger;
import com.xyz.mobads.sdk.util.DensityUtil;

/** Ad pager that the user can swipe only after setSlideAnimation(true). */
public class BqNoScrollViewPager extends ViewPager {

    private final AdSizeManger adSize;
    private boolean slideEnabled;

    public BqNoScrollViewPager(Context context, AdSizeManger adSize) {
        super(context);
        this.adSize = adSize;
    }

    public void setSlideAnimation(boolean slideEnabled) {
        this.slideEnabled = slideEnabled;
    }

    public void setOnPageChangeListener(final NoPreloadViewPager.OnPageChangeListener listener) {
        super.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                listener.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                listener.onPageScrollStateChanged(state);
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return slideEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return slideEnabled && super.onTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == AdSizeManger.SIZE_320x50) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(DensityUtil.dipToPx(getContext(), 320), MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(DensityUtil.dipToPx(getContext(), 50), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
