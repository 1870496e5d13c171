/*
 * Shows one book list: a header with cover, title, book count, date and intro, a banner ad slot, a
 * short comment preview, and the books fetched from the server for the list id in the BookElement
 * intent extra. onCreate reads the extra, builds the views, then the adapter. loadBookList runs an
 * AsyncTask whose background half writes the cover, title, description and count fields, and whose
 * UI half copies them into the header and fills the adapter. Binding the header starts the ad and
 * comment loads, and CommentLoader answers through showComments. Header buttons post recommend and
 * collect requests keyed by listId, and a successful collect also saves the list to the local
 * table. The reload button of the loading view repeats all three loads.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdBannerController;
import com.nornenix.ebook.app.ad.AdConfigManager;
import com.nornenix.ebook.app.adapter.BookDetailAdapter;
import com.nornenix.ebook.app.adapter.CommentAdapter;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.adapter.recycler.LoadMoreAdapter;
import com.nornenix.ebook.app.app.AppLauncher;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.bean.CommentItem;
import com.nornenix.ebook.app.cache.AppHelper;
import com.nornenix.ebook.app.cache.UserManager;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.net.client.JsonCallback;
import com.nornenix.ebook.app.presenter.CommentLoader;
import com.nornenix.ebook.app.ui.BaseRVActivity;
import com.nornenix.ebook.app.utils.AppKeys;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ToastUtils2;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.utils.date.DateUtils;
import com.nornenix.ebook.app.view.CommentView;
import com.nornenix.ebook.app.widget.BookImageView;
import com.nornenix.ebook.app.widget.ExpandableTextView;
import com.nornenix.ebook.app.widget.FullyLinearLayoutManager;
import com.nornenix.ebook.app.widget.LoadingView;
import com.nornenix.ebook.app.widget.decoration.DividerItemDecoration;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * 书单详情页
 */

public class BookListDetailActivity extends BaseRVActivity<Book> implements CommentView {


    /**
     * Outer list that holds the header and the books; the comment list is a separate RecyclerView
     * inside the header.
     */
    private EasyRecyclerView easyRecyclerView;
    private LoadingView loadingView;

    private BookDetailAdapter bookListAdapter;

    /**
     * Intent extra whose list id and title feed every request and the comment page; when it is
     * null, most actions either do nothing or end in a caught exception.
     */
    private BookElement bookElement;
    /**
     * Set from bookElement in loadBookList, synchronously and before the fetch starts, so later
     * comment and button actions see the current id.
     */
    private String listId;
    /**
     * Kept so a new load can cancel the previous one; a cancelled AsyncTask does not run
     * onPostExecute, so only the latest fetch updates the screen.
     */
    private AsyncTask<Void, Void, List<Book>> loadTask;

