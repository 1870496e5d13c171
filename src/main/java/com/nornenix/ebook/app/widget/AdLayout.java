/*
 * Clamps this layout's measured height to the ad banner height from AdConfigManager, so the ad
 * area cannot grow to fill the screen. Each constructor reads the cap into maxHeight. onMeasure
 * then lowers the incoming height size to that cap and hands a rebuilt spec to LinearLayout.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.nornenix.ebook.app.ad.AdConfigManager;

public class AdLayout extends LinearLayout {

    private int maxHeight;
    public AdLayout(@NonNull Context context) {
        super(context);
        loadMaxHeight();
    }

    public AdLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        loadMaxHeight();
    }

    public AdLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadMaxHeight();
    }

    /**
     * The cap is read only here, once per instance, so a view keeps the banner height that was
     * configured when it was built.
     */
    private void loadMaxHeight() {
        maxHeight = AdConfigManager.getInstance().getBannerHeightPx();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        //设置总高度，防止占全屏
        if (heightMode == MeasureSpec.EXACTLY) {
            // All three modes clamp the same way. With maxHeight 150, a 2000px spec becomes 150
            // and a 100px spec stays 100.
            heightSize = heightSize > maxHeight ? maxHeight : heightSize;
        }
        if (heightMode == MeasureSpec.UNSPECIFIED) {
            heightSize = heightSize > maxHeight ? maxHeight : heightSize;
        }
        if (heightMode == MeasureSpec.AT_MOST) {
            heightSize = heightSize > maxHeight ? maxHeight : heightSize;
        }
        // The original mode is kept, so an EXACTLY parent still gets an exact height, only the
        // clamped one.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, heightMode));
    }

}
