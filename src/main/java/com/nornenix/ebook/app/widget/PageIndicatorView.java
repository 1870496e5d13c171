/*
 * Row of small dot views, one per page, centred in a horizontal LinearLayout. setPageCount
 * rebuilds the dots with the first one highlighted, and setSelectedPage then moves the highlight.
 * setSelectedPage must not be called before setPageCount, which creates the list.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class PageIndicatorView extends LinearLayout {
    private Context context = null;

    /**
     * Item size
     */
    private int indicatorSize = 6;

    /**
     * Item margin
     */
    private int indicatorMargin = 4;

    private List<View> indicators = null;

    public PageIndicatorView(Context context) {
        this(context, null);

    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // set default gravity. the default value is center.
        this.setGravity(Gravity.CENTER);
        this.setOrientation(HORIZONTAL);

        // Both sizes are declared in dp and converted to pixels once, at construction.
        indicatorSize = DensityUtils.dpToPx(indicatorSize);
        indicatorMargin = DensityUtils.dpToPx(indicatorMargin);
    }

    public void setPageCount(int count) {
        if (null == indicators) {
            indicators = new ArrayList<View>();
        } else {
            indicators.clear();
            removeAllViews();
        }

        LayoutParams params;
        // One params object is shared by every dot: a square of indicatorSize with indicatorMargin
        // on each side, so each dot takes its size plus twice the margin in width.
        params = new LayoutParams(indicatorSize, indicatorSize);
        params.setMargins(indicatorMargin, indicatorMargin, indicatorMargin, indicatorMargin);

        for (int i = 0; i < count; i++) {
            View item = new View(context);
            item.setBackgroundResource(R.drawable.view_radius_indicator_gray);
            addView(item, params);
            indicators.add(item);
        }
        // A zero or negative count leaves the row empty, and nothing is highlighted.
        if (indicators.size() > 0) {
            indicators.get(0).setBackgroundResource(R.drawable.view_radius_indicator);
        }
    }

    public void setSelectedPage(int position) {
        // Exactly one dot gets the highlight drawable; a position outside 0 to count minus 1
        // leaves all dots grey.
        for (int i = 0; i < indicators.size(); i++) {
            if (i == position) {
                indicators.get(i).setBackgroundResource(R.drawable.view_radius_indicator);
            } else {
                indicators.get(i).setBackgroundResource(R.drawable.view_radius_indicator_gray);
            }
        }
    }
}
