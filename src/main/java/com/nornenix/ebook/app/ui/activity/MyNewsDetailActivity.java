/*
 * Shows one news item passed in through the "news" intent extra: onCreate reads it, sets the title
 * bar, then requests the item's JSON by its nid on a TaskExecutor worker thread. When the reply
 * has status 1 and a data object, the content is either rendered as inline HTML (type "native") or
 * loaded as a URL. The loading layout is shown before the request and hidden after it on every
 * path. Both toggles and the rendering are posted to the UI thread because the worker thread
 * triggers them.
 */
package com.nornenix.ebook.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.News;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.book.ThreadTaskExecutor;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.widget.browse.ProgressBarWebView;

import org.json.JSONObject;

/**
 * @description 资讯
 */

public class MyNewsDetailActivity extends BaseActivity{

    private LinearLayout loadingLayout;
    private ProgressBarWebView webView;
    private News news;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_news_detail);
        // May be null if the extra is missing; initViews then uses the default title string and
        // loadNewsDetail requests with an empty nid.
        news = (News) getIntent().getSerializableExtra("news");
        // Views must be bound before loadNewsDetail, because its background task touches
        // loadingLayout and webView.
        initViews();
        loadNewsDetail();
    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.my_news_detail_actionbar,
                news != null ? news.getTitle() : ResourceUtils.getString(this, R.string.main_my_news_txt));
        webView = (ProgressBarWebView) findViewById(R.id.activity_news_detail_webview);
        loadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
    }

    private void loadNewsDetail() {
        final String nid = news != null ? news.getNid() : "";
        ThreadTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                showLoading();
                // Runs on the worker thread; a null reply or any status other than 1 skips
                // rendering and goes straight to hideLoading.
                JSONObject json = HttpHelper.getJsonCached(ServerUrls.getNewsUrl(nid), true);
                if (json != null && json.optInt("status") == 1) {
                    JSONObject jsonObject = json.optJSONObject("data");
                    if (jsonObject != null) {
                        final String typeStr = jsonObject.optString("type");
                        // Rewrites several entity sequences in the content, each replaceAll
                        // working on the result of the one before, before the text is handed to
                        // the web view.
                        final String contentStr = jsonObject.optString("content").replaceAll("&amp;", "")
                                .replaceAll("&quot;", "\"").replaceAll("&lt;", "<")
                                .replaceAll("&gt;", ">").replaceAll("ldquo;", "“").replaceAll("rdquo;", "”");
                        // WebView calls must run on the UI thread, so rendering is posted there;
                        // any exception is printed rather than thrown, so a bad payload does not
                        // end the activity.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    // For "native" the content is HTML markup shown at its own
                                    // width with zoom off; every other type is passed to loadUrl
                                    // as an address.
                                    if ("native".equals(typeStr)) {
                                        WebSettings webSetting= webView.getWebView().getSettings();
                                        webSetting.setSupportZoom(false);
                                        webSetting.setBuiltInZoomControls(false);
                                        webSetting.setUseWideViewPort(false);
                                        webSetting.setLoadWithOverviewMode(true);
                                        webView.getWebView().loadData(contentStr, "text/html; charset=UTF-8", null);
                                    } else {
                                        webView.loadUrl(contentStr);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
                // Runs whatever the reply was, and is posted after the render runnable, so the UI
                // thread renders first and then hides the loading layout.
                hideLoading();
            }
        });
    }

    /**
     * Posts to the UI thread because loadNewsDetail calls it from the worker thread.
     */
    private void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    @Override
    protected void onEventCallback(ValueHolder holder) {

    }
}
