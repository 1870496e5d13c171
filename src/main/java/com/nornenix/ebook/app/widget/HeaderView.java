/*
 * Inflates the header layout as one full-width child and keeps references to its toolbar and title
 * text, so screens can set the title and get the toolbar.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;

public class HeaderView extends LinearLayout {
    private Toolbar toolbar;
    private TextView titleView;

    public HeaderView(Context context) {
        super(context);
        initView(context);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }



    private void initView(Context context) {
        View view = View.inflate(context, R.layout.view_header_layout, null);
        LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        if (view != null) {
            addView(view);
            try {
                // The lookup runs once at construction; if either id is absent, its field stays
                // null and getToolbar returns null.
                toolbar = (Toolbar) view.findViewById(R.id.activity_public_toolbar);
                titleView = (TextView) view.findViewById(R.id.activity_public_title_txt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Calls setText on the title view found at construction, so that view must exist.
     */
    public void setTitile(String title) {
        titleView.setText(title);
    }


}
