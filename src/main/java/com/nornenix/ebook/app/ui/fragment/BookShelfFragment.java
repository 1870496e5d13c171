/*
 * The shelf tab of the main screen. It shows the CollectBook rows through BookShelfAdapter2 as a
 * list or a grid (GenderManager's shelf mode), opens a book in the reader on tap, shows the
 * per-book menu on long press, and offers the overflow menu (edit, mode, upload and download of
 * reading progress, Wi-Fi import, local import, TXT download). Loading and the sync with the
 * account go through BookshelfSyncManager, which calls back through CollectView; its progress
 * calls may come from a worker thread, so they are posted to the main thread.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chanven.lib.cptr.PtrClassicFrameLayout;
import com.chanven.lib.cptr.PtrDefaultHandler;
import com.chanven.lib.cptr.PtrFrameLayout;
import com.chanven.lib.cptr.PtrHandler;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfigManager;
import com.nornenix.ebook.app.adapter.BookShelfAdapter2;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.adapter.recycler.LoadMoreAdapter;
import com.nornenix.ebook.app.app.AppLauncher;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.cache.AppHelper2;
import com.nornenix.ebook.app.cache.CacheDownloader;
import com.nornenix.ebook.app.cache.ChapterCache;
import com.nornenix.ebook.app.cache.SystemUiHelper;
import com.nornenix.ebook.app.presenter.BookshelfSyncManager;
import com.nornenix.ebook.app.ui.BaseFragment;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.activity.BookNovelDirActivity;
import com.nornenix.ebook.app.ui.activity.CommentWebActivity;
import com.nornenix.ebook.app.ui.activity.DownloadTxtFileActivity;
import com.nornenix.ebook.app.ui.activity.ImportFileActivity;
import com.nornenix.ebook.app.ui.activity.WifiBookActivity;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.utils.AppKeys;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ToastUtils2;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.view.CollectView;
import com.nornenix.ebook.app.widget.BookMenuDialog;
import com.nornenix.ebook.app.widget.MoreMenuPopup;
import com.nornenix.ebook.app.widget.SelectDeletePopup;
import com.nornenix.ebook.app.widget.ShelfModeDialog;
import com.nornenix.ebook.app.widget.TipsDialog;

import org.greenrobot.eventbus.EventBus;
import org.litepal.crud.DataSupport;

import java.util.Arrays;
import java.util.List;

/**
 * The adapter's edit mode decides what a tap, a long press, a pull-to-refresh and onResume do.
 * syncManager answers through the CollectView methods below.
 */
