/*
 * Shows one reusable pay prompt in place of a page's content. The singleton inflates the view once
 * and moves it into whatever container showPayView receives. A tap on it opens PayActivity, and
 * clearView drops the view so the next call inflates it again.
 */
package com.nornenix.ebook.app.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppLauncher;
import com.nornenix.ebook.app.bean.BookChapter;
import com.nornenix.ebook.app.ui.activity.PayActivity;
import com.nornenix.ebook.app.utils.DensityUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;

import org.json.JSONObject;

public class ReadPayView {

    private static ReadPayView instance;
    private View payView;
    private Context context;


    /**
     * Uses the context from the latest showPayView call.
     */
    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {
            Intent intent = new Intent(context, PayActivity.class);
            AppLauncher.getInstance().startActivity(context, intent);
        }
    };

    public static ReadPayView getInstance() {
        if (instance == null) {
            synchronized (ReadPayView.class) {
                if (instance == null) {
                    instance = new ReadPayView();
                }
            }
        }
        return instance;
    }

    /**
     * The container is resized to pageHeight, aligned to its parent's bottom, emptied and given 50
     * dp of top padding before the view is added. The try covers only these steps, so addView
     * still runs if one of them throws.
     */
    public void showPayView(LinearLayout contentParent, Activity activity, JSONObject config, BookChapter chapter, float textHeight, float pageHeight) {
        this.context = activity;
        if (payView == null) {
            payView = View.inflate(activity, R.layout.view_read_pay_image, null);
            payView.setOnClickListener(clickListener);
        }
        try {
            if (contentParent != null) {
                contentParent.setLayoutParams(createLayoutParams(pageHeight));
                contentParent.removeAllViews();
                contentParent.setPadding(0, DensityUtils.dpToPx(50), 0, 0);
                // detach the reused view from its previous parent
                ((LinearLayout)payView.getParent()).removeAllViews();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (contentParent != null) {
            contentParent.addView(payView, createChildParams());
        }
    }

    private RelativeLayout.LayoutParams createLayoutParams(float pageHeight) {
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) pageHeight);
        rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        return rp;
    }

    /**
     * Wrap-content in both directions, so the prompt keeps the size its layout gives it.
     */
    private LinearLayout.LayoutParams createChildParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        return lp;
    }

    public void clearView() {
        payView = null;
    }
}
