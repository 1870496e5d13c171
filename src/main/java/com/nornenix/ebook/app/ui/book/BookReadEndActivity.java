/*
 * Shows the screen reached after finishing a book: a three-column staggered grid of recommended
 * books, a header holding an optional banner ad and a featured book list, and an optional footer
 * list of native ad slots. onCreate picks the night or day layout and local night mode from two
 * saved flags before the base onCreate runs. It then calls initViews, setupAdapter and loadAd in
 * that order, since later steps use views the earlier ones created. The recommendations are
 * fetched off the main thread and merged into the shared adapter when they arrive, after which the
 * end-of-reading ad manager is shown.
 */
package com.nornenix.ebook.app.ui.book;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdBannerController;
import com.nornenix.ebook.app.ad.AdConfigManager;
import com.nornenix.ebook.app.ad.EndReadAdManager;
import com.nornenix.ebook.app.adapter.BookAdAdapter;
import com.nornenix.ebook.app.adapter.BookShelfAdapter;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.app.AppLauncher;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.cache.AppHelper;
import com.nornenix.ebook.app.cache.SystemUiHelper;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.ui.BaseRVActivity;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.activity.BookListDetailActivity;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.utils.AppKeys;
import com.nornenix.ebook.app.utils.DensityUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.SpUtils;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.widget.FullyLinearLayoutManager;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 阅读终点页
 */

public class BookReadEndActivity extends BaseRVActivity<Book> implements BaseListAdapter.OnItemClickListener {
    /**
     * Main list; the header and optional footer are attached through the adapter, not the layout.
     */
    private EasyRecyclerView recyclerView;
    /**
     * Shared by the grid, the header and footer holders, the async load and the item click
     * handler; lifecycle callbacks pause and resume its ads.
     */
    private BookShelfAdapter adapter;

    /**
     * Inflated once in initViews and returned unchanged by the header holder, so the book list and
     * banner views found inside it stay the ones shown on screen.
     */
    private View headerView;
    private LinearLayout bookListLayout;
    private TextView bookListName;
    private ImageView bookListImage;
    private TextView bookListDesc;
    private View adLayout;
    /**
     * Created lazily in loadAd and destroyed when the banner is closed with close type 41.
     */
    private AdBannerController nativeAdLoader;
    /**
     * Placeholder entry whose id is an ad key; set only when the last-cover ad is enabled, and
     * then inserted at position 1 of the loaded list.
     */
    private Book readEndBook;

    private RecyclerView recommendRecyclerView;
    /**
     * Holds one placeholder Book per enabled native ad slot, in slot order.
     */
    private BookAdAdapter recommendAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Eye-shield mode also uses the night layout, so either flag switches to dark.
        boolean isNightMode = SpUtils.getInstance().getBoolean("nightMode", false);
        boolean isEyeShieldMode = SpUtils.getInstance().getBoolean("SP_BOOK_EYESHIELD_KEY", false);

