/*
 * Collects a title and a URL from two text fields and, when the create button is tapped, builds a
 * TaskInfo from them and passes it to AppService.addTask. Both fields are trimmed and must be
 * non-empty. The title gets a .txt suffix when it lacks one, and the screen closes only when
 * addTask reports success.
 */
package com.nornenix.ebook.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppService;
import com.nornenix.ebook.app.bean.TaskInfo;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ToastUtils2;
import com.nornenix.ebook.app.utils.ValueHolder;

/**
 * 输入下载的txt地址
 */
public class CreateTxtDownloadActivity extends BaseActivity {

    private AppCompatEditText titleEdit;
    private AppCompatEditText urlEdit;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_download_txt);
        initViews();
    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.activity_create_download_txt_actionbar,
                R.string.create_txt_download_task_txt);
        titleEdit = (AppCompatEditText) findViewById(R.id.create_download_title_txt);
        urlEdit = (AppCompatEditText) findViewById(R.id.create_download_url_txt);
        findViewById(R.id.create_download_file_bt).setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                createTask();
            }
        });
    }

    private void createTask() {
        String title = titleEdit.getText().toString().trim();
        String url = urlEdit.getText().toString().trim();
        // Both values are trimmed first, so input made only of spaces counts as empty and shows
        // the warning toast instead of creating a task.
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url)) {
            ToastUtils2.showToast(this, R.string.create_txt_download_txt_notnull_txt);
            return;
        }

        // This is a plain substring test for the lower and upper case forms only, so "book"
        // becomes "book.txt", "a.txt.bak" stays as it is, and "x.Txt" becomes "x.Txt.txt".
        if (!title.contains(".txt") && !title.contains(".TXT")) {
            title += ".txt";
        }
        TaskInfo info = new TaskInfo(title, url);
        // When addTask returns false the activity stays open with the typed values kept, so the
        // user can edit and try again.
        if (AppService.addTask(info)) {
            finish();
        }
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
