/*
 * Lists the shelf's non-imported books with their chapter cache progress, and a tap starts caching
 * a book. loadBooks rebuilds the adapter from BookShelfManager on each call. refreshTask calls it
 * on the main-thread handler every two seconds while the activity is resumed: onResume posts the
 * first run at once and onPause removes any pending run. CacheBookAdapter turns each CollectBook's
 * max, progress and state into one status line, and taps go through onItemClick to
 * CacheDownloader.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.adapter.holder.BaseViewHolder;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.cache.CacheDownloader;
import com.nornenix.ebook.app.model.BookShelfManager;
import com.nornenix.ebook.app.ui.BaseRVActivity;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.widget.BookImageView;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载管理: 书架上的网络书籍及其章节缓存进度(CollectBook 的 max / progress / state);
 * 点一本书即缓存(或继续缓存)它的全部章节. 页面显示时每两秒刷新一次进度.
 */
public class DownloadManagerActivity extends BaseRVActivity<CollectBook> {

    /**
     * Created with the activity on the main thread, so refreshTask runs there and may touch the
     * adapter directly.
     */
    private final Handler handler = new Handler();
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            loadBooks();
            // Reposts itself, so the single post in onResume starts a loop that lasts until
            // onPause removes the callback.
            handler.postDelayed(this, 2000);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_manager);
        initTopBarOnlyTitle(R.id.download_manager_actionbar, R.string.download_manager_title_txt);
        // The list stays empty here and is filled only by loadBooks, first on the refreshTask run
        // posted in onResume.
        initAdapter((EasyRecyclerView) findViewById(R.id.easy_recyclerview), new CacheBookAdapter(this), false, false);
    }

    /**
     * Reads the whole shelf again and replaces the list contents, so each two-second tick shows
     * fresh progress; everything is loaded in one pass, hence stopMore after filling.
     */
    private void loadBooks() {
        List<CollectBook> books = new ArrayList<>();
        for (CollectBook book : new BookShelfManager().loadBooks()) {
            // 本地导入的书没有可下载的章节
            if (book.getFileType() != 1) {
                books.add(book);
            }
        }
        // Cleared before adding so repeated refreshes don't pile up duplicate rows.
        mAdapter.clear();
        mAdapter.addAll(books);
        mAdapter.stopMore();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(int position) {
        // The null check ignores taps on positions that have no item.
        CollectBook book = mAdapter.getItem(position);
        if (book != null) {
            // The row's progress changes on screen only when a later refresh reloads the shelf,
            // since rows are rebuilt only in loadBooks.
            CacheDownloader.getInstance().download(this, book.getCollectId(), book.getName(), true, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the first refresh immediately instead of waiting two seconds.
        handler.post(refreshTask);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the refresh loop while the screen is hidden.
        handler.removeCallbacks(refreshTask);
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

    private static class CacheBookAdapter extends BaseListAdapter<CollectBook> {

        CacheBookAdapter(Context context) {
            super(context);
        }

        @Override
        public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
            return new BaseViewHolder<CollectBook>(parent, R.layout.item_simple_book_list_view) {
                @Override
                public void bind(CollectBook book) {
                    super.bind(book);
                    // Cover loading is wrapped so a failure there only logs, and the name, author
                    // and status still bind.
                    try {
                        BookImageLoader.displayCover(book.getIcon(), (BookImageView) self.getView(R.id.item_simple_book_image));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    self.setText2(R.id.item_simple_book_name_txt, book.getName());
                    self.setText2(R.id.item_simple_book_type_txt, book.getAuthor());
                    String state;
                    // With max 0 there is no ratio to show, so the row shows the none text
                    // instead.
                    if (book.getMax() == 0) {
                        state = ResourceUtils.getString(getContext(), R.string.download_manager_none_txt);
                    } else {
                        // state: 0 下载中, 1 已停止, 2 已完成 (CacheDownloader)
                        int stateRes = book.getState() == 2 ? R.string.download_manager_finished_txt
                                : book.getState() == 1 ? R.string.download_manager_stopped_txt
                                : R.string.download_manager_downloading_txt;
                        // Example: progress 30, max 120 and state 1 give the progress string
                        // formatted with 30 and 120, two spaces, then the stopped label; any state
                        // other than 1 or 2 shows downloading.
                        state = ResourceUtils.getString(getContext(), R.string.download_manager_progress_txt,
                                book.getProgress(), book.getMax()) + "  " + ResourceUtils.getString(getContext(), stateRes);
                    }
                    self.setText2(R.id.item_simple_book_simple_info_txt, state);
                }
            };
        }

        @Override
        protected int itemViewType(int position) {
            // Every row uses the same layout, so there is one view type.
            return 0;
        }
    }
}
