/*
 * Shows a Disqus comment thread in a progress-bar web view, using the title and thread id taken
 * from the intent extras. The page URL comes from ServerUrls.getDisqusUrl. The web view client
 * watches each URL, and reaching the Disqus login-success page reloads the thread, so the user
 * returns to it after logging in.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.widget.browse.InterceptWebViewClient;
import com.nornenix.ebook.app.widget.browse.ProgressBarWebView;

import java.util.Map;

/**
 * 评论界面
 *
 */
public class CommentWebActivity extends BaseActivity {

    private ProgressBarWebView webView;
    private String title;
    private String commentId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_web);
        setWindowStatusBarColor(this,R.color.app_normal_color);
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        commentId = intent.getStringExtra("id");
        initViews();
        loadComments();
    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.comment_web_actionbar, title);
        webView = (ProgressBarWebView) findViewById(R.id.comment_web_webview);
        // interceptUrl returns null for every URL; its only effect is the reload after a login.
        webView.setWebViewClient(new InterceptWebViewClient(webView.getWebView()) {

            @Override
            @NonNull
            public Map<String, String> headersFor(String url) {
                return null;
            }

            @Override
            public String interceptUrl(String url) {
                // This is a substring match, so the login-success path with any query string also
                // triggers the reload.
                if (url.contains("https://disqus.com/next/login-success")) {
                    loadComments();
                }
                return null;
            }
        });
    }

    private void loadComments() {
        // Used for both the first load and the reload after login, and always rebuilds the URL
        // from the same commentId.
        String url = ServerUrls.getDisqusUrl(commentId);
        webView.loadUrl(url);
    }

    @Override
    protected void onEventCallback(ValueHolder arg) {
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
    }
}