    /**
     * Placeholder row for a native ad, recognised by its id; it stays null when the book-list ad
     * is off, and then no row is inserted.
     */
    private Book extraBook;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booklist_detail);
        // Must be read before initBookListAdapter, because loadBookList and the header actions all depend
        // on it.
        bookElement = (BookElement) getIntent().getSerializableExtra("bookElement");
        initViews();
        initBookListAdapter();
    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.activity_element_detail_actionbar, R.string.element_detail_txt);
        easyRecyclerView = (EasyRecyclerView) findViewById(R.id.easy_recyclerview);

        loadingView = (LoadingView) findViewById(R.id.view_loadingview);
        // Starts in the loading state; showResult later switches it to success or failed.
        loadingView.setType(LoadingView.LoadingState.loading);
        // A retry after a failure reruns the book, ad and comment loads; loadBookList goes first,
        // so listId is set when loadComments builds its id.
        loadingView.setOnReloadListener(new LoadingView.OnReloadListener() {
            @Override
            public void onReload() {
                loadingView.setType(LoadingView.LoadingState.loading);
                loadBookList();
                loadAd();
                loadComments();
            }
        });
        // Only the marker book is created here; showResult decides where in the list it goes.
        if (AdConfigManager.getInstance().isShudanListShown()) {
            extraBook = new Book();
            extraBook.setId(AppKeys.headerListNativeKey);
        }
    }

    private void initBookListAdapter() {
        bookListAdapter = new BookDetailAdapter(this, AdConfigManager.getInstance().getShudanListConfig());
        initAdapter(easyRecyclerView, bookListAdapter, false, false);
        // The header is inflated once and returned by onCreateView every time, so the views stored
        // by bindHeader stay the ones on screen.
        final View headerView = View.inflate(this, R.layout.include_booklist_detail_header, null);
        // Must run before any result arrives, because showResult and showComments write into the
        // views that bindHeader stores.
        bindHeader(headerView);
        adLayout = headerView.findViewById(R.id.adview_layout);
        bookListAdapter.addHeader(new BaseListAdapter.HeaderFooterHolder() {
            @Override
            public View onCreateView(ViewGroup parent) {
                return headerView;
            }

            @Override
            public void onBindView(View headerView) {
                // The comment list is set up here, so it is ready before loadComments can deliver
                // results through showComments.
                boolean firstBind = commentRecyclerView == null;
                commentRecyclerView = (RecyclerView) headerView.findViewById(R.id.element_detail_comment_recyclerview);
                commentRecyclerView.setLayoutManager(new FullyLinearLayoutManager(BookListDetailActivity.this));
                if (firstBind) {
                    commentRecyclerView.addItemDecoration(new DividerItemDecoration(BookListDetailActivity.this, 1));
                }
                commentRecyclerView.setHasFixedSize(true);

                // Ad and comments start when the header is bound; the book list is started
                // separately below.
                loadAd();
                loadComments();
            }
        });

        loadBookList();
        bookListAdapter.setOnItemClickListener(this);
    }

    /**
     * 加载书单评论
     */
    private void loadComments() {
        try {
            // A new CommentLoader replaces the old one on every call, including each reload.
            presenter = new CommentLoader(this);

            // The comment thread id is the list id with a "**" prefix; openCommentPage builds the
            // same string, so both point to the same thread.
            presenter.loadComments("**" + listId, bookElement.getTitle());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attached to the comment time view; whichever view is clicked, control falls through to
     * opening the full comment page.
     */
    private LoadMoreAdapter.ViewClickListener commentClickListener = new LoadMoreAdapter.ViewClickListener() {
        @Override
        public void onViewClick(View view, View view1, Integer integer) {
            switch (view1.getId()) {
                case R.id.item_comment_time_txt:
                default:
                    break;
            }
            openCommentPage();
        }
    };

    /**
     * 绑定头部视图
     *
     * @param headerView
     */
    private void bindHeader(View headerView) {
        bookImage = (BookImageView) headerView.findViewById(R.id.act_element_detail_book_image);
        bookNameText = (TextView) headerView.findViewById(R.id.act_element_detail_book_name_txt);
        authorText = (TextView) headerView.findViewById(R.id.act_element_detail_book_author_txt);
        dateText = (TextView) headerView.findViewById(R.id.act_element_detail_book_date_txt);
        introText = (ExpandableTextView) headerView.findViewById(R.id.book_detail_intro_text);
        // Both this link and the "more" row below reach openCommentPage through clickListener.
        headerView.findViewById(R.id.act_element_detail_book_hot_comment_more).setOnClickListener(clickListener);

        // Made visible only by showComments, and only once at least one comment has arrived.
        commentMoreLayout = (LinearLayout) headerView.findViewById(R.id.comment_more_layout);
        commentMoreLayout.setOnClickListener(clickListener);
        TextView moreText = (TextView) commentMoreLayout.findViewById(R.id.item_more_bt);
        moreText.setText(getResources().getString(R.string.comment_more_txt));
        moreText.setTextColor(getResources().getColor(R.color.color_3498DB));

        headerView.findViewById(R.id.act_booklist_recommend_bt).setOnClickListener(clickListener);
        headerView.findViewById(R.id.act_booklist_collect_bt).setOnClickListener(clickListener);
        headerView.findViewById(R.id.act_booklist_error_bt).setOnClickListener(clickListener);
        headerView.findViewById(R.id.act_booklist_comment_bt).setOnClickListener(clickListener);

    }

    private LinearLayout commentMoreLayout;

    private BookImageView bookImage;
    private TextView bookNameText;
    private TextView authorText;
    private TextView dateText;
    private ExpandableTextView introText;
    private View adLayout;

    /**
     * Written by the background fetch, then read by showResult on the UI thread and later by
     * collectBookList, so they always hold the most recently fetched list.
     */
    private String cover;
    private String title;
    private boolean forMan;
    private String description;
    private String addTime;
    /**
     * Number of entries in BookList; it is updated only when the array is non-empty, so an empty
     * list keeps the previous value (0 at first).
     */
    private int bookCount;
    private JSONArray bookList;

    /**
     * Each action sits in its own try, so an exception in one button leaves the others working.
     */
    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {
            switch (v.getId()) {
                case R.id.comment_more_layout:
                case R.id.act_element_detail_book_hot_comment_more:
                    try {
                        openCommentPage();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.act_booklist_recommend_bt:
                    try {
                        // Recommend and collect need the id set by loadBookList; an empty id skips
                        // the request.
                        if (!TextUtils.isEmpty(listId)) {
                            recommendBookList(listId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.act_booklist_collect_bt:
                    try {
                        if (!TextUtils.isEmpty(listId)) {
                            // Only ever called with true here, so this button always adds the list
                            // to the collection.
                            collectBookList(true, listId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.act_booklist_error_bt:
                    try {
                        // The feedback message embeds the list title from the intent extra.
                        String message = ResourceUtils.getString(BookListDetailActivity.this, R.string.problem_feedback_booklist_txt, bookElement.getTitle());
                        AppHelper.openBookDetail(BookListDetailActivity.this, message, "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.act_booklist_comment_bt:
                    try {
                        openCommentPage();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }

        }
    };

    private CommentAdapter commentAdapter;
    private RecyclerView commentRecyclerView;
    private CommentLoader presenter;

    private void loadBookList() {
        // Does nothing when bookElement is null; the loading view then stays in its loading state.
        if (bookElement != null) {
            listId = String.valueOf(bookElement.getListId());
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            loadTask = new AsyncTask<Void, Void, List<Book>>() {
                @Override
                protected List<Book> doInBackground(Void... params) {
                    return fetchBookList(params);
                }

                @Override
                protected void onPostExecute(List<Book> list) {
                    showResult(list);
                }

                protected List<Book> fetchBookList(Void... params) {
                    try {
                        // A missing response or a missing "data" object returns null, which
                        // showResult treats as failure; an absent or empty BookList returns an
                        // empty list instead.
                        JSONObject jsonObject = HttpHelper.getJsonWithOptions(ServerUrls.getBookDetailUrl(listId), true, false, true);
                        if (null != jsonObject) {
                            JSONObject jsonObjectData = jsonObject.optJSONObject("data");
                            if (null != jsonObjectData) {
                                List<Book> books = new ArrayList<Book>();
                                try {
                                    jsonObjectData.optString("UserName");
                                    cover = jsonObjectData.optString("Cover");
                                    title = jsonObjectData.optString("Title");
                                    forMan = jsonObjectData.optBoolean("ForMan");
                                    description = jsonObjectData.optString("Description");
                                    addTime = jsonObjectData.optString("AddTime");
                                    jsonObjectData.optString("UpdateTime");
                                    bookList = jsonObjectData.optJSONArray("BookList");
                                    if (null != bookList && bookList.length() > 0) {
                                        bookCount = bookList.length();
                                        books = new ArrayList<Book>();

                                        // Example: three entries give bookCount 3 and three parsed
                                        // Book objects, in server order.
                                        for (int i = 0; i < bookCount; i++) {
                                            JSONObject jsonBook = bookList.optJSONObject(i);
                                            Book shudanBook = parseBook(jsonBook);
                                            books.add(shudanBook);
                                        }
                                    }
                                    return books;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                // Runs on the UI thread from onPostExecute, so it may touch views and read the
                // fields that fetchBookList wrote.
                protected void showResult(List<Book> list) {
                    super.onPostExecute(list);
                    try {
                        if (list != null) {
                            if(loadingView != null){
                                loadingView.setType(LoadingView.LoadingState.success);
                            }
                            BookImageLoader.displayCover(cover, bookImage);
                            bookNameText.setText(title);
                            // The count text uses the raw array length, taken before the ad
                            // placeholder is inserted.
                            authorText.setText(getString(R.string.element_book_count_txt, String.valueOf(bookList != null ? bookList.length() : 0)));
                            dateText.setText(addTime);
                            introText.setText(description);
                            // Example: with 1 or 2 books the placeholder is appended at the end;
                            // with 5 books it goes in at index 2 and shows as the third row.
                            if (list != null && list.size() > 0) {
                                if (extraBook != null) {
                                    if (list.size() < 3) {
                                        list.add(extraBook);
                                    } else {
                                        list.add(2, extraBook);
                                    }
                                }
                                // Clearing before addAll makes a reload replace the rows rather
                                // than append to them.
                                bookListAdapter.clear();
                                bookListAdapter.addAll(list);
                                bookListAdapter.notifyDataSetChanged();
                            }
                        }else{
                            if(loadingView != null){
                                loadingView.setType(LoadingView.LoadingState.failed);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // Runs on the shared thread pool, so it does not wait behind serial AsyncTasks.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Builds a Book from one BookList entry; optString turns missing keys into empty strings
     * rather than exceptions, and a non-object entry gives null here, so the first call throws and
     * an empty Book is returned.
     */
    private Book parseBook(JSONObject jsonBook) {
        Book book = new Book();
        try {
            book.setName(jsonBook.optString("BookName"));
            book.setId(jsonBook.optString("BookId"));
            book.setImg(jsonBook.optString("BookImage"));
            book.setAuthor(jsonBook.optString("Author"));
            book.setCName(jsonBook.optString("CategoryName"));
            book.setDesc(jsonBook.optString("Description"));
            // An empty or non-numeric Score throws here and is caught; the fields already set are
            // kept, and the score stays at its default.
            book.setScore(Float.parseFloat(jsonBook.optString("Score")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return book;
    }

    @Override
    protected void onEventCallback(ValueHolder event) {

    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
    }


    /**
     * Posts an add or remove for one list id; on success it shows the server's info text and keeps
     * the local collection table in step.
     */
    private void collectBookList(final boolean isCollect, final String listId) {
        Map<String, String> params = new HashMap<>();
        params.put("action", isCollect ? "addcollect" : "removecollect");
        params.put("listid", listId);
        HttpHelper.createFormRequest(this, HttpHelper.RequestMethod.post).setShowDialog(true)
                .setUrl(ServerUrls.getUserAccountListUrl()).setParams(params).execute(new JsonCallback() {
            @Override
            public void onSuccess(final JSONObject jsonObject) {
                try {
                    String info = jsonObject.optString("info");
                    ToastUtils2.show(BookListDetailActivity.this, info);
                    // Deleting first means an existing row for this list is replaced rather than
                    // duplicated; when isCollect is false, this delete is all that happens.
                    DataSupport.deleteAll(BookElement.class, "ListId = ? and type = ?", listId, "my_collect");
                    if (isCollect) {
                        BookElement element = new BookElement();
                        element.setListId(listId);
                        element.setUserName(UserManager.getInstance().getUserName());
                        // These values come from the last fetch, so collecting before the fetch
                        // finishes stores empty or default header values.
                        element.setCover(cover);
                        element.setForMan(forMan);
                        element.setTitle(title);
                        element.setDescription(description);
                        element.setBookCount(bookCount);
                        element.setAddTime(DateUtils.getCurrentTime());
                        element.setUpdateTime(DateUtils.getCurrentTime());
                        element.setType("my_collect");
                        element.save();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(final String msg) {
                ToastUtils2.show(BookListDetailActivity.this, ResourceUtils.getString(BookListDetailActivity.this, R.string.element_detail_failed_txt));
            }
        });
    }

    /**
     * Posts a recommend action; only the server's info text is shown, and nothing is stored
     * locally.
     */
    private void recommendBookList(final String listId) {
        Map<String, String> params = new HashMap<>();
        params.put("action", "addcommend");
        params.put("listid", listId);
        HttpHelper.createFormRequest(this, HttpHelper.RequestMethod.post).setShowDialog(true)
                .setUrl(ServerUrls.getUserListUrl()).setParams(params).execute(new JsonCallback() {
            @Override
            public void onSuccess(final JSONObject jsonObject) {
                String info = jsonObject.optString("info");
                ToastUtils2.show(BookListDetailActivity.this, info);
            }

            @Override
            public void onFailure(final String msg) {
                ToastUtils2.show(BookListDetailActivity.this, ResourceUtils.getString(BookListDetailActivity.this, R.string.element_detail_failed_txt));
            }
        });
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void showLoadFailed() {

    }

    @Override
    public void onBookLoaded(Book book) {

    }

    /**
     * CommentLoader may call from a background thread, so the UI work is moved to the main thread.
     */
    @Override
    public void showComments(final List<CommentItem> comments) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Empty results leave the comment list and the more row as they were; once
                    // shown, they are never hidden again.
                    if (comments.size() > 0) {
                        commentRecyclerView.setVisibility(View.VISIBLE);
                        commentMoreLayout.setVisibility(View.VISIBLE);
                    }
                    // The adapter is built on the first result and reused afterwards, so the click
                    // listener is registered only once.
                    if (commentAdapter == null) {
                        commentAdapter = new CommentAdapter(BookListDetailActivity.this, 3);
                        commentAdapter.addAll(comments);
                        commentRecyclerView.setAdapter(commentAdapter);
                        commentAdapter.setOnInViewClickListener(R.id.item_comment_time_txt, commentClickListener);
                    } else {
                        commentAdapter.clear();
                        commentAdapter.addAll(comments);
                        commentAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Uses the same "**" id as loadComments, plus the title from the intent extra.
     */
    private void openCommentPage() {
        try {
            Intent intent = new Intent(BookListDetailActivity.this, CommentWebActivity.class);
            intent.putExtra("id", "**" + listId);
            intent.putExtra("title", bookElement.getTitle());
            AppLauncher.getInstance().startActivity(BookListDetailActivity.this, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(int position) {
        try {
            Book book = bookListAdapter.getItem(position);
            // Ad placeholder rows carry a marker id instead of a real book, so clicks on them are
            // ignored.
            if(AppKeys.headerListNativeKey.equals(book.getId()) || AppKeys.headerCoverNativeKey.equals(book.getId())){
                return;
            }
            Intent intent = new Intent(BookListDetailActivity.this, BookDetailActivity.class);
            intent.putExtra("book", book);
            AppLauncher.getInstance().startActivity(BookListDetailActivity.this, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created lazily on the first loadAd and reused on each reload.
     */
    private AdBannerController adController;

    /**
     * Nothing happens unless banners are enabled and a config exists; the slot is made visible
     * only if init reports success.
     */
    private void loadAd() {
        try {
            if (AdConfigManager.getInstance().isShudanBannerShown()) {
                JSONObject shudan = AdConfigManager.getInstance().getShudanBannerConfig();
                if (shudan != null) {
                    if (adController == null) {
                        adController = new AdBannerController();
                    }
                    if (adController.init(adLayout, this, shudan, adListener)) {
                        // Full width, with the height in pixels taken from the ad config.
                        adLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AdConfigManager.getInstance().getBannerHeightPx()));
                        adLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private AdConfigManager.InsertAdCloseListener adListener = new AdConfigManager.InsertAdCloseListener() {

        @Override
        public void onInsertAdClosed(int modelId) {
            switch (modelId) {
                // 书单横幅广告
                case 41:
                    adLayout.setVisibility(View.GONE);
                    // The flag is set on the shared config singleton, so it outlives this screen.
                    AdConfigManager.getInstance().shudanBannerDisabled = true;
                    if(null != adController){
                        adController.destroy();
                        adController = null;
                    }
                    break;
                default:
                    break;
            }
        }
    };



    @Override
    protected void onResume() {
        super.onResume();
        // The adapter holds the ads shown in its rows, so their resume, pause and destroy follow
        // the activity's lifecycle.
        if (bookListAdapter != null)
            bookListAdapter.resumeAd();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bookListAdapter != null)
            bookListAdapter.pauseAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bookListAdapter != null)
            bookListAdapter.destroyAd();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (adController != null) {
            adController.destroy();
            adController = null;
        }
    }
}
