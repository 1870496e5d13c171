/*
 * A small working replacement of the banner view (com.youth.banner.Banner), which is not served here: a
 * ViewPager of images that the given ImageLoader fills, turning to the next page every delay while auto
 * play runs, with the page's title and a row of dots as the banner style asks, and a click listener.
 */
package com.youth.banner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class Banner extends FrameLayout {

    /** Banner styles: 1, 4 and 5 show dots, 3, 4 and 5 the title; indicator gravity 5 left, 6 centre, 7 right. */
    private int bannerStyle = 1;
    private int indicatorGravity = 6;
    private boolean autoPlay = true;
    private int delayTime = 2000;
    private ImageLoader imageLoader;
    private final List<Object> images = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private OnBannerListener bannerListener;
    private ViewPager.OnPageChangeListener pageChangeListener;

    private final ViewPager viewPager;
    private final TextView titleView;
    private final LinearLayout indicator;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean playing;

    private final Runnable turn = new Runnable() {
        @Override
        public void run() {
            if (playing && images.size() > 1) {
                // Turning past the last page wraps to page 0 with an ordinary page change that
                // scrolls back across every page. The library's Banner instead pads the pager with
                // extra edge pages, so its loop keeps moving forward.
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % images.size());
                handler.postDelayed(this, delayTime);
            }
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        int pad = dp(8);
        bar.setPadding(pad, pad / 2, pad, pad / 2);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setSingleLine(true);
        bar.addView(titleView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        indicator = new LinearLayout(context);
        bar.addView(indicator, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrolled(position, offset, offsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                showPage(position);
                if (pageChangeListener != null) {
                    pageChangeListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrollStateChanged(state);
                }
            }
        });
    }

    public Banner setBannerStyle(int bannerStyle) {
        this.bannerStyle = bannerStyle;
        return this;
    }

    public Banner setIndicatorGravity(int indicatorGravity) {
        this.indicatorGravity = indicatorGravity;
        return this;
    }

    public Banner isAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        return this;
    }

    public Banner setDelayTime(int delayTime) {
        this.delayTime = delayTime;
        return this;
    }

    public Banner setOnBannerListener(OnBannerListener listener) {
        this.bannerListener = listener;
        return this;
    }

    public Banner setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    public Banner setImages(List<?> imageList) {
        images.clear();
        images.addAll(imageList);
        return this;
    }

    public Banner setBannerTitles(List<String> titleList) {
        titles.clear();
        titles.addAll(titleList);
        return this;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    /** Builds the pages from the images and titles given, then starts auto play if it is on. */
    public Banner start() {
        indicator.removeAllViews();
        // Style 2 shows neither dots nor a number here, and style 3 shows only the title. The
        // library's Banner shows a page number such as 1/5 for those styles.
        boolean dots = bannerStyle == 1 || bannerStyle == 4 || bannerStyle == 5;
        for (int i = 0; dots && i < images.size(); i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(6), dp(6));
            lp.leftMargin = dp(3);
            lp.rightMargin = dp(3);
            indicator.addView(dot, lp);
        }
        ((LinearLayout) indicator.getParent()).setGravity(Gravity.CENTER_VERTICAL
                | (indicatorGravity == 5 ? Gravity.LEFT : indicatorGravity == 7 ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL));
        titleView.setVisibility(bannerStyle >= 3 ? VISIBLE : GONE);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                ImageView imageView = new ImageView(getContext());
                if (imageLoader != null) {
                    imageLoader.displayImage(getContext(), images.get(position), imageView);
                }
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (bannerListener != null) {
                            bannerListener.OnBannerClick(position);
                        }
                    }
                });
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        showPage(0);
        if (autoPlay) {
            startAutoPlay();
        }
        return this;
    }

    /**
     * Auto play keeps turning while the user drags a page, because this stub does not override
     * dispatchTouchEvent. The library's Banner stops auto play on a touch down and starts it again
     * when the finger lifts.
     */
    public void startAutoPlay() {
        handler.removeCallbacks(turn);
        playing = true;
        handler.postDelayed(turn, delayTime);
    }

    public void stopAutoPlay() {
        playing = false;
        handler.removeCallbacks(turn);
    }

    private void showPage(int position) {
        titleView.setText(position < titles.size() ? titles.get(position) : "");
        for (int i = 0; i < indicator.getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == position ? Color.WHITE : 0x88888888);
            indicator.getChildAt(i).setBackground(dot);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
