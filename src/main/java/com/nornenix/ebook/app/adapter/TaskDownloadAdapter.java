/*
 * Shows download tasks as list rows and lets the caller pause, resume or delete them. Each
 * TaskInfo is matched to its live DownloadTask by the hash code of its URL, both when a row is
 * bound and in toggleTask and deleteTask. A row whose URL has no registered task is drawn empty,
 * with its button hidden. Pausing and resuming go through AppService, while deleting works on the
 * DownloadManager, the adapter's own list and the LitePal table directly.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.adapter.holder.BaseViewHolder;
import com.nornenix.ebook.app.app.AppService;
import com.nornenix.ebook.app.bean.TaskInfo;
import com.nornenix.ebook.app.downloader.DownloadService;
import com.nornenix.ebook.app.downloader.manager.DownloadManager;
import com.nornenix.ebook.app.downloader.task.DownloadTask;
import com.nornenix.ebook.app.utils.StorageUtils;

import org.litepal.crud.DataSupport;

public class TaskDownloadAdapter extends BaseListAdapter<TaskInfo> {

    private final DownloadManager downloadManager;

    public TaskDownloadAdapter(Context context) {
        super(context);
        // The manager is looked up with the application context rather than the context given to
        // the adapter.
        this.downloadManager = DownloadService.getDownloadManager(context.getApplicationContext());
    }

    @Override
    protected int itemViewType(int position) {
        // Every row uses the same layout, so all positions report view type 0.
        return 0;
    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new BaseViewHolder<TaskInfo>(parent, R.layout.item_txt_download_layout) {
            @Override
            public void bind(final TaskInfo model) {
                super.bind(model);
                // The task id is the URL's hashCode, the same key toggleTask and deleteTask use; a
                // null URL would throw here.
                DownloadTask task = downloadManager.getTask(model.getUrl().hashCode());
                TextView file_name = (TextView) self.getView(R.id.item_download_file_name);
                TextView file_size = (TextView) self.getView(R.id.item_download_file_size);
                TextView file_state = (TextView) self.getView(R.id.item_download_file_state);
                ProgressBar download_progress = (ProgressBar) self.getView(R.id.item_download_file_progressbar);
                ImageView file_download = (ImageView) self.getView(R.id.item_download_file_download);

                file_name.setText(model.getName());

                if (task != null) {
                    file_download.setVisibility(View.VISIBLE);
                    file_size.setText(StorageUtils.formatSize(task.getDownloadedSize()) + "/" + StorageUtils.formatSize(task.getTotalSize()));
                    // The percentage comes from the byte counts, e.g. 512 of 2048 bytes gives 512
                    // * 100.0 / 2048 = 25.0, cast to 25.
                    download_progress.setProgress((int) (task.getDownloadedSize() * 100.0 / task.getTotalSize()));
                    boolean is_pause = task.isPaused();
                    int download_state = task.getState();
                    if (is_pause) {
                        // state 6: download failed
                        if (download_state == 6) {
                            file_state.setText(context.getString(R.string.download_faild_txt));
                        } else {
                            file_state.setText(context.getString(R.string.download_pause_txt));
                        }
                        file_download.setSelected(false);
                    } else {
                        // state 5: download finished
                        if (download_state == 5) {
                            file_state.setText(context.getString(R.string.download_success_txt));
                        } else {
                            file_state.setText(context.getString(R.string.download_ding_txt));
                        }
                        file_download.setSelected(true);
                    }
                } else {
                    file_size.setText("0/0");
                    download_progress.setProgress(0);
                    file_state.setText("");
                    // The button is hidden when there is no task; the branch above makes it
                    // visible again when a recycled holder gets an item with a task.
                    file_download.setVisibility(View.INVISIBLE);
                }
            }
        };
    }

    /**
     * Flips the task at this position between paused and running, choosing the action from the
     * live task's isPaused. It does nothing when the position has no item or the URL has no
     * registered task.
     */
    public void toggleTask(int position) {
        final TaskInfo task = getItem(position);
        if (task != null) {
            DownloadManager manage = this.downloadManager;
            DownloadTask download = manage.getTask(task.getUrl().hashCode());
            if (download != null) {
                if (download.isPaused()) {
                    AppService.resumeTask(task);
                } else {
                    AppService.pauseTask(task);
                }
            }
        }
    }

    /**
     * Drops the live download if there is one, then the row, then every stored TaskInfo row with
     * the same URL. The row and database entries are removed even when no live task exists.
     */
    public void deleteTask(final int position) {
        final TaskInfo task = getItem(position);
        if (task != null) {
            DownloadManager manage = this.downloadManager;
            DownloadTask download = manage.getTask(task.getUrl().hashCode());
            if (download != null) {
                downloadManager.removeTask(download);
            }
            remove(position);
            // The whole list is redrawn after the removal, so every visible row is rebound.
            notifyDataSetChanged();
            DataSupport.deleteAll(TaskInfo.class, "url = ?", task.getUrl());
        }

    }
}
