/*
 * Runs a book search screen. Typed queries, hot-keyword chips and history entries all lead into
 * search(), which resets the result list and starts the list's refresh. onRefresh and onLoadMore
 * then ask SearchPresenter for pages, and the presenter answers through the SearchView callbacks.
 * Each loaded page passes through BookListLoadTask, which resolves shelf ids, inserts ad entries
 * and records history off the UI thread before the adapter is filled. Tapping a result opens it,
 * adds it to the shelf or, in select mode, toggles its selection; books without an id first get
 * one through BookIdLoadTask.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfigManager;
import com.nornenix.ebook.app.adapter.BookAdAdapter;
import com.nornenix.ebook.app.adapter.BookSelectAdapter;
import com.nornenix.ebook.app.adapter.TextItemAdapter;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.adapter.recycler.LoadMoreAdapter;
import com.nornenix.ebook.app.app.AppLauncher;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.SearchPlatform;
import com.nornenix.ebook.app.bean.TopBook;
import com.nornenix.ebook.app.model.BookShelfManager;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.presenter.SearchPresenter;
import com.nornenix.ebook.app.view.SearchView;
import com.nornenix.ebook.app.ui.BaseRVActivity;
import com.nornenix.ebook.app.utils.AppKeys;
import com.nornenix.ebook.app.utils.InputMethodUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ToastUtils;
import com.nornenix.ebook.app.utils.ToastUtils2;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.widget.FullyLinearLayoutManager;
import com.nornenix.ebook.app.widget.SearchPlatformPopup;
import com.nornenix.ebook.app.widget.SoftKeyboardResizer;
import com.nornenix.ebook.app.widget.decoration.DividerItemDecoration;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;
import com.nornenix.ebook.app.widget.fancybuttons.FancyButton;
import com.google.android.flexbox.FlexboxLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * 书籍搜索
 */
public class BookSearchActivity extends BaseRVActivity<Book> implements SearchView {

    /**
     * Used only when a result is added to the shelf from updateBookId.
     */
    private BookShelfManager bookshelfManager;

    private TextView platformSpinner;
    private SearchPresenter searchPresenter;
    /**
     * Page index of a fresh search. onRefresh resets currentPage to it, and BookListLoadTask
     * compares against it to decide whether to replace or append results.
     */
    private int firstPage = 0;
    /**
     * Starts at 1, but every onRefresh overwrites it with firstPage. onLoadMore increments it
     * before requesting, and onSearchFailed steps it back by one so the failed page is requested
     * again next time.
     */
    private int currentPage = firstPage + 1;
    /**
     * Full keyword list from the presenter; at most six random entries from it are shown at a
     * time.
     */
    private List<String> hotKeywords;
    private TextItemAdapter historyAdapter;
    private EditText searchInput;
    private RelativeLayout closeBtn;
    private FlexboxLayout hotWordsLayout;
    private RecyclerView historyRecyclerView;
    private LinearLayout resultLayout;
    private TextView resultCountText;
    private EasyRecyclerView listRecyclerView;
    private RecyclerView nativeAdRecyclerView;
    private BookAdAdapter adAdapter;
    private BookSelectAdapter bookAdapter;
    private SearchPlatformPopup platformDialog;
    /**
     * Holds only platforms whose isopen() is true. It is null until the first non-null list
     * arrives and is sorted on the UI thread after loading.
     */
    private List<SearchPlatform> platforms;
    /**
     * Stays null until the user picks a platform or onRefresh falls back to the first entry of
     * platforms. It remains null if no open platform was loaded.
     */
    private SearchPlatform selectedPlatform;
    //选择
    private boolean selectMode;
    private Button selectFinishButton;
    /**
     * Books passed in by the caller, keyed by id, so the adapter can show them as already chosen.
     */
    private Map<String, Book> selectedBooks = new HashMap<>();
    private View moreTagView;
    /**
     * Only the most recently started id lookup is referenced; earlier tasks still run to
     * completion.
     */
    private BookIdLoadTask bookIdTask;
    /**
     * One placeholder entry carrying the list ad key; the same instance is inserted at every ad
     * slot of every page. It stays null when search native ads are disabled, and then no slots are
     * added.
     */
    private Book adBook;

