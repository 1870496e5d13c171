package com.nornenix.ebook.app.widget.browse;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Web view client that asks its owner about every link: interceptUrl may give another URL to load
 * instead (loaded with the headers of headersFor). A link is otherwise followed, unless the
 * ProgressBarWebView intercepts URLs, in which case it stays where it is.
 */
public abstract class InterceptWebViewClient extends WebViewClient {

    protected final WebView webView;

    public InterceptWebViewClient(WebView webView) {
        this.webView = webView;
    }

    /** @return the URL to load instead, or null */
    public abstract String interceptUrl(String url);

    /** Extra request headers for a URL given by interceptUrl; null for none. */
    public Map<String, String> headersFor(String url) {
        return null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String replacement = interceptUrl(url);
        if (replacement != null) {
            Map<String, String> headers = headersFor(replacement);
            view.loadUrl(replacement, headers != null ? headers : new HashMap<String, String>());
            return true;
        }
        return view instanceof ProgressBarWebView.BrowseWebView && ((ProgressBarWebView.BrowseWebView) view).isInterceptUrl();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (view instanceof ProgressBarWebView.BrowseWebView) {
            ((ProgressBarWebView.BrowseWebView) view).onPageFinished();
        }
    }
}
