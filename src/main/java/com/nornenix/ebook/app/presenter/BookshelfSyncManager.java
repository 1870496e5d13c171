/*
 * Keeps the local bookshelf table in step with the server and reports to a CollectView; the table
 * is read through BookShelfManager and LitePal's DataSupport. syncBookshelf runs mergeServerBooks
 * on AsyncTask's thread pool and, when no dialog is requested, also runs pushLocalBooks, then
 * shows the reloaded shelf on the UI thread. The syncing flag stops syncs from overlapping.
 * uploadReadRecords first asks the server whether uploads are allowed, then sends one bookmark
 * request per read book. downloadAllChapters waits for confirmation, pulls read records from the
 * server and then posts a refresh event on EventBus. Network and database errors inside the loops
 * are caught and printed, not passed to callers.
 */
package com.nornenix.ebook.app.presenter;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.cache.DataCache;
import com.nornenix.ebook.app.cache.UserManager;
import com.nornenix.ebook.app.model.BookShelfManager;
import com.nornenix.ebook.app.view.CollectView;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SpUtils;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.widget.TipsDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class BookshelfSyncManager {
    
    /**
     * Gives the context for resources and dialogs and receives progress and messages; it is also
     * called from inside doInBackground, not only from the UI-thread callbacks.
     */
    private CollectView view;
    private BookShelfManager repository;
    /**
     * Each task field is given a new task on every call to its method and is only used to start
     * that task.
     */
    private AsyncTask<Void, Void, List<CollectBook>> syncTask;
    private AsyncTask<Void, Void, Void> uploadTask;
    private AsyncTask<Void, Void, Void> downloadTask;
    /**
     * Set in onPreExecute and cleared in onPostExecute of the sync task, so a second syncBookshelf
     * call made before the first finishes returns at once.
     */
    private boolean syncing;

    public BookshelfSyncManager(CollectView view) {
        this.repository = new BookShelfManager();
        this.view = view;
    }
    
    /**
     * Passes true as the third argument; mergeServerBooks passes false for the books it adds from
     * the server.
     */
    public void addToShelf(Book book) {
        repository.addBook(view.getContext(), book, true);
    }
    
    public List<CollectBook> getShelfBooks() {
        return repository.loadBooks();
    }
    
    /**
     * deleteBooks takes the view's context and returns a result, while clearBooks calls
     * repository.removeBooks with the ids alone and returns nothing.
     */
    public boolean removeBooks(String[] ids) {
        return repository.deleteBooks(view.getContext(), ids);
    }
    
    public void clearBooks(String[] ids) {
        repository.removeBooks(ids);
    }

    /**
     * 更新同步提示
     */
    public void updateSyncHint() {
        // The hint is visible for values below 2, e.g. 0 or 1, and hidden for 2 or more.
        int gender = GenderManager.getInstance().getGender();
        view.setSyncHintVisible(gender < 2);
    }

    /**
     * 显示本地数据
     */
    public void showShelfBooks() {
        view.showBooks(repository.loadBooks());
    }

    /**
     * 同步数据
     *
     * @param showDialog:是否显示对话框
     */
    public void syncBookshelf(final boolean showDialog) {
        // syncing is already true once a previous executeOnExecutor call returns, because
        // onPreExecute runs on the calling thread before the task is queued.
        if (syncing) {
            return;
        }

        syncTask = new AsyncTask<Void, Void, List<CollectBook>>() {
            @Override
            protected List<CollectBook> doInBackground(Void... voids) {
                // The server merge runs only for a logged-in user; showDialog is passed as
                // isReadHistory, which picks the merge branch.
                if (UserManager.getInstance().isLogin()) {
                    mergeServerBooks(showDialog);
                }
                // Local rows are pushed only in silent syncs; a sync that shows the progress
                // dialog skips pushLocalBooks.
                if (!showDialog) {
                    pushLocalBooks();
                }
                // The shelf is reloaded after both steps so the list that reaches onPostExecute
                // includes their writes.
                return repository.loadBooks();
            }

            @Override
            protected void onPostExecute(List<CollectBook> collectBooks) {
                super.onPostExecute(collectBooks);
                view.showBooks(collectBooks);
                // Cleared even when mergeServerBooks failed, since that method catches and prints
                // its own exceptions.
                DataCache.getInstance().setCacheDirty(false);
                if (showDialog) {
                    view.dismissProgress();
                }
                syncing = false;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                syncing = true;
                if (showDialog) {
                    view.showProgress(ResourceUtils.getString(view.getContext(), R.string.main_bookshelf_sysc_book));
                }
            }
        };
        syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Works on rows whose loginName column is empty and skips those with fileType 1. For each
     * remaining row it fetches the book info, then stamps the current login name, name and icon.
     * When the server's last chapter id differs, it also writes the last chapter fields, isNew and
     * the update time. An error for one book is printed and the loop moves on to the next.
     */
    private void pushLocalBooks() {
        List<CollectBook> list = DataSupport.where("loginName = ?", "").find(CollectBook.class);
        if (list != null && list.size() != 0) {
            for (CollectBook collectBook : list) {
                if (collectBook.getFileType() != 1) {
                    try {
                        String bookUrl = ServerUrls.getBookInfoUrl(collectBook.getCollectId());
                        JSONObject bookInfo = HttpHelper.getJsonWithOptions(bookUrl, true, false, true);
                        // A null response leaves this book's row untouched.
                        if (bookInfo != null) {
                            Book book = GsonDataHelper.formBook(bookInfo);
                            ContentValues values = new ContentValues();
                            values.put("name", book.getName());
                            values.put("icon", book.getImg());
                            values.put("loginName", UserManager.getInstance().getLoginName());
                            try {
                                // If the stored last chapter id is null, equals throws and the
                                // inner catch also skips the updateAll for this book, since both
                                // are in the same try.
                                if (!collectBook.getLastCapterId().equals(book.getLastChapterId())) {
                                    values.put("lastCapterId", book.getLastChapterId());
                                    values.put("lastCapterName", book.getLastChapter());
                                    values.put("isNew", true);
                                    String time = book.getLastTime();
                                    // An empty or null lastTime falls back to updateTime, e.g.
                                    // lastTime "" and updateTime X gives X.
                                    if (TextUtils.isEmpty(time)) {
                                        time = book.getUpdateTime();
                                    }
                                    values.put("lastUpdateTime", time);
                                }
                                DataSupport.updateAll(CollectBook.class, values, "collectId = ?", book.getId());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 合并服务器记录的数据
     */
    private void mergeServerBooks(boolean isReadHistory) {
        // params stays empty unless DataCache reports the cache as disabled, in which case
        // cache=no is sent.
        Map<String, String> params = new HashMap<>();
        if (DataCache.getInstance().isCacheDisabled()) {
            params.put("cache", "no");
        }

        try {
            // A null response makes optJSONArray throw, and the outer catch then ends the merge
            // with nothing written.
            JSONObject data = HttpHelper.getJsonWithParams(ServerUrls.getBookshelfUrl(), params);
            JSONArray array = data.optJSONArray("data");
            if (array != null) {
                List<Book> books = GsonDataHelper.formClassListToBook(array);

                if (books != null && books.size() > 0) {
                    // This flag in SpUtils makes the first non-empty server shelf post a
                    // ValueHolder named CHECK_SHELF_BOOK_EMPTY_KEY on EventBus; the stored true
                    // value blocks the post on later syncs.
                    boolean isAddedBook = SpUtils.getInstance().getBoolean("IS_ADDBOOK_TO_SHELF", false);
                    if (!isAddedBook) {
                        SpUtils.getInstance().putBoolean("IS_ADDBOOK_TO_SHELF", true);
                        ValueHolder<String> holder = new ValueHolder<>();
                        holder.setName("CHECK_SHELF_BOOK_EMPTY_KEY");
                        EventBus.getDefault().post(holder);
                    }
                    // With isReadHistory, rows already present only get the current login name.
                    // Other server books become new rows set to their first chapter and page 1,
                    // not marked new, and are saved together.
                    if (isReadHistory) {
                        try {
                            List<CollectBook> collectBooks = new ArrayList<>();
                            for (Book b : books) {
                                // findFirst only tests whether a row exists; updateAll below
                                // stamps every row with this collectId.
                                CollectBook eb = DataSupport.where("collectId = ?", b.getId()).findFirst(CollectBook.class);
                                if (eb != null) {
                                    ContentValues values = new ContentValues();
                                    values.put("loginName", UserManager.getInstance().getLoginName());
                                    DataSupport.updateAll(CollectBook.class, values, "collectId = ?", b.getId());
                                    continue;
                                }
                                CollectBook book = new CollectBook();
                                book.setCollectId(String.valueOf(b.getId()));
                                book.setName(b.getName());
                                book.setReadChapterId(b.getFirstChapterId());
                                book.setReadChapterName("");
                                book.setReadPage(1);
                                book.setIcon(b.getImg());
                                book.setLastCapterName(b.getLastChapter());
                                book.setLastCapterId(b.getLastChapterId());
                                book.setFirstChapterId(b.getFirstChapterId());
                                String time = b.getLastTime();
                                if (TextUtils.isEmpty(time)) {
                                    time = b.getUpdateTime();
                                }
                                book.setLastUpdateTime(time);
                                // saveTime is the current epoch time in milliseconds, stored as a
                                // string.
                                book.setSaveTime(String.valueOf(System.currentTimeMillis()));
                                book.setNew(false);
                                book.setAuthor(b.getAuthor());
                                book.setStickTime("");
                                book.setDesc(b.getDesc());
                                book.setBookType(b.getCName());
                                book.setLoginName(UserManager.getInstance().getLoginName());
                                collectBooks.add(book);
                            }
                            // All new rows are written in one saveAll after the loop, so an
                            // exception partway through skips the save, while login-name updates
                            // already made remain.
                            DataSupport.saveAll(collectBooks);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Without isReadHistory, each server book either refreshes its existing
                        // row with the same fields pushLocalBooks writes or is added through
                        // repository.addBook.
                        try {
                            for (Book book : books) {
                                // Checked for each book so that a logout during the loop stops
                                // further writes; the return leaves mergeServerBooks, and books
                                // already handled stay updated.
                                if (!UserManager.getInstance().isLogin()) {
                                    return;
                                }
                                CollectBook cb = DataSupport.where("collectId = ?", book.getId()).findFirst(CollectBook.class);
                                if (cb != null) {
                                    ContentValues values = new ContentValues();
                                    values.put("name", book.getName());
                                    values.put("icon", book.getImg());
                                    values.put("loginName", UserManager.getInstance().getLoginName());
                                    try {
                                        if (!cb.getLastCapterId().equals(book.getLastChapterId())) {
                                            values.put("lastCapterId", book.getLastChapterId());
                                            values.put("lastCapterName", book.getLastChapter());
                                            values.put("isNew", true);
                                            String time = book.getLastTime();
                                            if (TextUtils.isEmpty(time)) {
                                                time = book.getUpdateTime();
                                            }
                                            values.put("lastUpdateTime", time);
                                        }
                                        DataSupport.updateAll(CollectBook.class, values, "collectId = ?", book.getId());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                } else {
                                    repository.addBook(view.getContext(), book, false);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 上传阅读记录
     */
    public void uploadReadRecords() {
        // This empty check runs on the calling thread before any task starts; if loadReadBooks
        // throws, the check is skipped and the upload goes ahead.
        try {
            List<CollectBook> collectBooks = repository.loadReadBooks();
            if (collectBooks == null || collectBooks.size() == 0) {
                view.showMessage(ResourceUtils.getString(view.getContext(), R.string.upload_no_read_book));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        uploadTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                view.showProgress(ResourceUtils.getString(view.getContext(), R.string.progress_dialog_holdon));
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    String url = ServerUrls.getBookStatusUrl();
                    int successCount = 0;
                    Map<String, String> params = new HashMap<>();
                    params.put("action", "bookcaselimit");
                    // The first request asks for the shelf limits. Status 1 continues, any other
                    // status shows the please-login message, and a null response shows nothing.
                    JSONObject json = HttpHelper.getJsonWithParams(url, params);
                    if (json != null) {
                        int status = json.optInt("status");
                        if (status == 1) {
                            JSONObject data = json.optJSONObject("data");
                            // If the data object is missing, optBoolean throws and the outer catch
                            // ends the task after printing.
                            boolean isClose = data.optBoolean("isclose");
                            boolean canUpload = data.optBoolean("canupload");
                            // isclose is checked before canupload. When uploads are not allowed,
                            // alreadyuse at or above caselimit (e.g. 50 of 50) shows the maximum
                            // message, and a value below it (e.g. 30 of 50) shows the wait
                            // message.
                            if (isClose) {
                                view.showMessage(ResourceUtils.getString(view.getContext(), R.string.upload_progress_failed));
                            } else if (!canUpload) {
                                int caseLimit = data.optInt("caselimit");
                                int alreadyUse = data.optInt("alreadyuse");
                                if (alreadyUse >= caseLimit) {
                                    view.showMessage(ResourceUtils.getString(view.getContext(), R.string.upload_progress_max));
                                } else {
                                    view.showMessage(ResourceUtils.getString(view.getContext(), R.string.upload_progress_wait));
                                }
                            } else {
                                // The books are reloaded here because the list from the earlier
                                // check was local to that try block.
                                List<CollectBook> collectBooks = repository.loadReadBooks();
                                int totalSize = collectBooks.size();
                                int curIndex = 0;
                                for (CollectBook collectBook : collectBooks) {
                                    curIndex++;
                                    // Rows with fileType 1 move the progress text on but are
                                    // neither sent nor added to successCount.
                                    if (collectBook.getFileType() == 1) {
                                        view.updateProgress(curIndex + " / " + totalSize);
                                        continue;
                                    }
                                    try {
                                        // The same map is reused, so it is cleared before each
                                        // bookmark request to drop the previous book's values and
                                        // the earlier action.
                                        params.clear();
                                        params.put("action", "addbookmark");
                                        params.put("bookid", collectBook.getCollectId());
                                        params.put("chapterid", collectBook.getReadChapterId());
                                        params.put("chaptername", collectBook.getReadChapterName());
                                        data = HttpHelper.getJsonWithParams(ServerUrls.getBookStatusUrl(), params);
                                        if (data != null) {
                                            status = data.optInt("status");
                                            // A book counts as uploaded only when status is
                                            // non-zero and data.result is 1; any other reply, or
                                            // an exception, leaves successCount unchanged.
                                            if (status != 0) {
                                                JSONObject result = data.optJSONObject("data");
                                                int r = result.optInt("result");
                                                if (r == 1) {
                                                    successCount++;
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    view.updateProgress(curIndex + " / " + totalSize);
                                }

                                final String message;
                                // The success message needs every book counted; e.g. 5 books with
                                // one fileType 1 row and four successes give 4 against 5, which
                                // picks the finish-with-errors message.
                                if (totalSize == successCount) {
                                    message = ResourceUtils.getString(view.getContext(), R.string.upload_progress_success);
                                } else {
                                    message = ResourceUtils.getString(view.getContext(), R.string.upload_progress_finish_error_count);
                                }
                                // doInBackground runs off the UI thread, so the dialog is posted
                                // through runOnUiThread, which needs the view's context to be an
                                // AppCompatActivity; a failed cast is caught and printed.
                                try {
                                    ((AppCompatActivity) view.getContext()).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                TipsDialog tipsDialog = new TipsDialog(view.getContext());
                                                tipsDialog.setMessage(message);
                                                tipsDialog.setOkListener(null);
                                                tipsDialog.setCanceledOnTouchOutside(false);
                                                tipsDialog.show();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            view.showMessage(ResourceUtils.getString(view.getContext(), R.string.app_please_login_txt));
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs on the UI thread after every outcome, including the paths that only showed
                // a message.
                view.dismissProgress();
            }
        };
        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void downloadAllChapters() {
        // No download task is created until the user confirms and onOk runs.
        TipsDialog dialog = new TipsDialog(view.getContext());
        dialog.setMessage(ResourceUtils.getString(view.getContext(), R.string.download_progress_tips_txt));
        dialog.setCancelListener(null);
        dialog.setOkListener(new TipsDialog.OkListener() {
            @Override
            public void onOk() {
                downloadTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        view.showProgress(ResourceUtils.getString(view.getContext(), R.string.progress_dialog_holdon));
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {
                        String url = ServerUrls.getBookshelfPageUrl();
                        Map<String, String> params = new HashMap<>();
                        // cache=no is sent on every download, unlike mergeServerBooks, which adds
                        // it only when the cache is disabled.
                        params.put("cache", "no");
                        JSONObject json = HttpHelper.getJsonWithParams(url, params);
                        if (json != null) {
                            int status = json.optInt("status");
                            if (status == 1) {
                                JSONArray array = json.optJSONArray("data");
                                if (array != null) {
                                    int len = array.length();
                                    for (int i = 0; i < len; i++) {
                                        try {
                                            JSONObject o = array.optJSONObject(i);
                                            if (o != null) {
                                                try {
                                                    String bid = o.optString("Id");
                                                    String chapterId = o.optString("ChapterId");
                                                    String chapterName = o.optString("ChapterName");
                                                    // Entries whose ChapterId is "0" are not saved;
                                                    // every other entry goes to
                                                    // GenderManager.saveReadRecord with 1 as the last
                                                    // argument.
                                                    if (!"0".equals(chapterId)) {
                                                        GenderManager.getInstance().saveReadRecord(bid, chapterId, chapterName, 1);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // Progress moves on for every entry, including skipped or
                                        // failed ones, e.g. "3 / 10" after the third of ten.
                                        view.updateProgress((i + 1) + " / " + len);
                                    }
                                }
                                // Shown after status 1 even when the data array is absent. A
                                // status other than 1 shows the server's info text only if that
                                // text is non-empty, and a null response shows nothing.
                                view.showMessage(ResourceUtils.getString(view.getContext(), R.string.download_progress_success_txt));
                            } else {
                                String message = json.optString("info");
                                if (!TextUtils.isEmpty(message)) {
                                    view.showMessage(message);
                                }
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        view.dismissProgress();
                        // The refresh_shelf_book event is posted after every run, whatever the
                        // server answered.
                        ValueHolder<String> holder = new ValueHolder<>();
                        holder.setName("refresh_shelf_book");
                        EventBus.getDefault().post(holder);
                    }
                };
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
