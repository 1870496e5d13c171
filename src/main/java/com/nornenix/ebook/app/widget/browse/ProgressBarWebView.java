/*
 * Wraps a BrowseWebView with a 3 dp horizontal ProgressBar; the chrome client drives the bar and
 * the title callback, and the default InterceptWebViewClient reports page ends and applies the
 * intercept flag. The listeners and the flag are held on the inner web view, because that is the
 * view the client receives; the setters here only write them, so they can be set before or after a
 * load. A client given to setWebViewClient that is not an InterceptWebViewClient drops the
 * page-finished callback and the intercept handling.
 */
package com.nornenix.ebook.app.widget.browse;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A web view with a thin progress bar over its top edge while a page loads. The page title and the
 * end of each load go to the OnTitleListener, downloads to the web view's OnWebViewListener. With
 * setInterceptUrl(true) the links of a page are not followed: they go to the client's interceptUrl.
 */
public class ProgressBarWebView extends FrameLayout {

    public interface OnWebViewListener {
        void onDownloadStart(String url, String title, String type, long length, String connection, String downLoadId);
    }

    public interface OnTitleListener {
        void onReceivedTitle(String title);

        void onPageFinished();
    }

    /** The inner web view; it carries the listeners that InterceptWebViewClient reports to. */
    public static class BrowseWebView extends WebView {
        private OnWebViewListener webViewListener;
        private OnTitleListener titleListener;
        private boolean interceptUrl;

        public BrowseWebView(Context context) {
            super(context);
            setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    if (webViewListener != null) {
                        // The file name is guessed from the URL, Content-Disposition and MIME
                        // type; the Content-Disposition itself goes in as the connection argument
                        // and the URL's hash code as the download id, so the same URL always gets
                        // the same id.
                        webViewListener.onDownloadStart(url, URLUtil.guessFileName(url, contentDisposition, mimetype),
                                mimetype, contentLength, contentDisposition, String.valueOf(url.hashCode()));
                    }
                }
            });
        }

        public void setWebViewListener(OnWebViewListener listener) {
            webViewListener = listener;
        }

        /**
         * Read by InterceptWebViewClient: when true, a link that interceptUrl does not replace is
         * not followed.
         */
        boolean isInterceptUrl() {
            return interceptUrl;
        }

        void onPageFinished() {
            if (titleListener != null) {
                titleListener.onPageFinished();
            }
        }
    }

    private final BrowseWebView webView;
    private final ProgressBar progressBar;

    public ProgressBarWebView(Context context) {
        this(context, null);
    }

    public ProgressBarWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new BrowseWebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added after the web view, so the FrameLayout draws the bar over the top edge of the
        // page.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(3 * getResources().getDisplayMetrics().density)));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar shows while progress is below 100 and hides at 100, the end of a load.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (webView.titleListener != null) {
                    webView.titleListener.onReceivedTitle(title);
                }
            }
        });
        setWebViewClient(new InterceptWebViewClient(webView) {
            @Override
            public String interceptUrl(String url) {
                // Returning null replaces nothing, so with this default client links are followed
                // unless setInterceptUrl(true) is set.
                return null;
            }
        });
    }

    public BrowseWebView getWebView() {
        return webView;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void setWebViewClient(WebViewClient client) {
        webView.setWebViewClient(client);
    }

    public void setWebViewTitleListener(OnTitleListener listener) {
        webView.titleListener = listener;
    }

    public void setInterceptUrl(boolean interceptUrl) {
        webView.interceptUrl = interceptUrl;
    }
}
