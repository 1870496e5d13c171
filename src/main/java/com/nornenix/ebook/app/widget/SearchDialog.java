/*
 * Builds a bottom-sheet dialog that lists web sites as coloured buttons in a flexbox. Tapping a
 * button opens WebSiteActivity with that site's name and URL, then dismisses the sheet. The sites
 * are fetched lazily: getDialog starts loadWebSites only when the flexbox is empty and no load is
 * running. The fetch and the parsing run on ThreadTaskExecutor, while every change to a view is
 * posted through one Handler. Because those posts run in order, the loading flag is cleared only
 * after the queued buttons have been added. setupBottomSheet makes a sheet swiped to hidden
 * dismiss the dialog.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.WebSite;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.ui.activity.WebSiteActivity;
import com.nornenix.ebook.app.ui.book.ThreadTaskExecutor;
import com.nornenix.ebook.app.utils.DensityUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.widget.fancybuttons.FancyButton;
import com.google.android.flexbox.FlexboxLayout;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchDialog {

    private BottomSheetDialog dialog;
    private ProgressWheel progressWheel;
    private FlexboxLayout flexboxLayout;
    private Context context;
    /**
     * Bound to the looper of the thread that builds this object; all view updates from the worker
     * are posted here.
     */
    private Handler handler = new Handler();
    /**
     * Stops a second fetch from starting while one is running; set in getDialog and cleared in
     * hideProgress.
     */
    private boolean loading;

    public SearchDialog(Context context) {
        this.context = context;
        dialog = new BottomSheetDialog(context, R.style.bottom_dialog_style);
        Window mWindow = dialog.getWindow();
        // 设置添加透明状态栏
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        View dialogView = View.inflate(context, R.layout.view_select_website_layout, null);
        progressWheel = (ProgressWheel) dialogView.findViewById(R.id.progress_view);
        flexboxLayout = (FlexboxLayout) dialogView.findViewById(R.id.search_flexbox_layout);
        RelativeLayout webSitesContainer = (RelativeLayout) dialogView.findViewById(R.id.website_flexbox_layout);
        // Height is half the screen width less 50 dp; for example, if getScreenWidth returns 1080
        // and dpToPx(50) returns 150, the container is 390 px tall.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DensityUtils.getScreenWidth() / 2 - DensityUtils.dpToPx(50));
        webSitesContainer.setLayoutParams(params);
        dialog.setContentView(dialogView);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Called after setContentView, because BottomSheetDialog creates the design_bottom_sheet
        // container that setupBottomSheet looks up when content is set.
        setupBottomSheet(dialog);
    }

    public BottomSheetDialog getDialog() {
        // A load that adds no buttons leaves the flexbox empty, so the next getDialog call tries
        // again; once buttons exist, no fetch is started.
        if (flexboxLayout.getChildCount() == 0 && !loading) {
            loading = true;
            loadWebSites();
        }
        return dialog;
    }

    public void loadWebSites() {
        showProgress();
        ThreadTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // This call returns its result directly, which is why it runs on the executor
                // rather than on the thread that owns the views.
                JSONObject jsonObject = HttpHelper.getJsonCachedOrNetwork(ServerUrls.getTxtSitesUrl(), true, true);
                if (jsonObject != null) {
                    // Buttons are built only for status 1 with a "data" array that parses to a
                    // non-null list; every other case just hides the progress wheel.
                    int status = jsonObject.optInt("status");
                    if (status == 1) {
                        JSONArray dataArray = jsonObject.optJSONArray("data");
                        if (dataArray != null) {
                            List<WebSite> webSites = GsonDataHelper.formClassListWebSite(dataArray);
                            if (webSites != null) {
                                addWebSiteButtons(webSites);
                            }
                        }
                    }
                }
                // Reached whether or not sites were added, so the wheel is hidden and loading is
                // reset after an empty or failed response.
                hideProgress();
            }
        });
    }

    private void showProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (progressWheel != null) {
                    progressWheel.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void hideProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared here rather than on the worker, so it runs after the button additions
                // queued before it.
                loading = false;
                if (progressWheel != null) {
                    progressWheel.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Views are inflated and click listeners are set on the worker thread; only the text, the
     * colours and adding to the flexbox are posted.
     */
    private void addWebSiteButtons(List<WebSite> webSites) {
        try {
            // Clearing is queued first, so a repeated load replaces the buttons instead of
            // appending to them.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    flexboxLayout.removeAllViews();
                }
            });
            for (final WebSite webSite : webSites) {
                final String siteName = webSite.getSitename();
                final String tagColor = webSite.getTagcolor();
                final View view = View.inflate(context, R.layout.item_search_recommend_view, null);
                final FancyButton button = (FancyButton) view.findViewById(R.id.item_search_recommend_name_txt);
                button.setOnClickListener(new WebSiteClickListener(webSite));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        button.setText(siteName);
                        try {
                            // Color.parseColor throws IllegalArgumentException on a value it
                            // cannot parse; that is caught so the button keeps its default
                            // background and is still added.
                            button.setBackgroundColor(Color.parseColor(tagColor));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        button.setTextColor(ContextCompat.getColor(context, R.color.color_ffffff));
                        flexboxLayout.addView(view);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so any BottomSheetDialog whose content is already set can reuse it.
     */
    public static void setupBottomSheet(@Nullable final BottomSheetDialog dialog) {
        View bottomSheet = dialog.getDelegate().findViewById(R.id.design_bottom_sheet);
        final BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheetView, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    dialog.dismiss();
                    // Resetting to collapsed after the dismiss means the sheet opens collapsed,
                    // not hidden, when the dialog is shown again.
                    behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheetView, float slideOffset) {
            }
        });
    }

    /**
     * One instance per button, each holding its own site, so the click opens the site that was
     * tapped.
     */
    private class WebSiteClickListener extends SafeClickListener {

        private WebSite site;

        public WebSiteClickListener(WebSite site) {
            this.site = site;
        }

        @Override
        protected void onSafeClick(View view) {
            Intent intent = new Intent(context, WebSiteActivity.class);
            intent.putExtra("title", site.getSitename());
            intent.putExtra("url", site.getSiteurl());
            context.startActivity(intent);
            // The sheet is closed after the activity is started.
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
}
