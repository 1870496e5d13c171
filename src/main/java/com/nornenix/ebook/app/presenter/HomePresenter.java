/*
 * Builds the home screen data from three independent background loads: the landing-page groups,
 * the banner ads and the ranking lists. Each load has its own AsyncTask field and cancels only its
 * own previous run. The JSON is flattened into one List<Book> in which categoryType marks each
 * row's role: 1 is a section header, 2 is a book inside a group, 3 is a ranked book whose score is
 * its 1-based position, and 4 is a closing row after a rank section. loadHome and loadRanks both
 * report through onBooksLoaded, so the view receives both list shapes through the same callback.
 * loadAds reports only success.
 */
package com.nornenix.ebook.app.presenter;

import android.graphics.Color;
import android.os.AsyncTask;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdItem;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.view.BookAdView;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主页面
 */
public class HomePresenter {
    private BookAdView view;
    /**
     * Each task slot belongs to one kind of load, so restarting one load leaves the other two
     * running.
     */
    private AsyncTask<Void, Void, List<AdItem>> adTask;
    private AsyncTask<Void, Void, List<Book>> homeTask;
    private AsyncTask<Void, Void, List<Book>> rankTask;

    public HomePresenter(BookAdView view) {
        this.view = view;
    }

    public void loadHome() {
        if (homeTask != null)
            homeTask.cancel(true);

        homeTask = new AsyncTask<Void, Void, List<Book>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // This runs on the UI thread before the request starts. loadRanks shows no loading
                // state.
                view.showLoading();
            }