    /**
     * Select mode must be decided before initViews and initData, because both read selectMode: one
     * to show the selection bar, the other to build the adapter.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        SoftKeyboardResizer.attach(this);

        try {
            String sourceType = getIntent().getStringExtra("sourceType");
            // A sourceType of "createElement" is the only value that turns on select mode. Any
            // other or absent value keeps the normal open-and-read behaviour.
            if ("createElement".equals(sourceType)) {
                selectMode = true;
                // A missing extra gives null and is skipped. An extra of the wrong type throws, is
                // caught below, and the screen still opens in select mode.
                List<Book> booksAll = (List<Book>) getIntent().getSerializableExtra("books");
                if (booksAll != null && booksAll.size() > 0) {
                    for (Book book : booksAll) {
                        // Keyed by id, so two books with the same id collapse into one entry, and
                        // the later one wins.
                        selectedBooks.put(book.getId(), book);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        initViews();
        initData();

    }

    private void initViews() {
        moreTagView = findViewById(R.id.search_toolbar_more_tag);
        platformSpinner = (TextView) findViewById(R.id.search_platform_spinner);
        platformSpinner.setOnClickListener(toolbarClickListener);
        searchInput = (EditText) findViewById(R.id.search_input_et);
        closeBtn = (RelativeLayout) findViewById(R.id.search_close_btn);
        closeBtn.setOnClickListener(toolbarClickListener);
        hotWordsLayout = (FlexboxLayout) findViewById(R.id.search_flexbox_layout);
        historyRecyclerView = (RecyclerView) findViewById(R.id.search_history_recycler_view);
        historyRecyclerView.setLayoutManager(new FullyLinearLayoutManager(this));
        historyRecyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
        historyRecyclerView.setNestedScrollingEnabled(false);
        resultLayout = (LinearLayout) findViewById(R.id.search_result_layout);
        resultCountText = (TextView) findViewById(R.id.search_result_txt);
        listRecyclerView = (EasyRecyclerView) findViewById(R.id.easy_recyclerview);
        findViewById(R.id.search_hot_search_refresh_txt).setOnClickListener(toolbarClickListener);
        findViewById(R.id.search_hot_clear_history_txt).setOnClickListener(toolbarClickListener);
        findViewById(R.id.search_back_layout).setOnClickListener(toolbarClickListener);
        findViewById(R.id.search_gosearch_txt).setOnClickListener(toolbarClickListener);
        // Clearing the field is also how handleBack and the close button hide the results, through
        // afterTextChanged.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming means whitespace-only text counts as empty and hides the result panel.
                if (s.toString().trim().length() == 0) {
                    resultLayout.setVisibility(View.GONE);
                    closeBtn.setVisibility(View.INVISIBLE);
                } else {
                    closeBtn.setVisibility(View.VISIBLE);
                }
            }
        });
        // Every editor action runs a search and is reported as consumed, whatever its actionId.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search();
                return true;
            }
        });
        //选择模式
        if (selectMode) {
            // The selection bar and finish button exist only in select mode. setSelectCount
            // depends on selectFinishButton being set here.
            findViewById(R.id.search_select_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.select_cancel_bt).setOnClickListener(toolbarClickListener);
            selectFinishButton = (Button) findViewById(R.id.select_finish_bt);
            selectFinishButton.setOnClickListener(toolbarClickListener);
            setSelectCount(0);
        }

        //Native ad
        nativeAdRecyclerView = (RecyclerView) findViewById(R.id.book_detail_native_recyclerView);
        // Native ads shown below the results use their own list, which initAdList fills.
        nativeAdRecyclerView.setLayoutManager(new FullyLinearLayoutManager(this));
        nativeAdRecyclerView.setHasFixedSize(true);

    }

    private void initData() {
        // Built first because every later step here asks it for data. Hot keywords, history and
        // platforms then arrive through the SearchView callbacks.
        searchPresenter = new SearchPresenter(this);

        searchPresenter.loadHotKeywords();

        historyAdapter = new TextItemAdapter(this);
        historyRecyclerView.setAdapter(historyAdapter);

        searchPresenter.loadSearchHistory();

        historyAdapter.setOnItemClickListener(new BaseListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Picking a history entry puts it back into the box and searches it as if typed.
                searchInput.setText(historyAdapter.getItem(position));
                search();
            }
        });

        bookshelfManager = new BookShelfManager();

        // The adapter gets selectMode and the preselected map, so rows show their selection state
        // from the first page.
        bookAdapter = new BookSelectAdapter(this, selectMode);
        bookAdapter.setCollectedBooks(selectedBooks);
        initAdapter(listRecyclerView, bookAdapter, true, true);
        bookAdapter.setOnItemClickListener(this);
        // Both the shelf icon and the checkbox go through bookItemClickListener, which filters out
        // the ad entry before acting.
        bookAdapter.setOnInViewClickListener(R.id.item_book_shelf_edit_image, bookItemClickListener);
        bookAdapter.setOnInViewClickListener(R.id.cb_choose, bookItemClickListener);

        searchPresenter.loadSearchPlatforms();

        //加载native广告
        if (AdConfigManager.getInstance().isSearchNativeShown()) {
            // adBook exists only when the config enables search native ads. BookListLoadTask
            // checks it for null to decide whether to insert ad slots.
            adBook = new Book();
            adBook.setId(AppKeys.headerListNativeKey);
        }

        initAdList();
    }

    @Override
    protected void onEventCallback(ValueHolder valueHolder) {
        // Another component can ask this screen to reload its hot keywords by sending a holder
        // with this name.
        if ("REFRESH_SEARCH_HOT_KEY".equals(valueHolder.getName())) {
            searchPresenter.loadHotKeywords();
        }
    }

    @Override
    protected int getToolBarMenuView() {
        return R.menu.toolbar_menu_search_activity;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
    }

    /**
     * Prepares the screen for a new query but never calls the presenter. searchBooks is called
     * only from onRefresh and onLoadMore, which read the input text again. An empty or
     * whitespace-only query only shows a prompt.
     */
    private void search() {
        try {
            String key = searchInput.getText().toString().trim();
            // The trimmed length never exceeds the raw text length, so this cursor position is
            // always in range.
            searchInput.setSelection(key.length());
            if (!TextUtils.isEmpty(key)) {
                InputMethodUtils.hideKeyboard(BookSearchActivity.this);
                // The list is cleared before the request, so old results never show under the new
                // query.
                bookAdapter.clear();
                bookAdapter.notifyDataSetChanged();
                resultLayout.setVisibility(View.VISIBLE);
                resultCountText.setText("");
                // Marks the list as refreshing; the page itself is requested in onRefresh.
                mRecyclerView.setRefreshing(true);
            } else {
                ToastUtils2.show(this, R.string.search_please_input_key_txt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        try {
            currentPage = firstPage;
            String key = searchInput.getText().toString().trim();
            if (selectedPlatform == null && platforms != null && platforms.size() > 0) {
                selectedPlatform = platforms.get(0);
            }
            searchPresenter.searchBooks(key, currentPage, selectedPlatform);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        try {
            currentPage++;
            String key = searchInput.getText().toString().trim();
            searchPresenter.searchBooks(key, currentPage, selectedPlatform);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSearchFailed() {
        try {
            mRecyclerView.setRefreshing(false);
            currentPage--;
            if (bookAdapter.getCount() < 1) {
                bookAdapter.clear();
            }
            bookAdapter.pauseMore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bookAdapter.getCount() == 0) {
            ToastUtils.show(this, R.string.search_network_faild_txt);
        }
    }

    @Override
    public void onBookListLoaded(String key, List<Book> books, boolean loadMore) {
        // Runs on the serial executor, so pages are processed one at a time in arrival order.
        new BookListLoadTask(key, books, loadMore).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    public void onHotKeywordsLoaded(List<String> keywords) {
        this.hotKeywords = keywords;
        showRecommendations();
    }

    /**
     * Rebuilds the chips from scratch, so every call, including the refresh button, draws a new
     * random subset; each chip gets its own listener bound to its keyword.
     */
    private void showRecommendations() {
        try {
            hotWordsLayout.removeAllViews();
            List<String> recommendations = pickRandomKeywords();
            for (String key : recommendations) {
                View view = View.inflate(this, R.layout.item_search_recommend_view, null);
                FancyButton tv = (FancyButton) view.findViewById(R.id.item_search_recommend_name_txt);
                tv.setText(key);
                tv.setOnClickListener(new KeywordClickListener(key));
                hotWordsLayout.addView(view);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With more than six keywords, picks six distinct ones by rejection sampling over a
     * taken-flags array. With six or fewer, the keyword list itself is returned in its original
     * order, not a copy. A null list throws inside the try and yields an empty list.
     */
    private List<String> pickRandomKeywords() {
        List<String> keys = new ArrayList<>();
        try {
            //6个随机热词
            int max = 6;
            int size = hotKeywords.size();
            if (size > max) {
                Random random = new Random();
                boolean[] hasGot = new boolean[size];
                //遍历max次
                for (int i = 0; i < max; i++) {
                    // The redraw loop always ends, because size is larger than six, so at most
                    // five indices are taken when a new one is drawn.
                    int k = random.nextInt(size);
                    while (hasGot[k]) {
                        k = random.nextInt(size);
                    }
                    hasGot[k] = true;
                    keys.add(hotKeywords.get(k));
                }
            } else {
                keys = hotKeywords;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keys;
    }

    @Override
    public void onHistoryLoaded(final List<String> histories) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    historyAdapter.clear();
                    historyAdapter.addAll(histories);
                    historyAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onPlatformsLoaded(List<SearchPlatform> platformList) {
        if (platformList != null) {
            try {
                if (platforms == null) {
                    platforms = new ArrayList<>();
                }
                platforms.clear();
                for (SearchPlatform s : platformList) {
                    if (s.isopen()) {
                        platforms.add(s);
                    }
                }
                if (platforms.size() > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Sorts by SearchPlatform's natural order. Index 0 becomes the
                                // default used by onRefresh, and its name is shown on the spinner.
                                Collections.sort(platforms);
                                platformSpinner.setVisibility(View.VISIBLE);
                                platformSpinner.setText(platforms.get(0).getSename());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * selectedPlatform is assigned before the name check. Picking the entry already shown keeps it
     * selected and returns without closing the popup or searching. A new choice updates the label,
     * closes the popup and searches again if the box has text.
     */
    private BaseListAdapter.OnItemClickListener platformClickListener = new BaseListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            try {
                String key = searchInput.getText().toString().trim();
                selectedPlatform = platforms.get(position);
                if (selectedPlatform == null || selectedPlatform.getSename().equals(platformSpinner.getText().toString())) {
                    return;
                }
                platformSpinner.setText(selectedPlatform.getSename());
                if (platformDialog != null) {
                    platformDialog.dismiss();
                }
                if (!TextUtils.isEmpty(key)) {
                    search();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private SafeClickListener toolbarClickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.search_back_layout:
                    handleBack();
                    break;
                case R.id.search_close_btn:
                    // Emptying the text also hides the result panel through the TextWatcher before
                    // the keyboard is shown again.
                    searchInput.setText("");
                    InputMethodUtils.showKeyboard(searchInput, BookSearchActivity.this);
                    break;
                case R.id.search_gosearch_txt:
                    search();
                    break;
                case R.id.search_hot_search_refresh_txt:
                    try {
                        hotWordsLayout.removeAllViews();
                        showRecommendations();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.search_hot_clear_history_txt:
                    try {
                        // The presenter's stored history is cleared, and the visible list is
                        // emptied directly without waiting for a reload.
                        searchPresenter.clearSearchHistory();
                        historyAdapter.clear();
                        historyAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.search_platform_spinner:

                    try {
                        // A new popup is built on every tap from the current platforms list.
                        // Keeping the reference lets a selection dismiss it.
                        platformDialog = new SearchPlatformPopup(BookSearchActivity.this, platforms, platformClickListener);
                        platformDialog.showAsDropDown(moreTagView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case R.id.select_cancel_bt:
                    try {
                        // Clears only the adapter's selection and the counter; the screen stays
                        // open and nothing is returned.
                        bookAdapter.clearSelection();
                        bookAdapter.notifyDataSetChanged();
                        setSelectCount(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.select_finish_bt:
                    try {
                        // The adapter's selection map becomes the result, and the list follows the
                        // map's iteration order. The extra key "books" is the same one onCreate
                        // reads.
                        Map<String, Book> selectedMap = bookAdapter.getSelectedBooks();
                        if (selectedMap != null) {
                            List<Book> selectedList = new ArrayList<>();
                            for (Map.Entry<String, Book> entry : selectedMap.entrySet()) {
                                selectedList.add(entry.getValue());
                            }
                            Intent data = new Intent();
                            // ArrayList implements Serializable, so this cast holds.
                            data.putExtra("books", (Serializable) selectedList);
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * When results are showing, back clears the query, the TextWatcher hides the results, and true
     * marks the key as consumed. Otherwise the activity finishes and false is returned.
     */
    private boolean handleBack() {

        boolean handle;
        if (resultLayout.getVisibility() == View.VISIBLE) {
            handle = true;
            searchInput.setText("");
        } else {
            //直接返回
            finish();
            handle = false;
        }
        return handle;
    }

    /**
     * Each hot-keyword chip gets its own instance. A click fills the box with that keyword and
     * searches.
     */
    private class KeywordClickListener extends SafeClickListener {

        private String keyword;

        public KeywordClickListener(String key) {
            this.keyword = key;
        }

        @Override
        protected void onSafeClick(View v) {
            searchInput.setText(keyword);
            search();
        }
    }

    /**
     * 查询书籍id，taskType: 1 打开/选择，2 加入书架
     */
    private class BookIdLoadTask extends AsyncTask<Void, Void, String> {

        /**
         * 1 opens or toggles selection, 2 adds to the shelf; these match the two branches of
         * updateBookId.
         */
        private int taskType;
        /**
         * Adapter position of the book; doInBackground reads it, then onPostExecute passes it to
         * updateBookId.
         */
        private int index;
        /**
         * Set only when the server answers with a status other than 1. It is the toast text when
         * no id is found.
         */
        private String errorMessage;

        public BookIdLoadTask(int taskType, int index) {
            this.taskType = taskType;
            this.index = index;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The list's progress view covers the lookup until onPostExecute hides it.
            showLoading();
        }

        @Override
        protected String doInBackground(Void... voids) {
            Book book = bookAdapter.getItem(index);
            String bookId = book.getId();
            try {
                if (TextUtils.isEmpty(bookId)) {
                    TopBook topBook = DataSupport.where("name = ? and author = ?", book.getName(), book.getAuthor()).findFirst(TopBook.class);
                    if (topBook != null) {
                        bookId = topBook.getbId();
                    }
                    if (topBook == null) {
                        Map<String, String> params = new HashMap<>();
                        params.put("action", "bookid");
                        params.put("bookname", book.getName());
                        params.put("author", book.getAuthor());
                        JSONObject data = HttpHelper.getJsonWithParams(ServerUrls.getBookUpdateUrl(), params);
                        if (data != null) {
                            // A status of 1 is the only success value; any other status keeps the
                            // server's info text for the toast.
                            if (1 == data.optInt("status")) {
                                JSONObject content = data.optJSONObject("data");
                                bookId = content.optString("bookid");
                                if (!TextUtils.isEmpty(bookId)) {
                                    try {
                                        TopBook newBook = new TopBook();
                                        newBook.setAuthor(book.getAuthor());
                                        newBook.setName(book.getName());
                                        newBook.setbId(bookId);
                                        // A server id is cached in TopBook, so the next lookup for
                                        // the same name and author stays local. A failed save is
                                        // only logged, and the id is still used.
                                        newBook.save();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                errorMessage = data.optString("info");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(bookId)) {
                bookAdapter.resolveCollectId(bookId, book.getName(), book.getAuthor());
            }
            return bookId;
        }

        @Override
        protected void onPostExecute(String bookId) {
            super.onPostExecute(bookId);
            hideLoading();
            if (TextUtils.isEmpty(bookId)) {
                ToastUtils2.show(BookSearchActivity.this, errorMessage);
            } else {
                updateBookId(taskType, index, bookId);
            }
        }

    }

    private class BookListLoadTask extends AsyncTask<Void, Void, Void> {

        private String key;
        /**
         * The presenter's list, changed in place: ids are rewritten and ad entries inserted into
         * it.
         */
        private List<Book> books;
        private boolean loadMore;
        private int page;

        public BookListLoadTask(String key, List<Book> list, boolean loadMore) {
            this.key = key;
            this.books = list;
            this.loadMore = loadMore;
            this.page = currentPage;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                for (Book b : books) {
                    b.setId(bookAdapter.resolveCollectId(b.getId(), b.getName(), b.getAuthor()));
                }
                if (adBook != null) {
                    int size = books.size();
                    if (size > 0 && size < 3) {
                        books.add(adBook);
                    } else {
                        // The loop bound is the original size, and each insert lands ten places
                        // after the last one, so earlier ads do not shift.
                        for (int i = 0; i < size; i++) {
                            //从第2个开始插
                            if ((i - 2) % 10 == 0)
                                books.add(i, adBook);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // History is saved and reloaded even when the steps above throw.
            searchPresenter.saveSearchHistory(key);
            searchPresenter.loadSearchHistory();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (page == firstPage) {
                    bookAdapter.clear();
                    //清空选择
                    if (selectMode) {
                        bookAdapter.clearSelection();
                        setSelectCount(0);
                    }
                }
                bookAdapter.addAll(books);
                bookAdapter.notifyDataSetChanged();
                mRecyclerView.setRefreshing(false);
                if (bookAdapter.getCount() == 0) {
                    ToastUtils.show(BookSearchActivity.this, ResourceUtils.getString(BookSearchActivity.this, R.string.search_not_find_book_txt));
                } else {
                    // The count is the adapter total, so inserted ad entries are counted too.
                    resultCountText.setText(ResourceUtils.getString(BookSearchActivity.this, R.string.search_count_txt, bookAdapter.getCount()));
                }
                // When the presenter reports no more pages, paging stops.
                if (!loadMore) {
                    bookAdapter.stopMore();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setSelectCount(int count) {
        // Only valid in select mode, because selectFinishButton is assigned only there.
        selectFinishButton.setText(getString(R.string.main_select_count_batch, String.valueOf(count)));
    }

    /**
     * Both in-row controls first check whether the row is the list ad entry and call detachAd
     * instead of acting. The shelf icon adds the book, looking up an id first when it has none;
     * the checkbox acts like a tap on the row.
     */
    private LoadMoreAdapter.ViewClickListener bookItemClickListener = new LoadMoreAdapter.ViewClickListener() {
        @Override
        public void onViewClick(View itemView, View clickedView, Integer position) {
            switch (clickedView.getId()) {
                case R.id.item_book_shelf_edit_image: {
                    try {
                        String bookId = bookAdapter.getItem(position).getId();
                        //广告，忽略收藏
                        if (AppKeys.headerListNativeKey.equals(bookId)) {
                            bookAdapter.detachAd();
                        } else {
                            if (TextUtils.isEmpty(bookId)) {
                                bookIdTask = new BookIdLoadTask(2, position);
                                bookIdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                updateBookId(2, position, bookId);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                case R.id.cb_choose: {
                    try {
                        String bookId = bookAdapter.getItem(position).getId();
                        //广告，忽略收藏
                        if (AppKeys.headerListNativeKey.equals(bookId)) {
                            bookAdapter.detachAd();
                        } else {
                            onItemClick(position);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    };

    @Override
    public void onItemClick(int position) {
        Book book = bookAdapter.getItem(position);
        if (book != null) {
            String bookId = book.getId();
            if (TextUtils.isEmpty(bookId)) {
                bookIdTask = new BookIdLoadTask(1, position);
                bookIdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                updateBookId(1, position, bookId);
            }
        }
    }

    /**
     * Rows carrying either native ad key are ignored. Task type 1 stores the id, then toggles
     * selection in select mode or opens the detail screen. Any other type adds the book to the
     * shelf, but only if it is not already there.
     */
    private void updateBookId(int taskType, int position, String bookId) {
        //广告，忽略点击
        if (AppKeys.headerListNativeKey.equals(bookId) || AppKeys.headerCoverNativeKey.equals(bookId)) {
            return;
        }
        //收藏
        if (taskType != 1) {
            try {
                if (!bookAdapter.isInShelf(bookId)) {
                    // The resolved id is written into the row before adding, so the shelf entry
                    // carries it.
                    bookAdapter.getItem(position).setId(bookId);
                    bookAdapter.notifyItemChanged(position);

                    Book book = bookAdapter.getItem(position);
                    bookshelfManager.addBook(this, book, true);
                    // Resolved again after adding, so the row shows its new shelf state.
                    bookAdapter.resolveCollectId(book.getId(), book.getName(), book.getAuthor());
                    bookAdapter.notifyItemChanged(position);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {

                //阅读
                bookAdapter.getItem(position).setId(bookId);
                bookAdapter.notifyItemChanged(position);
                if (selectMode) {
                    // The returned count is the selection size after the toggle and drives the
                    // finish button's label.
                    int count = bookAdapter.toggleSelection(position);
                    setSelectCount(count);
                } else {
                    // Kept so onActivityResult can refresh this book's shelf state when the detail
                    // screen returns.
                    selectedBook = bookAdapter.getItem(position);
                    Intent intent = new Intent(this, BookDetailActivity.class);
                    intent.putExtra("book", selectedBook);
                    // Request code 100 is the one onActivityResult checks.
                    AppLauncher.getInstance().startActivityForResult(this, intent, 100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shown around BookIdLoadTask; hideLoading is called in its onPostExecute.
     */
    public void showLoading() {
        mRecyclerView.showProgress();
    }

    public void hideLoading() {
        mRecyclerView.hideProgress();
    }

    /**
     * Last book opened in the detail screen. updateBookId sets it and onActivityResult reads it.
     */
    private Book selectedBook;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            try {
                if (selectedBook != null && bookAdapter != null) {
                    bookAdapter.resolveCollectId(selectedBook.getId(), selectedBook.getName(), selectedBook.getAuthor());
                    bookAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds up to three placeholder entries, one for each enabled slot, in fixed order. The ad
     * panel is shown and gets the adapter only when at least one slot is enabled.
     */
    private void initAdList() {
        adAdapter = new BookAdAdapter(this);

        //last_1
        if (AdConfigManager.getInstance().isBinfoLast1Shown()) {
            Book ad1 = new Book();
            ad1.setId(AppKeys.bookDetailNativeAd1);
            adAdapter.add(ad1);
        }
        //last_2
        if (AdConfigManager.getInstance().isBinfoLast2Shown()) {
            Book ad2 = new Book();
            ad2.setId(AppKeys.bookDetailNativeAd2);
            adAdapter.add(ad2);
        }
        //last_3
        if (AdConfigManager.getInstance().isBinfoLast3Shown()) {
            Book ad3 = new Book();
            ad3.setId(AppKeys.bookDetailNativeAd3);
            adAdapter.add(ad3);
        }

        if (adAdapter.getCount() > 0) {
            findViewById(R.id.book_detail_adlist_layout).setVisibility(View.VISIBLE);
            nativeAdRecyclerView.setAdapter(adAdapter);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return handleBack();
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bookAdapter != null) {
            bookAdapter.resumeAd();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bookAdapter != null) {
            bookAdapter.pauseAd();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bookAdapter != null) {
            bookAdapter.destroyAd();
        }
        // The holder carries only the name refresh_shelf_book; its value is never set.
        ValueHolder<Object> v = new ValueHolder<>();
        v.setName("refresh_shelf_book");
        EventBus.getDefault().post(v);
    }
}
