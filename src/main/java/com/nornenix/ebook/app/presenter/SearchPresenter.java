/*
 * Drives the search screen: hot words, platforms and searches are fetched off the main thread by
 * AsyncTasks on the shared thread pool, and their results go to the SearchView callbacks on the
 * main thread, while search history calls go straight to ReadingRecordStore. searchBooks cancels
 * the previous search task before starting the next one. Results come from the app's own search
 * answer or, when a SearchPlatform with an apihost is given, from that host, whose field names the
 * platform supplies to toBooks.
 */
package com.nornenix.ebook.app.presenter;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.SearchPlatform;
import com.nornenix.ebook.app.cache.AppHelper2;
import com.nornenix.ebook.app.model.ReadingRecordStore;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.view.SearchView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索页面操作类: 热词、搜索历史、搜索平台与分页搜索
 */
public class SearchPresenter {
    private SearchView view;
    private ReadingRecordStore model = new ReadingRecordStore();
    /**
     * Only the latest search is held, so the next call can cancel it; a cancelled AsyncTask calls
     * onCancelled instead of onPostExecute, so its late result never reaches the view.
     */
    private AsyncTask<Void, Void, List<Book>> searchTask;

    public SearchPresenter(SearchView view) {
        this.view = view;
    }

    /**
     * Shows the stored hot words; the hot book list is refreshed once per process in the
     * background, and its REFRESH_SEARCH_HOT_KEY event makes the screen load them again.
     */
    public void loadHotKeywords() {
        new AsyncTask<Void, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(Void... params) {
                return model.loadSearchStrs();
            }

            @Override
            protected void onPostExecute(List<String> keywords) {
                view.onHotKeywordsLoaded(keywords);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Called right after the hot-word task is queued, without waiting for it.
        AppHelper2.getInstance().refreshTopBooks();
    }

    /**
     * Runs on the caller's thread.
     */
    public void loadSearchHistory() {
        view.onHistoryLoaded(model.getSearchHistory());
    }

    public void saveSearchHistory(String key) {
        model.addSearchHistory(key);
    }

    public void clearSearchHistory() {
        model.clearSearchHistory();
    }

    public void loadSearchPlatforms() {
        new AsyncTask<Void, Void, List<SearchPlatform>>() {
            @Override
            protected List<SearchPlatform> doInBackground(Void... params) {
                JSONObject o = HttpHelper.getJsonCachedOrNetwork(ServerUrls.getSearchEngineUrl(), true, true);
                // A null answer reaches onPlatformsLoaded as null.
                return o == null ? null : GsonDataHelper.formListToSearchPlatform(o);
            }

            @Override
            protected void onPostExecute(List<SearchPlatform> platforms) {
                view.onPlatformsLoaded(platforms);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * page counts from 0 (the screen's first page), the server's page from 1. Without a platform
     * the app's own search answers; a platform sends the same query to its apihost and names the
     * fields of its answer.
     */
    public void searchBooks(final String key, int page, final SearchPlatform platform) {
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        // Example: the screen's page 0 asks the server for page 1, its page 2 for page 3.
        final int serverPage = page + 1;
        searchTask = new AsyncTask<Void, Void, List<Book>>() {
            // Written in doInBackground and read in onPostExecute; AsyncTask runs these one after
            // the other, so the main thread sees the value.
            private boolean hasNext;

            @Override
            protected List<Book> doInBackground(Void... params) {
                try {
                    String url = ServerUrls.getSearchUrl(URLEncoder.encode(key, "UTF-8"), serverPage);
                    if (platform != null && !TextUtils.isEmpty(platform.getApihost())) {
                        // Everything up to the '?' is replaced by apihost, so the key and page
                        // parameters stay the same; a url without '?' makes substring throw, and
                        // the catch turns that into a failed search.
                        url = platform.getApihost() + url.substring(url.indexOf('?'));
                    }
                    JSONObject o = HttpHelper.getJson(url);
                    // A null answer, a status other than 1 or any exception ends in null, which
                    // onPostExecute turns into onSearchFailed.
                    if (o != null && o.optInt("status") == 1) {
                        JSONObject data = o.optJSONObject("data");
                        hasNext = data.optBoolean("HasNext");
                        if (platform == null) {
                            return GsonDataHelper.formClassListToBook(data.optJSONArray("BookList"));
                        }
                        // getBl names the array of books in the platform's answer; if it is
                        // missing, toBooks throws on array.length() and the search counts as
                        // failed.
                        return toBooks(data.optJSONArray(platform.getBl()), platform);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<Book> books) {
                if (books != null) {
                    view.onBookListLoaded(key, books, hasNext);
                } else {
                    view.onSearchFailed();
                }
            }
        };
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads each entry with the platform's own field names; name, author and description pass
     * through clean, while the id and the value set as CName are copied unchanged.
     */
    private static List<Book> toBooks(JSONArray array, SearchPlatform platform) {
        List<Book> books = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            Book book = new Book();
            book.setId(o.optString(platform.getBi()));
            book.setName(clean(o.optString(platform.getBn()), platform));
            book.setAuthor(clean(o.optString(platform.getBa()), platform));
            book.setDesc(clean(o.optString(platform.getBd()), platform));
            book.setCName(o.optString(platform.getBt()));
            String img = o.optString(platform.getBc());
            // A bare cover name gets the platform's cover host in front.
            if (!TextUtils.isEmpty(img) && !img.startsWith("http") && !TextUtils.isEmpty(platform.getCoverhost())) {
                img = platform.getCoverhost() + img;
            }
            book.setImg(img);
            books.add(book);
        }
        return books;
    }

    private static String clean(String text, SearchPlatform platform) {
        // replaceReg is a regular expression and every match is removed; for example with
        // "<[^>]+>", "<b>Tom</b>" becomes "Tom". An empty pattern leaves the text as it is.
        return TextUtils.isEmpty(platform.getReplaceReg()) ? text : text.replaceAll(platform.getReplaceReg(), "");
    }
}
