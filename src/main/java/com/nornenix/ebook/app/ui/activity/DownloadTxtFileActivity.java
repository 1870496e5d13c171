/*
 * Lists TXT download tasks and keeps the list in step with events. The adapter is first filled
 * from every TaskInfo row stored through LitePal. Item buttons start or stop a task, and a long
 * press asks for confirmation before deleting one. Events delivered to onEventCallback add a new
 * task, redraw progress or drop a task by URL. The toolbar menu opens CreateTxtDownloadActivity to
 * enter a new task, and a search button opens a SearchDialog.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.adapter.TaskDownloadAdapter;
import com.nornenix.ebook.app.adapter.recycler.LoadMoreAdapter;
import com.nornenix.ebook.app.app.AppLauncher;
import com.nornenix.ebook.app.bean.TaskInfo;
import com.nornenix.ebook.app.ui.BaseRVActivity;
import com.nornenix.ebook.app.utils.AppKeys;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.widget.SearchDialog;
import com.nornenix.ebook.app.widget.TipsDialog;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 下载任务列表
 */
public class DownloadTxtFileActivity extends BaseRVActivity<TaskInfo> {

    private EasyRecyclerView recyclerView;
    private TaskDownloadAdapter adapter;
    private SearchDialog searchDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_txt_file);
        initViews();
        setupAdapter();
    }

    /**
     * initViews must run before this, because recyclerView is passed to initAdapter here.
     */
    private void setupAdapter() {
        adapter = new TaskDownloadAdapter(this);
        // Stored rows are added before initAdapter runs, and an empty or null result leaves the
        // adapter empty.
        List<TaskInfo> taskList = DataSupport.findAll(TaskInfo.class);
        if (taskList != null && taskList.size() > 0) {
            adapter.addAll(taskList);
            adapter.notifyDataSetChanged();
        }
        initAdapter(recyclerView, adapter, false, false);
        adapter.setOnInViewClickListener(R.id.item_download_file_download, new LoadMoreAdapter.ViewClickListener() {
            @Override
            public void onViewClick(View view, View parentView, final Integer position) {
                // The position comes from the clicked row, and starting or stopping the task is
                // left to the adapter.
                adapter.toggleTask(position);
            }
        });
        adapter.setOnItemLongClickListener(new BaseListAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final int position) {
                // getItem may yield null, in which case no dialog appears, but the long press is
                // still reported as handled by returning true.
                final TaskInfo info = (TaskInfo) adapter.getItem(position);
                if (info != null) {
                    String remove = ResourceUtils.formatString(DownloadTxtFileActivity.this,
                            R.string.txt_download_remove_task_txt, info.getName());
                    // The deletion runs only when OK is tapped, using the position from the long
                    // press. Any exception it throws is printed rather than allowed to end the
                    // screen.
                    showTipDialog(DownloadTxtFileActivity.this, remove, new TipsDialog.OkListener() {
                        @Override
                        public void onOk() {
                            try {
                                adapter.deleteTask(position);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, null, true);
                }
                return true;
            }
        });
    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.activity_download_txt_actionbar, R.string.main_edit_txt_download_txt);
        recyclerView = (EasyRecyclerView) findViewById(R.id.easy_recyclerview);
        findViewById(R.id.download_txt_file_search_bt).setOnClickListener(menuClickListener);
    }

    /**
     * Shared by the clickable views registered in initViews, though only the search button is
     * handled.
     */
    SafeClickListener menuClickListener = new SafeClickListener() {

        @Override
        protected void onSafeClick(View v) {
            switch (v.getId()) {
                case R.id.download_txt_file_search_bt:
                    // The dialog is built on first use and then reused, so later taps reopen the
                    // same instance.
                    if (searchDialog == null) {
                        searchDialog = new SearchDialog(DownloadTxtFileActivity.this);
                    }
                    searchDialog.getDialog().show();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onEventCallback(ValueHolder holder) {
        // The holder's name selects the action, and its value type depends on the key: a TaskInfo
        // to append, nothing for a progress redraw, or the URL string of a task to remove. Events
        // that arrive while adapter is null are ignored.
        String key = holder.getName();
        if (AppKeys.refreshDownloadTxtKey.equals(key)) {
            TaskInfo taskInfo = (TaskInfo) holder.getValue();
            if (taskInfo == null || adapter == null) {
                return;
            }
            adapter.add(taskInfo);
            adapter.notifyDataSetChanged();
        } else if (AppKeys.refreshDownloadTxtProgressKey.equals(key)) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if (AppKeys.refreshDownloadTxtListKey.equals(key)) {
            String url = (String) holder.getValue();
            if (adapter == null) {
                return;
            }
            List<TaskInfo> data = adapter.getAllData();
            // Only the first task whose URL equals the given string is removed, and the loop stops
            // right after that removal.
            for (TaskInfo taskInfo : data) {
                if (taskInfo.getUrl().equals(url)) {
                    adapter.remove(taskInfo);
                    break;
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(int position) {

    }

    @Override
    protected int getToolBarMenuView() {
        return R.menu.toolbar_menu_download_txt_file;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
        // Only the create item is handled, and it opens the entry screen through AppLauncher.
        switch (item.getItemId()) {
            case R.id.activity_toolbar_download_txt:
                Intent intent = new Intent(this, CreateTxtDownloadActivity.class);
                AppLauncher.getInstance().startActivity(this, intent);
                break;

            default:
                break;
        }
    }

}
