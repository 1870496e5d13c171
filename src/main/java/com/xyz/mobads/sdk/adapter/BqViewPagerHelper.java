/*
 * Drives an auto-rotating ad carousel on a BqNoScrollViewPager. init installs a new
 * ViewPagerSwitAdapter each call; only on the first call does it replace the scroller and attach a
 * page listener. A Timer posts a message every 18 seconds to a Handler, which moves the pager one
 * page forward from currentItem. onPageSelected writes the shown position back into currentItem
 * and forwards it to both listeners. startPlay cancels any earlier timer before scheduling a new
 * one, and stopPlay cancels it.
 */
package com.xyz.mobads.sdk.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;

import com.nornenix.ebook.app.ad.AdItem;
import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.listener.OnAdViewListener;
import com.xyz.mobads.sdk.listener.OnItemSlideOnclickListenner;
import com.xyz.mobads.sdk.ui.view.BqFixedSpeedScroller;
import com.xyz.mobads.sdk.ui.view.BqNoScrollViewPager;
import com.xyz.mobads.sdk.ui.view.NoPreloadViewPager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BqViewPagerHelper {

    private BqNoScrollViewPager mViewPager;
    private Timer mTimer;
    /**
     * Raw pager position, not a list index; it keeps growing, and the adapter maps it back by
     * modulo.
     */
    private int currentItem=0;
    /**
     * Read only in init, so turning it off later does not stop a timer that is already running.
     */
    private boolean isPlay = true;
    private ViewPagerSwitAdapter mAdapter;
    private OnAdViewListener mAdViewListener;
    private OnItemSlideOnclickListenner mItemSlideOnclickListenner;

    public void setPlay(boolean play) {
        this.isPlay = play;
    }

    public void init(BqNoScrollViewPager viewPager,Context mContext, AdItem mAdBean, long displayTime, List<BqAdView> mBqAdViews, OnAdViewListener listener, OnItemSlideOnclickListenner itemSlideOnclickListenner) {
        // Scroller and page listener are wired only on the first init; later calls swap the
        // adapter and listeners.
        this.mAdViewListener=listener;
        this.mItemSlideOnclickListenner=itemSlideOnclickListenner;
        if (mViewPager == null) {
            this.mViewPager =viewPager;
            initScroll();
            initPageListener(itemSlideOnclickListenner);
        }

        mAdapter = new ViewPagerSwitAdapter(mContext, mAdBean, mBqAdViews, displayTime,listener,itemSlideOnclickListenner);
        mViewPager.setAdapter(mAdapter);
        // A single ad gets no timer, which matches the adapter's page count of 1 for one ad.
        if (isPlay&&mBqAdViews.size() > 1) {
            startPlay();
        }
    }

    private void initPageListener(final OnItemSlideOnclickListenner itemSlideOnclickListenner) {

        mViewPager.setOnPageChangeListener(new NoPreloadViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the next timer step relative to where the user swiped, not where the timer
                // last left off.
                currentItem = position;
                // Reads the fields, not the captured parameter, so listeners passed to later init
                // calls receive the events.
                if (mAdViewListener!=null)
                    mAdViewListener.onAdSwitch(position);
                if (mItemSlideOnclickListenner!=null){
                    mItemSlideOnclickListenner.onSwitch(position);
                }
            }
        });
    }

    private void initScroll() {
        try {
            Field mScroller = null;
            // Any failure here is swallowed, leaving the pager's existing scroller in place.
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            //使用自定义mScroller替换默认mScroller
            mScroller.set(mViewPager, new BqFixedSpeedScroller(mViewPager.getContext()));
        } catch (Exception e) {
        }
    }

    /**
     * Bound to the constructing thread's looper, so the pager is changed there and not on the
     * Timer thread.
     */
    private Handler viewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            currentItem++;
            mViewPager.setCurrentItem(currentItem);
        }
    };

    public void startPlay() {
        // Cancels first, so repeated calls never leave two timers firing.
        stopPlay();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Incremented on the main thread by the handler; the adapter's huge count makes
                // this wrap by modulo rather than end.
                viewHandler.obtainMessage().sendToTarget();
            }
        }, 18000, 18000);
    }

    public void stopPlay() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

}
