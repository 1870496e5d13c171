/*
 * Places one shared pay-prompt view at the bottom of a reading page and opens the payment screen
 * when it is tapped. The view is inflated once and reused. Each showPayText call therefore
 * detaches it from its previous parent before adding it to the new container. release drops the
 * view and context, so the next call inflates it again.
 */
package com.nornenix.ebook.app.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppLauncher;
import com.nornenix.ebook.app.bean.BookChapter;
import com.nornenix.ebook.app.ui.activity.PayActivity;
import com.nornenix.ebook.app.utils.DensityUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;

import org.json.JSONObject;

public class PayTextAdManager {

    /**
     * Created lazily by getInstance with double-checked locking.
     */
    private static PayTextAdManager instance;

    private View payView;

    private Context context;

    public static PayTextAdManager getInstance() {

        if (instance == null) {
            synchronized (PayTextAdManager.class) {
                if (instance == null) {
                    instance = new PayTextAdManager();
                }
            }
        }

        return instance;

    }


    public synchronized void showPayText(LinearLayout adView, Activity activity, JSONObject config, BookChapter chapter, float lineTextSize) {

        // Kept for the click listener, which starts PayActivity from the most recent activity
        // passed in.
        context = activity;

        if (payView == null) {
            payView = View.inflate(activity, R.layout.view_read_pay_text, null);
            payView.setOnClickListener(payClickListener);
        }

        try {

            if (adView != null) {

                // The given text size is used, truncated to int, as the container's pixel height,
                // aligned to the parent's bottom.
                adView.setLayoutParams(createLayoutParams(lineTextSize));

                adView.removeAllViews();

                adView.setPadding(0, DensityUtils.dp2px(5), 0, 0);

                // A view can have only one parent, so the reused payView must leave its old
                // container before the addView below.
                LinearLayout parent = (LinearLayout) payView.getParent();

                parent.removeAllViews();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // This sits outside the try, so the view is still added when the detaching step above
        // throws.
        if (adView != null) {
            adView.addView(payView, createWrapParams());
        }

    }

    private SafeClickListener payClickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {

            Intent intent = new Intent(context, PayActivity.class);

            AppLauncher.getInstance().startActivity(context, intent);

        }
    };


    private RelativeLayout.LayoutParams createLayoutParams(float adContentHeight) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, (int) adContentHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        return params;
    }

    private LinearLayout.LayoutParams createWrapParams() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void release() {

        payView = null;

        context = null;

    }

}