        if (isNightMode || isEyeShieldMode) {
            // Set before super.onCreate so the base setup and the layout inflated next already use
            // the chosen mode.
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_book_readend_night);
        } else {
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_book_readend);
        }
        // Order matters: setupAdapter attaches the header inflated here, and loadAd uses adLayout
        // from that header.
        initViews();
        setupAdapter();
        loadAd();
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        recyclerView = (EasyRecyclerView) findViewById(R.id.easy_recyclerview);
        recyclerView.setAutoAddItem(false);
        // Three columns; the header and footer span the grid through the adapter's holders.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));

        // Inflated without a parent; the adapter's header holder supplies it to the list later.
        headerView = View.inflate(this, R.layout.include_read_end_header_view, null);
        adLayout = headerView.findViewById(R.id.adview_layout);
        bookListLayout = (LinearLayout) headerView.findViewById(R.id.booklist_layout);
        bookListName = (TextView) headerView.findViewById(R.id.item_book_city_blist_name);
        bookListImage = (ImageView) headerView.findViewById(R.id.item_book_city_blist_image);
        bookListDesc = (TextView) headerView.findViewById(R.id.item_book_city_blist_desc);

        // All buttons share one click listener that dispatches on view id.
        findViewById(R.id.read_end_back).setOnClickListener(clickListener);
        findViewById(R.id.read_end_search).setOnClickListener(clickListener);
        findViewById(R.id.book_readend_to_bookshelf_bt).setOnClickListener(clickListener);
        findViewById(R.id.book_readend_to_bookcity_bt).setOnClickListener(clickListener);
        headerView.findViewById(R.id.read_end_recomment).setOnClickListener(clickListener);
    }

    /**
     * 初始化adapter
     */
    private void setupAdapter() {
        adapter = new BookShelfAdapter(this);
        // Built before loadBookList starts so the async result can insert it; if the flag is off
        // it stays null and nothing is inserted.
        if(AdConfigManager.getInstance().isLastCoverShown()) {
            readEndBook = new Book();
            readEndBook.setId(AppKeys.headerCoverNativeKey);
        }
        initAdapter(recyclerView,adapter,false,false);
        // Starts the background fetch; the header and footer below are added right away, before
        // the result arrives.
        loadBookList();
        // The header holder binds nothing, because its content is filled directly by showBooks and
        // loadAd.
        adapter.addHeader(new BaseListAdapter.HeaderFooterHolder() {
            @Override
            public View onCreateView(ViewGroup parent) {
                return headerView;
            }

            @Override
            public void onBindView(View headerView) {
            }
        });
        setupRecommend();
        adapter.setOnItemClickListener(this);
    }
    /**
     * Builds a footer list of up to three native ad slots, each a placeholder Book whose id is an
     * ad key, and adds the footer only when at least one slot is enabled.
     */
    private void setupRecommend(){
        View recommend = View.inflate(this,R.layout.include_native_adlist_layout,null);
        recommendRecyclerView = (RecyclerView) recommend.findViewById(R.id.include_native_recyclerView);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the list gets 10dp side margins.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1,-2);
        params.leftMargin = DensityUtils.dp2px(10);
        params.rightMargin = DensityUtils.dp2px(10);
        recommendRecyclerView.setLayoutParams(params);
        recommendRecyclerView.setLayoutManager(new FullyLinearLayoutManager(this));
        recommendRecyclerView.setHasFixedSize(true);
        recommendAdapter = new BookAdAdapter(this);
        // Each enabled slot adds one entry, in the order 1, 2, 3; with only slots 1 and 3 enabled
        // the count is 2.
        if(AdConfigManager.getInstance().isBinfoLast1Shown()) {
            Book book1 = new Book();
            book1.setId(AppKeys.bookDetailNativeAd1);
            recommendAdapter.add(book1);
        }
        if(AdConfigManager.getInstance().isBinfoLast2Shown()) {
            Book book2 = new Book();
            book2.setId(AppKeys.bookDetailNativeAd2);
            recommendAdapter.add(book2);
        }
        if(AdConfigManager.getInstance().isBinfoLast3Shown()) {
            Book book3 = new Book();
            book3.setId(AppKeys.bookDetailNativeAd3);
            recommendAdapter.add(book3);
        }

        // With no slots enabled the footer is skipped and the inner list gets no adapter.
        if (recommendAdapter.getCount() > 0){
            recommendRecyclerView.setAdapter(recommendAdapter);
            adapter.addFooter(new BaseListAdapter.HeaderFooterHolder() {
                @Override
                public View onCreateView(ViewGroup parent) {
                    return recommend;
                }

                @Override
                public void onBindView(View headerView) {
                }
            });
        }
    }

    /**
     * 加载推荐书单
     */
    private void loadBookList() {
        // Fetches the recommendation payload on the thread pool; element 0 of its data array
        // supplies the featured book list, element 1 supplies the books.
        new AsyncTask<Void,Void,List<Book>>(){
            // Written in the background step and read in onPostExecute; AsyncTask makes values set
            // in doInBackground visible to onPostExecute on the main thread.
            private JSONObject bookListJson;
            @Override
            protected List<Book> doInBackground(Void... params) {
                return fetchBooks(params);
            }

            @Override
            protected void onPostExecute(List<Book> books) {
                showBooks(books);
            }

            protected List<Book> fetchBooks(Void... params){
                try{
                    JSONObject json = HttpHelper.getJsonCachedOrNetwork(ServerUrls.getRecommendUrl(),true,true);
                    // A null response, an empty data array or a missing element 1 all end in a
                    // null result, which showBooks treats as no books.
                    if(json != null){
                        JSONArray responseArray = json.optJSONArray("data");
                        if (responseArray != null && responseArray.length() > 0) {
                            JSONObject bookListJson0 = responseArray.optJSONObject(0);
                            if(bookListJson0 != null){
                                bookListJson = bookListJson0.optJSONObject("BookList");
                            }
                            // Read even when element 0 was missing; optJSONObject returns null
                            // past the end, so a one-element array gives no books.
                            JSONObject bookListJson1 = responseArray.optJSONObject(1);
                            if(bookListJson1 != null) {
                                JSONArray booksArray = bookListJson1.optJSONArray("Books");
                                return GsonDataHelper.formClassListToBook(booksArray);
                            }
                        }
                    }
                }catch (Exception e){e.printStackTrace();}
                return null;
            }

            // Runs on the main thread from onPostExecute: fills the header's book list section,
            // then merges the books into the grid, then shows the end-of-reading ad.
            protected void showBooks(List<Book> books){
                super.onPostExecute(books);
                try {
                    // The inner catch keeps a bad book list entry from stopping the grid update
                    // below.
                    try{
                        if (bookListJson != null) {
                            bookListLayout.setVisibility(View.VISIBLE);
                            // Copied into finals so the click listener can capture them.
                            final String listId = bookListJson.optString("ListId");
                            final String title = bookListJson.optString("Title");
                            bookListName.setText(title);
                            BookImageLoader.displayCover(bookListJson.optString("ImgUrl"), bookListImage);
                            // Opens the book list detail screen with a BookElement holding only
                            // the list id and title.
                            bookListImage.setOnClickListener(new SafeClickListener() {
                                @Override
                                protected void onSafeClick(View v) {
                                    Intent intent = new Intent(BookReadEndActivity.this, BookListDetailActivity.class);
                                    BookElement element = new BookElement();
                                    element.setListId(listId);
                                    element.setTitle(title);
                                    intent.putExtra("bookElement", element);
                                    AppLauncher.getInstance().startActivity(BookReadEndActivity.this, intent);
                                }
                            });
                            if(bookListDesc != null) {
                                bookListDesc.setText(bookListJson.optString("Description"));
                            }
                        }
                    }catch (Exception e){e.printStackTrace();}
                    if(books != null){
                        // The ad placeholder goes at index 1, after the first book: books [A, B,
                        // C] become [A, ad, B, C]. An empty list gets no placeholder, and a null
                        // list leaves the grid untouched.
                        if(books.size()>0 && readEndBook!=null){
                            books.add(1,readEndBook);
                        }
                        adapter.addAll(books);
                        adapter.notifyDataSetChanged();
                    }
                }catch (Exception e){e.printStackTrace();}
                // Outside both try blocks, so it runs even when loading or display failed.
                EndReadAdManager.getInstance().show(BookReadEndActivity.this);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 加载广告
     */
    private void loadAd() {
        // Only when the banner is enabled, a config exists and the controller's init returns true
        // does adLayout get its size and become visible.
        if (AdConfigManager.getInstance().isReadOverBannerShown()) {
            JSONObject ad = AdConfigManager.getInstance().getReadOverBannerConfig();
            if (ad != null) {
                // Reused if already created.
                if (nativeAdLoader == null) {
                    nativeAdLoader = new AdBannerController();
                }
                if (nativeAdLoader.init(adLayout, this, ad, adListener)) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, AdConfigManager.getInstance().getBannerHeightPx());
                    layoutParams.rightMargin = DensityUtils.dp2px(10);
                    adLayout.setLayoutParams(layoutParams);
                    adLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Dispatches every button on this screen by view id.
     */
    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {
            switch (v.getId()) {
                case R.id.read_end_back:
                    finish();
                    break;
                case R.id.read_end_search: // 搜索
                    SystemUiHelper.openSearch(BookReadEndActivity.this);
                    break;
                case R.id.book_readend_to_bookshelf_bt: {
                    Intent mainIntent = new Intent(BookReadEndActivity.this, MainActivity.class);
                    // Passed to MainActivity as the type extra; the book city button sends 1002
                    // instead.
                    mainIntent.putExtra("type", 1001);
                    BookReadEndActivity.this.startActivity(mainIntent);
                    BookReadEndActivity.this.finish();
                    // Posted after finishing so any subscriber can refresh the shelf.
                    postShelfRefresh();
                }
                    break;
                case R.id.book_readend_to_bookcity_bt: {
                    Intent bookCityintent = new Intent(BookReadEndActivity.this, MainActivity.class);
                    bookCityintent.putExtra("type", 1002);
                    BookReadEndActivity.this.startActivity(bookCityintent);
                    BookReadEndActivity.this.finish();
                    postShelfRefresh();
                }
                    break;
                case R.id.read_end_recomment:
                    final String category = ResourceUtils.getString(BookReadEndActivity.this,R.string.rank_category_recommend);
                    // Any result other than male maps to "lady".
                    String  sex = (!GenderManager.getInstance().isMale() ) ? "lady" : "man";
                    AppHelper.openRankListWeek(BookReadEndActivity.this,category,sex,"commend");
                    break;
            }
        }
    };

    /**
     * Only close type 41 is handled: it hides the banner, sets the manager's disabled flag and
     * destroys the loader; other close types are ignored.
     */
    private AdConfigManager.InsertAdCloseListener adListener = new AdConfigManager.InsertAdCloseListener() {
        @Override
        public void onInsertAdClosed(int closeType) {
            switch (closeType) {
                case 41:
                    adLayout.setVisibility(View.GONE);
                    // The flag lives on the shared manager singleton, so it outlives this screen.
                    AdConfigManager.getInstance().readOverBannerDisabled = true;
                    if (nativeAdLoader != null) {
                        nativeAdLoader.destroy();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onEventCallback(ValueHolder vh) {
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both volume keys are consumed so they do not change the volume here; volume-up closes
        // the screen only on its first press (repeat count 0), so holding the key finishes once,
        // and volume-down is consumed with no action.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (event.getRepeatCount() == 0) {
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (event.getRepeatCount() == 0) {
                    finish();
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key-up for both volume keys is consumed as well, matching onKeyDown.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        // Ads in the grid follow the activity's foreground state: resumed here, paused in onPause
        // and onDestroy.
        super.onResume();
        if (adapter != null) {
            adapter.resumeAds();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.pauseAds();
        }
    }

    @Override
    protected void onDestroy() {
        // Resets the end-of-reading ad manager before the base teardown; afterwards the grid's ads
        // are paused and the shared immersion flag is cleared.
        EndReadAdManager.getInstance().reset();
        super.onDestroy();

        if (adapter != null) {
            adapter.pauseAds();
        }
        SystemUiHelper.immersionEnabled = false;
    }

    @Override
    public void onItemClick(int pos) {
        // Opens the detail screen for the clicked item, passing the Book as the "book" extra.
        Book book = adapter.getItem(pos);
        Intent detailIntent = new Intent(this, BookDetailActivity.class);
        detailIntent.putExtra("book", book);
        AppLauncher.getInstance().startActivity(this, detailIntent);
    }
    /**
     * Posts a ValueHolder named "refresh_shelf_book" on the default EventBus for subscribers to
     * act on.
     */
    private void postShelfRefresh(){
        ValueHolder vh = new ValueHolder();
        vh.setName("refresh_shelf_book");
        EventBus.getDefault().post(vh);
    }
}
