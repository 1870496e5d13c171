/*
 * Shows a rank number centred on the app's main colour; the colours and gravity are fixed in the
 * constructor.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

import com.nornenix.ebook.app.R;

/**
 * Rank badge: the number on a coloured square.
 */
public class RankView extends AppCompatTextView {

    public RankView(Context context) {
        this(context, null);
    }

    public RankView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(getResources().getColor(R.color.color_ffffff));
        setBackgroundColor(getResources().getColor(R.color.app_normal_color));
    }

    public void setRankTxt(int rank) {
        // String.valueOf matters here: setText with a bare int would look the number up as a
        // string resource.
        setText(String.valueOf(rank));
    }
}
