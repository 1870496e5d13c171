/*
 * Shows a web page from AppHelper2's default URL, with a toolbar search button, pull-to-refresh
 * and a LoadingView overlay. loadStarted is shared by loadDiscoverUrl, interceptUrl and
 * onPageFinished, and decides whether a finished page marks the overlay as success. initViews must
 * run before the first load, because the WebView and overlay are created there.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.cache.AppHelper2;
import com.nornenix.ebook.app.cache.SystemUiHelper;
import com.nornenix.ebook.app.ui.BaseFragment;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.widget.LoadingView;
import com.nornenix.ebook.app.widget.browse.InterceptWebViewClient;
import com.nornenix.ebook.app.widget.browse.ProgressBarWebView;
import com.chanven.lib.cptr.PtrClassicFrameLayout;
import com.chanven.lib.cptr.PtrDefaultHandler;
import com.chanven.lib.cptr.PtrFrameLayout;
import com.chanven.lib.cptr.PtrHandler;

import java.util.Map;

public class DiscoverFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener, ProgressBarWebView.OnTitleListener {
    private Toolbar toolbar;
    private TextView titleText;
    private ProgressBarWebView webView;
    private PtrClassicFrameLayout refreshLayout;
    private LoadingView loadingView;

    /**
     * Set by each load attempt and cleared by interceptUrl; onPageFinished shows success only
     * while it is true.
     */
    private boolean loadStarted;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,  @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_discover, container ,false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
        loadDiscoverUrl();
        // The theme is applied again in onPageFinished after each page.
        AppContext.getInstance().applyThemeMode((AppCompatActivity) getActivity());
    }

    /**
     * loadStarted is set before loading so that onPageFinished shows success. If the URL is
     * intercepted, it is cleared again so the failed state stays visible.
     */
    private void loadDiscoverUrl() {
        loadStarted = true;
        webView.loadUrl(getDiscoverUrl());
    }

    private void initViews() {
        toolbar = getView().findViewById(R.id.fragment_discover_toolbar);
        toolbar.setTitle("");
        toolbar.inflateMenu(R.menu.toolbar_menu_public);
        toolbar.setOnMenuItemClickListener(this);

        titleText = getView().findViewById(R.id.fragment_discover_title_txt);
        titleText.setText(AppHelper2.getInstance().getTitle());

        webView = getView().findViewById(R.id.fragment_discover_webview);
        webView.setInterceptUrl(true);
        webView.setWebViewTitleListener(this);
        // interceptUrl marks the overlay failed, shows it and clears loadStarted; it then returns
        // null.
        webView.setWebViewClient(new InterceptWebViewClient(webView.getWebView()) {
            @Override
            public String interceptUrl(String url) {
                loadingView.setType(LoadingView.LoadingState.failed);
                loadingView.setVisibility(View.VISIBLE);
                loadStarted = false;
                return null;
            }
            @Override
            @NonNull public Map<String, String> headersFor(String url) {
                return null;
            }
        });

        refreshLayout = getView().findViewById(R.id.fragment_discover_refresh_layout);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull-down starts only when the WebView content is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, webView.getWebView(), header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                if(webView != null) {
                    // A pull reload leaves loadStarted as it was, so an earlier interception still
                    // keeps the failed overlay.
                    webView.loadUrl(getDiscoverUrl());
                }

                // The refresh indicator is closed after 2 seconds, even if the page has not
                // finished. onPageFinished may close it sooner.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.refreshComplete();
                    }
                }, 2000);
            }
        });

        loadingView = getView().findViewById(R.id.view_loadingview);
        loadingView.setOnReloadListener(new LoadingView.OnReloadListener() {
            @Override
            public void onReload() {
                // Shows the loading state, then retries through loadDiscoverUrl, so loadStarted is
                // set again.
                loadingView.setType(LoadingView.LoadingState.loading);
                loadDiscoverUrl();
            }
        });
    }

    private String getDiscoverUrl() {
        return AppHelper2.getInstance().getDefaultUrl();
    }

    @Override
    public void onReceivedTitle(String title) {

    }

    /**
     * Closes the refresh indicator whether or not the load counted as a success.
     */
    @Override
    public void onPageFinished() {
        if(this.refreshLayout != null) {
            this.refreshLayout.refreshComplete();
        }

        if(loadStarted) {
            this.loadingView.setType(LoadingView.LoadingState.success);
        }

        AppContext.getInstance().applyThemeMode((AppCompatActivity) getActivity());
    }

    @Override
    protected void onEventCallback(ValueHolder valueHolder) {

    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.activity_public_toolbar_search:{
                SystemUiHelper.openSearch(getContext());
                break;
            }
        }
        // After opening search for the search item, the result of the fragment's own
        // onOptionsItemSelected is returned for every item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The inner WebView is destroyed with the view, so a recreated view gets a new one.
        if(this.webView.getWebView() != null) {
            this.webView.getWebView().destroy();
        }
    }
}
