package com.nornenix.ebook.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.book.ThreadTaskExecutor;
import com.nornenix.ebook.app.utils.AppUtils;
import com.nornenix.ebook.app.utils.ValueHolder;

import org.json.JSONObject;

public class DisclaimerActivity extends BaseActivity {

    private TextView disclaimerText;
    private LinearLayout loadingLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);
        initViews();
        loadDisclaimer();
    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.activity_disclaimer_actionbar, R.string.set_disclaimer_txt);
        disclaimerText = (TextView) findViewById(R.id.disclaimer_content_txt);
        loadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
    }

    private void loadDisclaimer() {
        showLoading(true);
        ThreadTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = HttpHelper.getJsonCachedOrNetwork(
                        ServerUrls.getCopyrightUrl(), true, true);
                // When the response is null or "data" is missing or empty, the text view keeps
                // whatever the layout set, and only the loading panel is hidden.
                if (jsonObject != null) {
                    final String text = jsonObject.optString("data");
                    if (!TextUtils.isEmpty(text)) {
                        // For example "{appname} &nbsp;terms" becomes the app name, then the
                        // original space plus four more, then "terms".
                        final String content = text.replace("{appname}", AppUtils.getAppName())
                                .replace("&nbsp;", "    ");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                disclaimerText.setText(content);
                            }
                        });
                    }
                }
                // This runs on every path after the fetch. Both this call and the text update are
                // posted to the UI thread in order, so the panel hides after the text is set.
                showLoading(false);
            }
        });
    }

    /**
     * Can be called from any thread, because the visibility change is always posted to the UI
     * thread.
     */
    private void showLoading(final boolean isShow) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected void onEventCallback(ValueHolder holder) {

    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

}