            @Override
            protected List<Book> doInBackground(Void... params) {
                String indexPageUrl = ServerUrls.getLandingPageUrl();
                JSONObject o = HttpHelper.getJsonCachedOrNetwork(indexPageUrl, true, true);
                if (o != null) {
                    try {
                        List<Book> mBooks = new ArrayList<>();
                        JSONArray array = o.optJSONArray("data");
                        // A null "data" array or a malformed entry makes parseBookGroups throw,
                        // so the result is null and the view gets a failure.
                        List<Book> homeBlocks = parseBookGroups(array);
                        mBooks.addAll(homeBlocks);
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
                // An empty list is still delivered as success; only a null result leads to
                // onLoadFailed.
                if (books != null) {
                    view.onBooksLoaded(books);
                } else {
                    view.onLoadFailed();
                }
            }
        };

        homeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public void loadAds() {
        if (adTask != null) {
            adTask.cancel(true);
        }

        adTask = new AsyncTask<Void, Void, List<AdItem>>() {

            @Override
            protected List<AdItem> doInBackground(Void... params) {
                try {
                    String indexPageUrl = ServerUrls.getBannerPageUrl();
                    JSONObject o = HttpHelper.getJsonCachedOrNetwork(indexPageUrl, true, true);
                    if (o != null) {
                        JSONArray array = o.optJSONArray("data");
                        // A missing "data" array gives a null result, and the view is not told
                        // about the failure.
                        if (array != null) {
                            List<AdItem> mBooks = new ArrayList<>();
                            for (int i = 0, len = array.length(); i < len; i++) {
                                // A null entry here throws, the outer catch discards the whole ad
                                // list, and nothing is shown.
                                JSONObject jo = array.optJSONObject(i);
                                // optString returns "" for a missing key, so AdItem gets empty
                                // strings rather than nulls.
                                String type_str = jo.optString("type");
                                String parameters = jo.optString("param");
                                String imgurl = jo.optString("imgurl");
                                AdItem book = new AdItem(type_str, parameters, imgurl);
                                mBooks.add(book);
                            }
                            return mBooks;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<AdItem> books) {
                super.onPostExecute(books);
                // No failure callback exists for ads, so a failed load leaves whatever the view
                // already shows.
                if (books != null) {
                    view.showAds(books);
                }
            }
        };

        adTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadRanks() {
        if (rankTask != null)
            rankTask.cancel(true);

        rankTask = new AsyncTask<Void, Void, List<Book>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected List<Book> doInBackground(Void... params) {
                try {
                    String indexPageUrl = ServerUrls.getRankingUrl();
                    JSONObject o = HttpHelper.getJsonCachedOrNetwork(indexPageUrl, true, true);
                    if (o != null) {
                        List<Book> mBooks = new ArrayList<>();
                        try {
                            // If "data" is missing, jd is null; every section in parseRanks then
                            // throws and is caught, so the view gets an empty list through
                            // onBooksLoaded instead of onLoadFailed.
                            JSONObject jd = o.optJSONObject("data");
                            List<Book> homeBlocks = parseRanks(jd);
                            mBooks.addAll(homeBlocks);
                            return mBooks;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<Book> books) {
                super.onPostExecute(books);
                if (books != null) {
                    view.onBooksLoaded(books);
                } else {
                    view.onLoadFailed();
                }
            }
        };

        rankTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Flattens grouped JSON into one list: per entry, a type 1 header followed by type 2 books,
     * then category rows, then a single book-list row. One bad entry fails the whole parse.
     */
    private List<Book> parseBookGroups(JSONArray array) {
        // Worked example: the entry {"Category":"A","Books":[b1,b2]} yields a header row ("A",
        // type 1), then b1 and b2, both type 2 with category title "A".
        List<Book> books = new ArrayList<>();
        try {
            int len = array.length();
            for (int i = 0; i < len; i++) {
                // A null entry makes the next line throw, which aborts the whole parse.
                JSONObject jo = array.optJSONObject(i);
                JSONArray childs = jo.optJSONArray("Books");
                if (childs != null) {
                    String moduleTitle = jo.optString("Category");
                    Book group = createCategoryHeader(moduleTitle);
                    books.add(group);

                    for (int j = 0; j < childs.length(); j++) {
                        JSONObject childJsonObject = childs.optJSONObject(j);
                        // Null children are skipped here, while a null entry in the Categories
                        // loop below throws and fails the whole parse.
                        if (childJsonObject != null) {
                            Book child = parseBook(childJsonObject);
                            child.setCategoryTitle(moduleTitle);
                            child.setCategoryType(2);
                            books.add(child);
                        }
                    }
                }

                // Category rows take their title from the entry's "Category" value and their name
                // and id from each child. categoryType is not set here.
                JSONArray categories = jo.optJSONArray("Categories");
                if (categories != null) {
                    String title = jo.optString("Category");
                    int size = categories.length();
                    for (int j = 0; j < size; j++) {
                        JSONObject childJsonObject = categories.optJSONObject(j);
                        Book group = new Book();
                        group.setCategoryTitle(title);
                        group.setName(childJsonObject.optString("CategoryName"));
                        group.setId(childJsonObject.optString("CategoryId"));
                        books.add(group);
                    }
                }

                // A BookList object adds a single row carrying an image, list id, title and
                // description. categoryType is not set here either.
                JSONObject mJb = jo.optJSONObject("BookList");
                if (mJb != null) {
                    String title = jo.optString("Category");
                    Book b = new Book();
                    b.setCategoryTitle(title);
                    b.setImg(mJb.optString("ImgUrl"));
                    b.setId(mJb.optString("ListId"));
                    b.setName(mJb.optString("Title"));
                    b.setDesc(mJb.optString("Description"));
                    books.add(b);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrowing makes loadHome return null and call onLoadFailed, instead of showing a
            // partly parsed home page.
            throw new RuntimeException(e);
        }

        return books;
    }

    /**
     * Missing fields become "" through optString. A null argument throws a NullPointerException,
     * which stops the calling section.
     */
    private Book parseBook(JSONObject childJsonObject) {
        Book child = new Book();
        child.setName(childJsonObject.optString("Name"));
        child.setId(childJsonObject.optString("Id"));
        child.setImg(childJsonObject.optString("Img"));
        child.setAuthor(childJsonObject.optString("Author"));
        child.setCName(childJsonObject.optString("CName"));
        child.setDesc(childJsonObject.optString("Desc"));
        child.setColor(Color.TRANSPARENT);
        return child;
    }

    /**
     * Six sections are read in a fixed order: hot, over, commend, collect, new and vote. Each sits
     * in its own try block, so a bad section does not stop the later ones. Rows that a failing
     * section has already added stay in the list, without that section's closing row.
     */
    private List<Book> parseRanks(JSONObject jd) {
        List<Book> mBooks = new ArrayList<>();
        try {
            JSONArray jsonArray = jd.optJSONArray("hot");
            if (jsonArray != null) {
                // The header title comes from a string resource through the view's Context, not
                // from the JSON.
                String moduleTitle = ResourceUtils.getString(view.getContext(), R.string.book_hot_rank_txt);
                Book group = createCategoryHeader(moduleTitle);
                mBooks.add(group);

                int size = jsonArray.length();
                // index starts at 1, so the score is the rank position. For example, the third
                // entry in the array gets score 3.
                for (int i = 0, index = 1; i < size; i++, index++) {
                    // A null array entry makes parseBook throw, which ends this section after the
                    // rows added so far.
                    JSONObject jo = jsonArray.optJSONObject(i);
                    Book book = parseBook(jo);
                    book.setCategoryTitle(moduleTitle);
                    book.setCategoryType(3);
                    book.setScore(index);
                    mBooks.add(book);
                }

                // The closing row is a fresh header with the same title, changed to type 4.
                group = createCategoryHeader(moduleTitle);
                group.setCategoryType(4);
                mBooks.add(group);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // This section follows the same layout as the hot section, titled from
            // book_over_rank_txt.
            JSONArray jsonArray = jd.optJSONArray("over");
            if (jsonArray != null) {
                String moduleTitle = ResourceUtils.getString(view.getContext(), R.string.book_over_rank_txt);
                Book group = createCategoryHeader(moduleTitle);
                mBooks.add(group);

                int size = jsonArray.length();
                for (int i = 0, index = 1; i < size; i++, index++) {
                    JSONObject jo = jsonArray.optJSONObject(i);
                    Book book = parseBook(jo);
                    book.setCategoryTitle(moduleTitle);
                    book.setCategoryType(3);
                    book.setScore(index);
                    mBooks.add(book);
                }

                group = createCategoryHeader(moduleTitle);
                group.setCategoryType(4);
                mBooks.add(group);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Same layout as the hot section, titled from book_recommend_rank_txt.
            JSONArray jsonArray = jd.optJSONArray("commend");
            if (jsonArray != null) {
                String moduleTitle = ResourceUtils.getString(view.getContext(), R.string.book_recommend_rank_txt);
                Book group = createCategoryHeader(moduleTitle);
                mBooks.add(group);

                int size = jsonArray.length();
                for (int i = 0, index = 1; i < size; i++, index++) {
                    JSONObject jo = jsonArray.optJSONObject(i);
                    Book book = parseBook(jo);
                    book.setCategoryTitle(moduleTitle);
                    book.setCategoryType(3);
                    book.setScore(index);
                    mBooks.add(book);
                }

                group = createCategoryHeader(moduleTitle);
                group.setCategoryType(4);
                mBooks.add(group);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Same layout as the hot section, titled from book_hot_collect_txt.
            JSONArray jsonArray = jd.optJSONArray("collect");
            if (jsonArray != null) {
                String moduleTitle = ResourceUtils.getString(view.getContext(), R.string.book_hot_collect_txt);
                Book group = createCategoryHeader(moduleTitle);
                mBooks.add(group);

                int size = jsonArray.length();
                for (int i = 0, index = 1; i < size; i++, index++) {
                    JSONObject jo = jsonArray.optJSONObject(i);
                    Book book = parseBook(jo);
                    book.setCategoryTitle(moduleTitle);
                    book.setCategoryType(3);
                    book.setScore(index);
                    mBooks.add(book);
                }

                group = createCategoryHeader(moduleTitle);
                group.setCategoryType(4);
                mBooks.add(group);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Same layout as the hot section, titled from book_new_rank_txt.
            JSONArray jsonArray = jd.optJSONArray("new");
            if (jsonArray != null) {
                String moduleTitle = ResourceUtils.getString(view.getContext(), R.string.book_new_rank_txt);
                Book group = createCategoryHeader(moduleTitle);
                mBooks.add(group);

                int size = jsonArray.length();
                for (int i = 0, index = 1; i < size; i++, index++) {
                    JSONObject jo = jsonArray.optJSONObject(i);
                    Book book = parseBook(jo);
                    book.setCategoryTitle(moduleTitle);
                    book.setCategoryType(3);
                    book.setScore(index);
                    mBooks.add(book);
                }

                group = createCategoryHeader(moduleTitle);
                group.setCategoryType(4);
                mBooks.add(group);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Same layout as the hot section, titled from book_vote_rank_txt.
            JSONArray jsonArray = jd.optJSONArray("vote");
            if (jsonArray != null) {
                String moduleTitle = ResourceUtils.getString(view.getContext(), R.string.book_vote_rank_txt);
                Book group = createCategoryHeader(moduleTitle);
                mBooks.add(group);

                int size = jsonArray.length();
                for (int i = 0, index = 1; i < size; i++, index++) {
                    JSONObject jo = jsonArray.optJSONObject(i);
                    Book book = parseBook(jo);
                    book.setCategoryTitle(moduleTitle);
                    book.setCategoryType(3);
                    book.setScore(index);
                    mBooks.add(book);
                }

                group = createCategoryHeader(moduleTitle);
                group.setCategoryType(4);
                mBooks.add(group);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mBooks;
    }


    /**
     * The header row uses the section title as both categoryTitle and name, so the view can show
     * it like a book's name. Its type is 1 unless the caller changes it, as the rank sections do
     * for their closing rows.
     */
    private Book createCategoryHeader(String moduleTitle) {
        Book group = new Book();
        group.setCategoryType(1);
        group.setCategoryTitle(moduleTitle);
        group.setName(moduleTitle);
        group.setColor(Color.TRANSPARENT);
        return group;
    }
}
