/*
 * Loads one book's details on a background AsyncTask and hands the result to a CommentView,
 * recording a footprint in ReadingRecordStore only when the load succeeds. It also posts a
 * recommend request through the same store and sends a hit count on ThreadTaskExecutor. Before
 * sending a hit, it checks a locally stored CacheBean timestamp for that book. The detailTask
 * field holds the current load, and each new loadBook cancels the previous one so only the latest
 * request reaches the view.
 */
package com.nornenix.ebook.app.presenter;

import android.os.AsyncTask;

import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.model.ReadingRecordStore;
import com.nornenix.ebook.app.view.CommentView;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.net.client.JsonCallback;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.ui.book.ThreadTaskExecutor;
import com.nornenix.ebook.app.utils.date.DateUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * 图书详情信息加载
 */
public class BookDetailPresenter {
    private CommentView view;
    private ReadingRecordStore model;
    private AsyncTask<Void, Void, Book> detailTask;

    public BookDetailPresenter(CommentView view) {
        this.view = view;
        model = new ReadingRecordStore();
    }

    public void loadBook(String bookId) {
        // Cancelling the older task stops a slower earlier request from overwriting the view,
        // because a cancelled AsyncTask skips onPostExecute.
        if (detailTask != null) {
            detailTask.cancel(true);
        }
        final String finalBookId = bookId;
        detailTask = new AsyncTask<Void, Void, Book>() {@Override
        protected Book doInBackground(Void... params) {
            // Any exception from the request or from parsing is logged and becomes a null result,
            // which the view then sees as a load failure.
            try {
                String requestUrl = ServerUrls.getBookInfoUrl(finalBookId);
                JSONObject o = HttpHelper.getJsonWithOptions(requestUrl, true, false, true);
                if (o != null) {
                    Book book = GsonDataHelper.formBook(o);
                    return book;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }@Override
        protected void onPostExecute(Book aBook) {
            super.onPostExecute(aBook);
            // An exception thrown by the view or by the footprint write is only logged, so a
            // failure after onBookLoaded still leaves the book on screen.
            try {
                if (aBook == null) {
                    view.showLoadFailed();
                } else {
                    view.onBookLoaded(aBook);
                    model.addFootprint(aBook);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        };
        detailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void recommendBook(String finalBookId, JsonCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("action", "addbookcommend");
        params.put("bookId", finalBookId);
        // The view's Context is passed through, and the response reaches the caller's callback
        // through model.postRequest.
        model.postRequest(view.getContext(), params, callback);
    }

    // add hit
    public void addHit(final String bookId) {
        ThreadTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // One CacheBean row per book is kept under this key in its url column, holding the
                // time of the last successful hit.
                String key = "BOOKDETAIL_ADD_HIT_KEY#" + bookId;

                try {
                    // If the lookup fails it is logged and treated as no record, so the hit is
                    // still sent.
                    CacheBean bean = DataSupport.where("url = ?", key).findFirst(CacheBean.class);
                    if (bean != null && DateUtils.isRecent(bean.getTime())) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Map<String, String> params = new HashMap<>();
                params.put("action", "addhit");
                params.put("bookid", bookId);
                // When the response is null or its status is not 1, nothing is stored, so the next
                // call sends the hit again.
                JSONObject object = HttpHelper.getJsonWithParams(ServerUrls.getBookCommentUrl(), params);
                if (object != null) {
                    int result = object.optInt("status");
                    if (result == 1) {//成功
                        try {
                            // Deleting before saving keeps a single row per key instead of adding
                            // a new row on every successful hit.
                            DataSupport.deleteAll(CacheBean.class, "url = ?", key);
                            CacheBean b = new CacheBean();
                            b.setUrl(key);
                            b.setTime(System.currentTimeMillis());
                            b.save();
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                        }
                    }
                }
            }
        });
    }
}
