/*
 * Loads the category list, then one page of books for a chosen category, each on its own
 * background AsyncTask, and reports results or failures to a ClassifyView. Both loads cancel their
 * previous task of the same kind first, so at most one category request and one book-page request
 * are active at a time.
 */
package com.nornenix.ebook.app.presenter;

import android.os.AsyncTask;

import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.Classify;
import com.nornenix.ebook.app.view.ClassifyView;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;

import java.util.List;

import org.json.JSONObject;

/**
 * 分类页面操作类
 */
public class ClassifyPresenter {
    private ClassifyView view;
    private AsyncTask<Void, Void, List<Classify>> classifyTask;
    private AsyncTask<Void, Void, List<Book>> bookTask;

    public ClassifyPresenter(ClassifyView view) {
        this.view = view;
    }

    public void loadClassify() {
        // Cancelling first stops a stale earlier response from reaching the view after a reload.
        if (classifyTask != null) {
            classifyTask.cancel(true);
        }

        classifyTask = new AsyncTask<Void, Void, List<Classify>>() {
            @Override
            protected List<Classify> doInBackground(Void... params) {
                try {
                    String requestUrl = ServerUrls.getCategoryPageUrl();
                    // This uses getJsonCachedOrNetwork, while loadClassBooks uses getJsonCached.
                    JSONObject o = HttpHelper.getJsonCachedOrNetwork(requestUrl, true, true);
                    if (o != null) {
                        List<Classify> mCls = GsonDataHelper.formListToClassify(o);
                        if (mCls != null)
                            return mCls;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<Classify> books) {
                super.onPostExecute(books);
                // An empty category list counts as a failure here, while loadClassBooks passes an
                // empty book list to the view as success.
                if (books != null && books.size() > 0) {
                    view.showCategories(books);
                } else {
                    view.onLoadFailed();
                }
            }
        };
        classifyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadClassBooks(Classify item, int page) {
        // The male URL is the default: type 19 builds the same URL again, type 20 switches to the
        // female URL, and any other type keeps the default. For example, categoryType 20, id "7"
        // and page 2 give getFemaleTopMoreUrl("7", "2").
        String requestUrl = ServerUrls.getMaleTopMoreUrl(item.getId(), String.valueOf(page));
        int category = item.getCategoryType();
        if (category == 19) {
            requestUrl = ServerUrls.getMaleTopMoreUrl(item.getId(), String.valueOf(page));
        } else if (category == 20) {
            requestUrl = ServerUrls.getFemaleTopMoreUrl(item.getId(), String.valueOf(page));
        }

        if (bookTask != null)
            bookTask.cancel(true);

        final String finalRequestUrl = requestUrl;
        bookTask = new AsyncTask<Void, Void, List<Book>>() {
            // This is set in doInBackground and read in onPostExecute, and AsyncTask makes the
            // background write visible on the UI thread. It stays false when the request fails.
            private boolean hasNext;

            @Override
            protected List<Book> doInBackground(Void... params) {
                List<Book> mBooks = null;
                JSONObject o = HttpHelper.getJsonCached(finalRequestUrl, true);
                if (o != null) {
                    try {
                        // If the "data" object is missing, the next line throws a
                        // NullPointerException, which is caught and ends in onLoadFailed.
                        JSONObject data = o.optJSONObject("data");
                        hasNext = data.optBoolean("HasNext");
                        mBooks = GsonDataHelper.formClassListToBook(data.optJSONArray("BookList"));
                        return mBooks;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<Book> books) {
                super.onPostExecute(books);
                // A non-null but empty list is still shown, together with hasNext.
                if (books != null) {
                    view.showBooks(books, hasNext);
                } else {
                    view.onLoadFailed();
                }
            }
        };
        bookTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
