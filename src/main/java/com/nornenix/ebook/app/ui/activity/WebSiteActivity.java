/*
 * Shows a web page in an in-app browser, taking the header title and the URL from the launching
 * intent's "title" and "url" extras. The header then follows each title the page reports. A
 * download whose URL ends in .txt or .TXT can be queued as a task after the user confirms. The
 * toolbar's download menu item is turned into a button that copies the current URL to the
 * clipboard.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppService;
import com.nornenix.ebook.app.bean.TaskInfo;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.ToastUtils2;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.widget.HeaderView;
import com.nornenix.ebook.app.widget.TipsDialog;
import com.nornenix.ebook.app.widget.browse.ProgressBarWebView;

public class WebSiteActivity extends BaseActivity {

    private HeaderView headerView;
    private ProgressBarWebView webView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_website);
        initViews();
    }

    private void initViews(){
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String url = intent.getStringExtra("url");

        headerView = findViewById(R.id.activity_website_actionbar);
        initTopBarOnlyTitle(headerView,title);

        webView = findViewById(R.id.activity_webview);
        // If the intent has no "url" extra, url is null here and is passed straight to loadUrl
        // without a check.
        webView.loadUrl(url);
        webView.getWebView().setWebViewListener(new ProgressBarWebView.OnWebViewListener() {
            @Override
            public void onDownloadStart(final String url, final String title, String type, long length, String connection, final String downLoadId) {
                // Only an exact ".txt" or ".TXT" suffix counts, so a URL ending in ".Txt" or a
                // text file served from a URL without that suffix is ignored. No other download is
                // acted on.
                if (!TextUtils.isEmpty(url) && (url.endsWith(".txt") || url.endsWith(".TXT"))) {
                    showTipDialog(WebSiteActivity.this,
                            ResourceUtils.formatString(WebSiteActivity.this,(R.string.create_txt_download_tips_txt),title), new TipsDialog.OkListener() {
                                @Override
                                public void onOk() {
                                    // The task is created only when the user confirms the dialog.
                                    // It uses the title reported by the download callback, not the
                                    // page title.
                                    TaskInfo task = new TaskInfo(title, url);
                                    AppService.addTask(task);
                                }
                            },null,false);
                }
            }
        });
        webView.setWebViewTitleListener(new ProgressBarWebView.OnTitleListener() {
            @Override
            public void onReceivedTitle(String title) {
                // Guards the case where a title arrives before headerView has been assigned.
                if (headerView != null){
                    headerView.setTitile(title);
                }
            }

            @Override
            public void onPageFinished() {

            }
        });
    }

    @Override
    protected void onEventCallback(ValueHolder valueHolder) {
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu from getToolBarMenuView has a single download item. Here its icon and label are
        // swapped to copy-URL before each display, so onItemMenuSelected handles that id as a copy
        // action.
        menu.findItem(R.id.activity_toolbar_download_txt).setIcon(R.drawable.icon_copy_url).setTitle(R.string.copy_url_txt);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected int getToolBarMenuView() {
        return R.menu.toolbar_menu_download_txt_file;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.activity_toolbar_download_txt:
                // Reads the URL the web view is showing now, which may differ from the intent's
                // url after the user follows links.
                final String url = webView.getWebView().getUrl();
                try {
                    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // 将文本内容放到系统剪贴板里。
                    cm.setText(url);
                    // The success toast is shown only when setText returns normally. Any exception
                    // skips it and is only printed.
                    ToastUtils2.show(this,R.string.copy_url_success_txt);
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }
}