public class BookShelfFragment extends BaseFragment implements CollectView, Toolbar.OnMenuItemClickListener,
        BaseListAdapter.OnItemClickListener, BaseListAdapter.OnItemLongClickListener {

    private Toolbar toolbar;
    private PtrClassicFrameLayout refreshLayout;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private TextView syncHintView;
    private BookShelfAdapter2 adapter;
    private BookshelfSyncManager syncManager;
    private SelectDeletePopup selectDeletePopup;
    private ShelfModeDialog shelfModeDialog;
    /**
     * Each showProgress call replaces this dialog, and dismissProgress sets it back to null. While
     * it is null, updateProgress calls are ignored.
     */
    private ProgressDialog progressDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book_shelf, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // All view fields are set here, so they are null until onActivityCreated runs. That is why
        // isEditMode and refreshTheme check adapter for null.
        toolbar = (Toolbar) getView().findViewById(R.id.fragment_book_shelf_toolbar);
        toolbar.setTitle("");
        toolbar.inflateMenu(R.menu.toolbar_menu_book_shelf);
        toolbar.setOnMenuItemClickListener(this);
        emptyView = (TextView) getView().findViewById(R.id.fragment_book_shelf_empty_txt);
        syncHintView = (TextView) getView().findViewById(R.id.fragment_book_shelf_sync_hint_txt);
        recyclerView = (RecyclerView) getView().findViewById(R.id.fragment_book_shelf_recyclerview);
        refreshLayout = (PtrClassicFrameLayout) getView().findViewById(R.id.fragment_book_shelf_refresh_layout);
        refreshLayout.setLastUpdateTimeRelateObject(this);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull only starts when the list is scrolled to its top, and never in edit mode.
                // This keeps a sync from refilling the rows while books are being selected.
                return !adapter.isEditMode() && PtrDefaultHandler.checkContentCanBePulledDown(frame, recyclerView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull passes false, the same argument as the first sync at creation. Only a
                // login_action event passes true.
                syncManager.syncBookshelf(false);
            }
        });

        syncManager = new BookshelfSyncManager(this);
        int mode = GenderManager.getInstance().getShelfMode();
        // Modes 0 and 1 are list modes and 2 and 3 are grid modes, so the third argument is true
        // only for a list.
        adapter = new BookShelfAdapter2(getActivity(), getRowLayout(mode), mode < 2);
        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);
        applyLayoutManager(mode);
        recyclerView.setAdapter(adapter);

        // These calls come last because their callbacks touch the adapter, refreshLayout and the
        // hint and empty views set up above.
        syncManager.updateSyncHint();
        syncManager.showShelfBooks();
        syncManager.syncBookshelf(false);
    }

    /** Book rows: list, small list, grid, small grid. */
    private int getRowLayout(int mode) {
        // The default covers mode 0 and any value outside 1 to 3, which all fall back to the plain
        // list row.
        switch (mode) {
            case 1:
                return R.layout.item_book_shlef_list_small;
            case 2:
                return R.layout.include_book_shelf_grid;
            case 3:
                return R.layout.include_book_shelf_grid_small;
            default:
                return R.layout.item_book_shlef_list;
        }
    }

    private void applyLayoutManager(int mode) {
        if (mode < 2) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        } else {
            // Mode 2 gives a 3-column grid and mode 3 gives a 4-column grid.
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), mode == 2 ? 3 : 4));
        }
    }

    private void changeShelfMode(int mode) {
        // The mode is saved first because adRow reads it back from GenderManager when
        // showShelfBooks refills the rows. Example: switching from 0 to 2 makes the header use
        // headerCoverNativeKey instead of headerListNativeKey.
        GenderManager.getInstance().setShelfMode(mode);
        adapter.setLayoutMode(getRowLayout(mode), mode < 2);
        applyLayoutManager(mode);
        // New holders are needed, since the row layout changed; the ad row differs between list and grid.
        recyclerView.setAdapter(adapter);
        // The rows are reloaded so that the header row matches the new mode.
        syncManager.showShelfBooks();
    }

    // ---- CollectView ----

    @Override
    public void showBooks(final List<CollectBook> books) {
        // syncManager may call this from a worker thread, so the update is posted to the main
        // thread. It is dropped when the fragment has no activity.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // This ends the pull-to-refresh spinner when the load came from a pull.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.refreshComplete();
                }
                adapter.clear();
                // The header row goes in first so that it sits at position 0 ahead of the books.
                // The empty check below looks at books, not at the adapter, so a shelf holding
                // only the header still shows the empty text.
                CollectBook adRow = adRow();
                if (adRow != null) {
                    adapter.add(adRow);
                }
                adapter.addAll(books);
                adapter.notifyDataSetChanged();
                if (books == null || books.isEmpty()) {
                    showEmpty();
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
        });
    }

    /** The header row that BookShelfAdapter2 shows as the native ad of the list or grid mode, when that place is on. */
    private CollectBook adRow() {
        boolean listMode = GenderManager.getInstance().getShelfMode() < 2;
        // List modes check the shelf native setting and grid modes check the cover setting. When
        // the relevant setting is off, no header row is added.
        if (listMode ? !AdConfigManager.getInstance().isShelfNativeShown() : !AdConfigManager.getInstance().isCoverShown()) {
            return null;
        }
        CollectBook row = new CollectBook();
        row.setCollectId(listMode ? AppKeys.headerListNativeKey : AppKeys.headerCoverNativeKey);
        row.setNew(true);
        return row;
    }

    @Override
    public void setEditMode(boolean isEdit) {
        // -1 means no book is selected on entry.
        setEditMode(isEdit, -1);
    }

    @Override
    public void showError(String msg) {
        showMessage(msg);
    }

    @Override
    public void showWarning(String msg) {
        showMessage(msg);
    }

    @Override
    public void showMessage(final String msg) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                ToastUtils2.show(getActivity(), msg);
            }
        });
    }

    @Override
    public void showEmpty() {
        // This is called from inside showBooks' runnable, so it already runs on the main thread.
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showProgress(final String msg) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // Each call builds a new dialog that cannot be cancelled, so it stays on screen
                // until dismissProgress closes it.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(msg);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });
    }

    @Override
    public void updateProgress(final String msg) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.setMessage(msg);
                }
            }
        });
    }

    @Override
    public void dismissProgress() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Clearing the field makes any updateProgress call that comes after the dismissal
                // do nothing.
                progressDialog = null;
            }
        });
    }

    @Override
    public void setSyncHintVisible(boolean visible) {
        syncHintView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void runOnUi(Runnable runnable) {
        // Callbacks that arrive after the fragment has left its activity are dropped, because
        // getActivity is null then.
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

    // ---- edit mode (MainActivity's back key leaves it) ----

    public boolean isEditMode() {
        // This returns false until onActivityCreated has built the adapter.
        return adapter != null && adapter.isEditMode();
    }

    /**
     * @param position a book to select at once, or -1
     */
    public void setEditMode(boolean editMode, int position) {
        // The new state is also posted on the EventBus under mainDrawalayoutOpenOrClose with the
        // edit flag as its value, so subscribers to that name follow edit mode.
        adapter.setEditMode(editMode);
        ValueHolder<Boolean> holder = new ValueHolder<>();
        holder.setName(AppKeys.mainDrawalayoutOpenOrClose);
        holder.setValue(editMode);
        EventBus.getDefault().post(holder);
        if (editMode) {
            // The popup is created once and reused for every later entry into edit mode.
            if (selectDeletePopup == null) {
                selectDeletePopup = new SelectDeletePopup(getActivity(), editClickListener);
            }
            selectDeletePopup.showAtLocation(getView(), Gravity.BOTTOM, 0, 0);
            // With a position, that book is toggled at once and the popup shows the count that
            // toggleSelection returns; with -1 the popup shows 0.
            selectDeletePopup.setSelectedCount(position >= 0 ? adapter.toggleSelection(position) : 0);
        } else if (selectDeletePopup != null) {
            selectDeletePopup.dismiss();
        }
    }

    private SafeClickListener editClickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {
            if (v.getId() == R.id.edit_select_all_bt) {
                // The second argument carries the count only when every row is selected, and -1
                // otherwise. Example: 5 selected of 5 gives (5, 5); 0 selected gives (0, -1).
                int selected = adapter.selectAll();
                selectDeletePopup.updateButtons(selected, selected > 0 && selected == adapter.getCount() ? selected : -1);
            } else if (v.getId() == R.id.edit_delete_bt) {
                final List<CollectBook> books = adapter.getSelectedBooks();
                // With nothing selected, no confirmation dialog is shown.
                if (books.isEmpty()) {
                    return;
                }
                showTipDialog(getActivity(), ResourceUtils.getString(getActivity(), R.string.main_delete_books_tips_txt,
                        String.valueOf(books.size())), new TipsDialog.OkListener() {
                    @Override
                    public void onOk() {
                        // The ids are copied out of the selected books before edit mode is left.
                        // Then the list is reloaded without the removed books.
                        String[] ids = new String[books.size()];
                        for (int i = 0; i < ids.length; i++) {
                            ids[i] = books.get(i).getCollectId();
                        }
                        syncManager.removeBooks(ids);
                        setEditMode(false, -1);
                        syncManager.showShelfBooks();
                    }
                }, null, true);
            }
        }
    };

    // ---- clicks ----

    @Override
    public void onItemClick(int position) {
        // In edit mode a tap toggles the book's selection instead of opening it. The popup exists
        // here because entering edit mode created it.
        if (adapter.isEditMode()) {
            selectDeletePopup.setSelectedCount(adapter.toggleSelection(position));
            return;
        }
        CollectBook book = adapter.getItem(position);
        // The new flag is cleared both on the row in memory and in the table, and only when it was
        // set, so a book that is already read costs no write.
        if (book.isNew()) {
            book.setNew(false);
            updateBook(book.getCollectId(), "isNew", false);
        }
        Intent intent = new Intent(getActivity(), BookReadActivity.class);
        intent.putExtra("collectBook", book);
        AppLauncher.getInstance().startActivity(getActivity(), intent);
    }

    @Override
    public boolean onItemLongClick(final int position) {
        // Returning false in edit mode leaves the long press unconsumed and shows no menu.
        if (adapter.isEditMode()) {
            return false;
        }
        final CollectBook book = adapter.getItem(position);
        new BookMenuDialog(getActivity(), book, new LoadMoreAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View itemView, int menuPosition) {
                onBookMenuClick(book, menuPosition);
            }
        }).getDialog().show();
        return true;
    }

    /**
     * Menu positions as BookMenuDialog lists them. Local books: pin, catalogue, delete, share.
     * Online books: info, catalogue, comments, download, pin, delete, clear cache, share.
     */
    private void onBookMenuClick(final CollectBook book, int position) {
        // The arrays map menu positions to actions, and fileType 1 selects the local list.
        // Example: position 2 is "delete" for a local book but "comment" for an online one.
        // Positions outside the chosen array are ignored.
        String[] localActions = {"stick", "catalogue", "delete", "share"};
        String[] onlineActions = {"info", "catalogue", "comment", "download", "stick", "delete", "clear", "share"};
        String[] actions = book.getFileType() == 1 ? localActions : onlineActions;
        if (position < 0 || position >= actions.length) {
            return;
        }
        String action = actions[position];
        if ("info".equals(action)) {
            Intent intent = new Intent(getActivity(), BookDetailActivity.class);
            intent.putExtra("book", toBook(book));
            AppLauncher.getInstance().startActivity(getActivity(), intent);
        } else if ("catalogue".equals(action)) {
            Intent intent = new Intent(getActivity(), BookNovelDirActivity.class);
            intent.putExtra("book", toBook(book));
            intent.putExtra("readChapterId", book.getReadChapterId());
            AppLauncher.getInstance().startActivity(getActivity(), intent);
        } else if ("comment".equals(action)) {
            Intent intent = new Intent(getActivity(), CommentWebActivity.class);
            intent.putExtra("title", book.getName());
            intent.putExtra("id", book.getCollectId());
            AppLauncher.getInstance().startActivity(getActivity(), intent);
        } else if ("download".equals(action)) {
            CacheDownloader.getInstance().download(getActivity(), book.getCollectId(), book.getName(), true, null);
        } else if ("stick".equals(action)) {
            // Pinned books come first, the last pinned on top (BookShelfManager.loadBooks).
            ContentValues values = new ContentValues();
            // This toggles pinning: a book without a stickTime gets the current time in
            // milliseconds, and a pinned book gets "" again. Every row with this collectId is
            // updated.
            values.put("stickTime", TextUtils.isEmpty(book.getStickTime()) ? String.valueOf(System.currentTimeMillis()) : "");
            DataSupport.updateAll(CollectBook.class, values, "collectId = ?", book.getCollectId());
            // The rows are reloaded so that the new pin order shows.
            syncManager.showShelfBooks();
        } else if ("delete".equals(action)) {
            // "1" fills the book count in the shared delete prompt.
            showTipDialog(getActivity(), ResourceUtils.getString(getActivity(), R.string.main_delete_books_tips_txt, "1"),
                    new TipsDialog.OkListener() {
                        @Override
                        public void onOk() {
                            syncManager.removeBooks(new String[]{book.getCollectId()});
                            syncManager.showShelfBooks();
                        }
                    }, null, true);
        } else if ("clear".equals(action)) {
            // This drops the book's cached chapters, and the toast is shown as soon as the call
            // returns.
            ChapterCache.getInstance().delete(book.getCollectId());
            ToastUtils2.show(getActivity(), ResourceUtils.getString(getActivity(), R.string.main_clear_cache_done_txt));
        } else if ("share".equals(action)) {
            AppHelper2.getInstance().shareLink(getActivity(), book.getName(), 2);
        }
    }

    /**
     * This writes one boolean column on every CollectBook row whose collectId matches.
     */
    private void updateBook(String collectId, String column, boolean value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        DataSupport.updateAll(CollectBook.class, values, "collectId = ?", collectId);
    }

    /**
     * This copies the shelf row into the Book that the detail and catalogue screens take, with the
     * collectId becoming the Book's id.
     */
    private Book toBook(CollectBook collectBook) {
        Book book = new Book();
        book.setId(collectBook.getCollectId());
        book.setName(collectBook.getName());
        book.setAuthor(collectBook.getAuthor());
        book.setImg(collectBook.getIcon());
        book.setDesc(collectBook.getDesc());
        book.setFirstChapterId(collectBook.getFirstChapterId());
        book.setLastChapterId(collectBook.getLastCapterId());
        book.setLastChapter(collectBook.getLastCapterName());
        return book;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.activity_public_toolbar_search) {
            SystemUiHelper.openSearch(getActivity());
        } else if (item.getItemId() == R.id.fragment_book_shelf_more) {
            // The popup drops from the toolbar's right edge, aligned to its end.
            new MoreMenuPopup(getActivity(), moreMenuListener)
                    .showAsDropDown(toolbar, toolbar.getWidth(), 0, Gravity.END);
        }
        // This returns true for every item, including ids it does not handle, so each click counts
        // as consumed.
        return true;
    }

    private SafeClickListener moreMenuListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {
            switch (v.getId()) {
                case R.id.main_more_menu_edit:
                    // Edit mode is entered only when the adapter holds rows.
                    if (adapter.getCount() > 0) {
                        setEditMode(true, -1);
                    }
                    break;
                case R.id.main_more_menu_mode:
                    // The dialog is built once. showWithMode passes the current mode on each
                    // opening, so the mark follows later changes. The chosen position becomes the
                    // mode, so the titles array must list the modes in order 0 to 3.
                    if (shelfModeDialog == null) {
                        List<String> titles = Arrays.asList(getResources().getStringArray(R.array.shelf_mode_titles));
                        shelfModeDialog = new ShelfModeDialog(getActivity(), titles, GenderManager.getInstance().getShelfMode(),
                                new LoadMoreAdapter.ItemClickListener() {
                                    @Override
                                    public void onItemClick(View itemView, int position) {
                                        changeShelfMode(position);
                                    }
                                });
                    }
                    shelfModeDialog.showWithMode(GenderManager.getInstance().getShelfMode());
                    break;
                case R.id.main_more_upload_progress:
                    syncManager.uploadReadRecords();
                    break;
                case R.id.main_more_download_progress:
                    syncManager.downloadAllChapters();
                    break;
                case R.id.main_more_wifi_import_book:
                    AppLauncher.getInstance().startActivity(getActivity(), new Intent(getActivity(), WifiBookActivity.class));
                    break;
                case R.id.main_more_local_book:
                    AppLauncher.getInstance().startActivity(getActivity(), new Intent(getActivity(), ImportFileActivity.class));
                    break;
                case R.id.main_more_downliad_txt_book:
                    AppLauncher.getInstance().startActivity(getActivity(), new Intent(getActivity(), DownloadTxtFileActivity.class));
                    break;
                default:
                    break;
            }
        }
    };

    // ---- theme ----

    /** Called before the activity is recreated for a day/night switch. */
    public void beforeThemeChange() {
        // Leaving edit mode here dismisses the popup and posts the closed state before the
        // activity is rebuilt. dismissProgress closes any open dialog.
        if (isEditMode()) {
            setEditMode(false, -1);
        }
        dismissProgress();
    }

    public void refreshTheme() {
        // Before the adapter exists this does nothing.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onEventCallback(ValueHolder event) {
        String name = event.getName();
        // Both events refresh the sync hint. A login runs a full sync with true, while a shelf
        // refresh only reloads the local rows.
        if ("refresh_shelf_book".equals(name) || "login_action".equals(name)) {
            syncManager.updateSyncHint();
            if ("login_action".equals(name)) {
                syncManager.syncBookshelf(true);
            } else {
                syncManager.showShelfBooks();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The reload is skipped in edit mode, so the rows stay as they were while books are being
        // selected.
        if (syncManager != null && !isEditMode()) {
            syncManager.showShelfBooks();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The popup is dismissed together with the view it was shown on.
        if (selectDeletePopup != null) {
            selectDeletePopup.dismiss();
        }
    }
}
