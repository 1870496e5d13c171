/*
 * Shows one book's detail screen. It opens with a Book passed in the intent under "book", asks
 * BookDetailPresenter for the full record and CommentLoader for comments, and fills the header,
 * the author's other works, same-category picks, comments and ad slots from the CommentView
 * callbacks. The field book starts as the intent's book and is replaced by the loaded one in
 * onBookLoaded. The inShelf flag is recomputed by updateShelfButton on create, on resume, after
 * reading and after shelf changes, and the click handlers rely on it. Banner and native ads are
 * created after loading and are paused, resumed and destroyed with the activity lifecycle.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdBannerController;
import com.nornenix.ebook.app.ad.AdConfigManager;
import com.nornenix.ebook.app.adapter.BookAdAdapter;
import com.nornenix.ebook.app.adapter.CommentAdapter;
import com.nornenix.ebook.app.adapter.SameCategoryBookAdapter;
import com.nornenix.ebook.app.adapter.SameUserBookAdapter;
import com.nornenix.ebook.app.adapter.recycler.LoadMoreAdapter;
import com.nornenix.ebook.app.app.AppLauncher;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bean.CommentItem;
import com.nornenix.ebook.app.cache.AppHelper;
import com.nornenix.ebook.app.cache.CacheDownloader;
import com.nornenix.ebook.app.cache.UserManager;
import com.nornenix.ebook.app.model.BookShelfManager;
import com.nornenix.ebook.app.net.client.JsonCallback;
import com.nornenix.ebook.app.presenter.BookDetailPresenter;
import com.nornenix.ebook.app.presenter.CommentLoader;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.utils.AppKeys;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ToastUtils2;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.view.CommentView;
import com.nornenix.ebook.app.widget.BookDetailDialog;
import com.nornenix.ebook.app.widget.BookImageView;
import com.nornenix.ebook.app.widget.ExpandableTextView;
import com.nornenix.ebook.app.widget.FullyLinearLayoutManager;
import com.nornenix.ebook.app.widget.LoadingView;
import com.nornenix.ebook.app.widget.StarBar;
import com.nornenix.ebook.app.widget.decoration.DividerItemDecoration;
import com.nornenix.ebook.app.widget.fancybuttons.FancyButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Acts as the presenters' CommentView. They report back through getContext, showLoadFailed,
 * onBookLoaded and showComments, and this class turns those calls into view updates.
 */
public class BookDetailActivity extends BaseActivity implements CommentView {

    /**
     * Created in loadBookData before any click can reach it. Its findBook result is the only
     * source for inShelf.
     */
    private BookShelfManager shelfManager;

    /**
     * Stays null until the first showComments. onReload checks it to decide whether comments
     * still need fetching.
     */
    private CommentAdapter commentAdapter;

    /**
     * Native ad list. Its adapter is built in setupAdList only after the book detail arrives, so
     * lifecycle hooks must null-check adListAdapter.
     */
    private RecyclerView adListRecyclerView;
    private BookAdAdapter adListAdapter;

    /**
     * Attached to each comment row's time text in showComments. It opens the same
     * CommentWebActivity as the comment buttons, keyed by the current book's id and titled with
     * its name.
     */
    private LoadMoreAdapter.ViewClickListener commentClickListener = new LoadMoreAdapter.ViewClickListener() {

        @Override
        public void onViewClick(View view, View childView, Integer position) {
            try {
                Intent intent1 = new Intent(BookDetailActivity.this, CommentWebActivity.class);
                intent1.putExtra("id", book.getId());
                intent1.putExtra("title", book.getName());
                AppLauncher.getInstance().startActivity(BookDetailActivity.this, intent1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * One listener for every button and "more" layout registered in initViews, dispatched on view
     * id. Most branches do nothing while book is null, so clicks made before the intent book is
     * read are ignored.
     */
    private SafeClickListener clickListener = new SafeClickListener() {

        @Override
        protected void onSafeClick(View v) {

            switch (v.getId()) {

                // Request code 5 is matched in onActivityResult, which re-reads shelf state when
                // reading ends.
                case R.id.activity_book_detail_read_bt:
                    if (book != null) {
                        Intent intent = new Intent(BookDetailActivity.this, BookReadActivity.class);
                        intent.putExtra("book", book);
                        AppLauncher.getInstance().startActivityForResult(BookDetailActivity.this, intent, 5);
                    }
                    break;
                case R.id.activity_book_detail_add_shelf_bt:
                    // Toggles shelf membership from the cached inShelf flag.
                    // updateShelfButton(true) then re-queries the shelf, relabels the button and
                    // posts the refresh event so other screens reload.
                    if (book != null) {
                        if (inShelf) {
                            shelfManager.deleteBook(BookDetailActivity.this, book.getId());
                        } else {
                            shelfManager.addBook(BookDetailActivity.this, book, true);
                        }
                        updateShelfButton(true);
                    }
                    break;

                case R.id.activity_book_detail_cache_bt:
                    // A book already on the shelf downloads straight away. Otherwise the download
                    // starts only when isShelfFull returns false, because a successful
                    // download also adds the book to the shelf.
                    if (book != null && (inShelf || !shelfManager.isShelfFull(BookDetailActivity.this, false))) {
                        CacheDownloader.getInstance().download(BookDetailActivity.this, String.valueOf(book.getId())
                                , book.getName(), true, new CacheDownloader.DownloadCallback() {

                                    @Override
                                    public void onComplete(boolean success) {
                                        // inShelf is read when the download finishes, not when it
                                        // started, so a book added meanwhile is not added twice.
                                        if (success && !inShelf) {
                                            shelfManager.addBook(BookDetailActivity.this, book, true);
                                        }
                                        updateShelfButton(true);
                                    }
                                });
                    }
                    break;
                case R.id.activity_book_detail_recommend_bt:
                    if (book != null) {
                        // Logged-out users are sent to LoginActivity and the break skips the
                        // recommend request entirely.
                        boolean logined = UserManager.getInstance().isLoggedIn();
                        if (!logined) {
                            Intent intent = new Intent(BookDetailActivity.this, LoginActivity.class);
                            AppLauncher.getInstance().startActivity(BookDetailActivity.this, intent);
                            break;
                        }
                        detailPresenter.recommendBook(String.valueOf(book.getId()), new JsonCallback() {

                            @Override
                            public void onSuccess(JSONObject data) {
                                try {
                                    // The server reply's data.result holds a number string. For
                                    // example, "-1" picks the not-logged-in text, "0" the
                                    // no-ticket text, and "3" fills the ticket text with "3". Any
                                    // other negative value keeps the generic failed text, and a
                                    // non-numeric value is caught with no toast.
                                    JSONObject array = data.optJSONObject("data");
                                    String value = array.optString("result");
                                    int result = Integer.parseInt(value);
                                    String txt = ResourceUtils.getString(BookDetailActivity.this, R.string.recommend_faild_txt);
                                    if (result == -1) {
                                        txt = ResourceUtils.getString(BookDetailActivity.this, R.string.recommend_faild_not_login_txt);
                                    } else if (result == 0) {
                                        txt = ResourceUtils.getString(BookDetailActivity.this, R.string.recommend_faild_no_ticket_txt);
                                    } else if (result > 0) {
                                        txt = ResourceUtils.getString(BookDetailActivity.this, R.string.recommend_ticket_txt, String.valueOf(result));
                                    }
                                    ToastUtils2.showToast(BookDetailActivity.this, txt);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(String msg) {
                                ToastUtils2.showToast(BookDetailActivity.this, msg);
                            }
                        });
                    }
                    break;
                case R.id.activity_book_detail_share_bt:
                    if (book != null) {
                        AppHelper.openBookChapter(BookDetailActivity.this, book.getName(), 2);
                    }
                    break;

                case R.id.activity_book_detail_error_bt:
                    if (book != null) {
                        // Fills the feedback template with the book name and hands it to
                        // AppHelper.openBookDetail with an empty second argument.
                        String params = ResourceUtils.getString(BookDetailActivity.this, R.string.problem_feedback_txt, book.getName());
                        AppHelper.openBookDetail(BookDetailActivity.this, params, "");
                    }
                    break;
                case R.id.activity_book_detail_comment_bt:
                // The action-bar comment button, the section header and the "more" footer all open
                // the same comment page.
                case R.id.book_detail_comment_more_layout:
                case R.id.comment_more_layout:
                    if (book != null) {
                        Intent intent1 = new Intent(BookDetailActivity.this, CommentWebActivity.class);
                        intent1.putExtra("id", book.getId());
                        intent1.putExtra("title", book.getName());
                        AppLauncher.getInstance().startActivity(BookDetailActivity.this, intent1);
                    }
                    break;
                case R.id.book_detail_new_chapter_layout: // 最新章节
                    try {
                        if (book != null) {
                            Intent intent = new Intent(BookDetailActivity.this, BookNovelDirActivity.class);
                            intent.putExtra("book", book);
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Expand/collapse toggle for the author's other works. The current label decides
                // the direction: if it reads the "more" text, the adapter gets the full
                // sameUserBooks list and the label becomes "pack up" with an up arrow. Otherwise
                // the list is cut back to the adapter's first three items and the label reverts to
                // "more" with a down arrow.
                case R.id.book_detail_author_book_more_layout: // 更多作者其他作品
                    try {
                        String txt = ResourceUtils.getString(BookDetailActivity.this, R.string.tips_more_txt);
                        int id = R.drawable.sjxq_down_arrow;
                        if (txt.equals(authorMoreText.getText())) {
                            authorBooksAdapter.clear();
                            authorBooksAdapter.addAll(sameUserBooks);
                            authorBooksAdapter.notifyDataSetChanged();
                            txt = ResourceUtils.getString(BookDetailActivity.this, R.string.tips_pack_up_txt);
                            id = R.drawable.sjxq_up_arrow;
                        } else {
                            List<Book.SameUserBooksNameBean> list = new ArrayList<Book.SameUserBooksNameBean>();
                            // The collapse path assumes at least three items. showAuthorBooks only
                            // shows this toggle when there are more than three, and any exception
                            // here is caught and printed.
                            list.add(authorBooksAdapter.getItem(0));
                            list.add(authorBooksAdapter.getItem(1));
                            list.add(authorBooksAdapter.getItem(2));
                            authorBooksAdapter.clear();
                            authorBooksAdapter.addAll(list);
                            authorBooksAdapter.notifyDataSetChanged();
                        }
                        authorMoreText.setText(txt);
                        // setCompoundDrawables does not size the drawable itself, so bounds are
                        // set from its minimum size first; without this the arrow would not show.
                        Drawable drawable = getResources().getDrawable(id);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        authorMoreText.setCompoundDrawables(null, null, drawable, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // "Change batch": draws a fresh random four from the full same-category pool. With
                // four or fewer books the same set is shown again.
                case R.id.book_detail_other_refresh: // 同类作品（点击换一批）
                    try {
                        if (sameCategoryBooks == null || sameCategoryBooks.size() <= 0) {
                            break;
                        }
                        sameCategoryAdapter.clear();
                        sameCategoryAdapter.addAll(pickRandomSameCategoryBooks());
                        sameCategoryAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };


    /**
     * Called by the ad layer when an insert ad closes. Only type 41 is handled. It hides the
     * banner container, shows the tag view in its place, sets the shared detailBannerDisabled flag
     * on AdConfigManager and destroys the banner controller.
     */
    private AdConfigManager.InsertAdCloseListener adListener = new AdConfigManager.InsertAdCloseListener() {
        @Override
        public void onInsertAdClosed(int type) {
            switch (type) {
                case 41:
                    try {
                        findViewById(R.id.adview_tag_siew).setVisibility(View.VISIBLE);
                        adLayout.setVisibility(View.GONE);
                        AdConfigManager.getInstance().detailBannerDisabled = true;
                        if (bannerAdHelper != null) {
                            bannerAdHelper.destroy();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Assigned in loadBannerAd only when a banner config exists, so adListener and the lifecycle
     * hooks may see it as null.
     */
    private View adLayout;
    private AdBannerController bannerAdHelper;


    /**
     * Starts as the intent's Book, which may carry only id, name and image when opened from a
     * related-book row. onBookLoaded replaces it with the full record.
     */
    private Book book;

    /**
     * Cached shelf membership. It is only as fresh as the last updateShelfButton call, which is
     * why resume and activity results call it again.
     */
    private boolean inShelf;
    private FancyButton addShelfButton;
    private LoadingView loadingView;

    private BookDetailPresenter detailPresenter;
    private CommentLoader chapterPresenter;

    // 图标
    private BookImageView coverImage;
    // 小说名
    private TextView nameText;
    // 作者
    private TextView authorText;
    // 内容介绍
    private ExpandableTextView introText;

    // 作者其他作品
    private RecyclerView authorBooksList;
    /**
     * Full list of the author's other books. The adapter may hold only its first three, and the
     * expand toggle reloads from this list.
     */
    private List<Book.SameUserBooksNameBean> sameUserBooks;
    private TextView authorOtherBooksText;
    // 作者其他作品查看更多
    private TextView authorMoreText;
    private SameUserBookAdapter authorBooksAdapter;

    // 小说分类及状态
    private TextView sourceText;
    // 小说更新时间
    private TextView lastUpdateText;
    // 小说更新的最新章节
    private TextView lastChapterText;

    // 同类别小说列表
    private RecyclerView sameCategoryList;
    /**
     * Full pool of same-category books. pickRandomSameCategoryBooks samples up to four from it on
     * first display and on each refresh click.
     */
    private List<Book.SameCategoryBooksNameBean> sameCategoryBooks;
    private SameCategoryBookAdapter sameCategoryAdapter;

    private StarBar starBar;
    private TextView scoreText;

    private RecyclerView commentList;
    private LinearLayout commentMoreLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: views are bound before loadBookData, whose callbacks and
        // updateShelfButton use them, and the banner container must also exist before loadBannerAd
        // looks it up.
        setContentView(R.layout.activity_book_detail);
        initViews();
        loadBookData();
        loadBannerAd();
    }

    /**
     * Builds the managers and presenters, reads the intent book, then starts detail loading,
     * comment loading and the hit count. Each call has its own try so a missing book or one
     * failing request does not stop the others. Finally it sets the shelf button without posting
     * an event.
     */
    private void loadBookData() {
        shelfManager = new BookShelfManager();
        detailPresenter = new BookDetailPresenter(this);
        chapterPresenter = new CommentLoader(this);

        book = (Book) getIntent().getSerializableExtra("book");
        try {
            // The book id is passed as a String here, while onReload passes the raw id.
            detailPresenter.loadBook(String.valueOf(book.getId()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            chapterPresenter.loadComments(book.getId(), book.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            detailPresenter.addHit(book.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateShelfButton(false);
    }

    /**
     * Relabels the shelf button and sets inShelf from whether a CollectBook exists for the current
     * book id. With notify true it also posts a ValueHolder named "refresh_shelf_book" on the
     * default EventBus. The whole body is guarded, so a null book simply leaves the button
     * unchanged.
     */
    private void updateShelfButton(boolean notify) {
        try {
            CollectBook collectBook = null;
            if (shelfManager != null) {
                collectBook = shelfManager.findBook(book.getId());
            }
            if (collectBook != null) {
                addShelfButton.setText(ResourceUtils.getString(this, R.string.txt_remove_bookshlef_txt));
                inShelf = true;
            } else {
                addShelfButton.setText(ResourceUtils.getString(this, R.string.txt_add_bookshlef_txt));
                inShelf = false;
            }
            if(notify) {
                ValueHolder holder = new ValueHolder();
                holder.setName("refresh_shelf_book");
                EventBus.getDefault().post(holder);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Events arriving through BaseActivity are ignored on this screen.
     */
    @Override
    protected void onEventCallback(ValueHolder valueHolder) {
    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.book_detail_actionbar, R.string.book_detail_txt);
        nameText = (TextView) findViewById(R.id.activity_book_detail_name_txt);
        authorText = (TextView) findViewById(R.id.activity_book_detail_author_txt);
        introText = (ExpandableTextView) findViewById(R.id.book_detail_intro_text);
        coverImage = (BookImageView) findViewById(R.id.activity_book_detail_icon);

        authorOtherBooksText = (TextView) findViewById(R.id.book_detail_author_othder_books_txt);

        sourceText = (TextView) findViewById(R.id.activity_book_detail_source_txt);
        lastUpdateText = (TextView) findViewById(R.id.activity_book_detail_newchapter_time_txt);
        lastChapterText = (TextView) findViewById(R.id.activity_book_detail_newchapter_title_txt);

        // The loading view starts in the loading state and stays there until showLoadFailed or
        // onBookLoaded changes it.
        loadingView = (LoadingView) findViewById(R.id.view_loadingview);
        loadingView.setType(LoadingView.LoadingState.loading);
        loadingView.setOnReloadListener(new LoadingView.OnReloadListener() {

            // Retry after a failure reloads the detail. Comments are fetched again only if none
            // were shown, so existing comments are not reloaded.
            @Override
            public void onReload() {
                try {
                    loadingView.setType(LoadingView.LoadingState.loading);
                    detailPresenter.loadBook(book.getId());
                    if (commentAdapter == null || commentAdapter.getCount() == 0) {
                        chapterPresenter.loadComments(book.getId(), book.getName());
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        scoreText = (TextView) findViewById(R.id.activity_book_detail_starbar_txt);
        starBar = (StarBar) findViewById(R.id.activity_book_detail_starbar);
        // setOpenStar(false) is applied before any score is set, and the star bar displays the
        // score rather than collecting a rating.
        starBar.setOpenStar(false);
        findViewById(R.id.activity_book_detail_starbar_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new BookDetailDialog(BookDetailActivity.this, book).show();
            }
        });

        authorBooksList = (RecyclerView) findViewById(R.id.book_detail_author_recyclerView);
        // Each list disables nested scrolling and uses a fully-measuring layout manager, so it
        // takes its full height inside the page's scroll container instead of scrolling on its
        // own.
        authorBooksList.setLayoutManager(new FullyLinearLayoutManager(this));
        authorBooksList.setHasFixedSize(true);
        authorBooksList.setNestedScrollingEnabled(false);

        sameCategoryList = (RecyclerView) findViewById(R.id.book_detail_recommend_recyclerView);
        // A four-column grid, which matches the four books chosen per batch by
        // pickRandomSameCategoryBooks.
        sameCategoryList.setLayoutManager(new GridLayoutManager(this, 4));
        sameCategoryList.setHasFixedSize(true);
        sameCategoryList.setNestedScrollingEnabled(false);

        commentList = (RecyclerView) findViewById(R.id.book_detail_comment_recyclerview);
        commentList.setLayoutManager(new FullyLinearLayoutManager(BookDetailActivity.this));
        commentList.addItemDecoration(new DividerItemDecoration(this, 1));
        commentList.setHasFixedSize(true);
        commentList.setNestedScrollingEnabled(false);
        findViewById(R.id.book_detail_comment_more_layout).setOnClickListener(clickListener);
        commentMoreLayout = (LinearLayout) findViewById(R.id.comment_more_layout);
        commentMoreLayout.setOnClickListener(clickListener);
        // The shared "more" footer layout is relabelled and recoloured here for the comments
        // section.
        TextView moreTxt = (TextView) commentMoreLayout.findViewById(R.id.item_more_bt);
        moreTxt.setText(getResources().getString(R.string.comment_more_txt));
        moreTxt.setTextColor(getResources().getColor(R.color.color_3498DB));

        findViewById(R.id.activity_book_detail_read_bt).setOnClickListener(clickListener);
        findViewById(R.id.activity_book_detail_recommend_bt).setOnClickListener(clickListener);
        findViewById(R.id.activity_book_detail_share_bt).setOnClickListener(clickListener);
        findViewById(R.id.activity_book_detail_error_bt).setOnClickListener(clickListener);
        findViewById(R.id.activity_book_detail_comment_bt).setOnClickListener(clickListener);
        // Kept as a field because updateShelfButton rewrites its label.
        addShelfButton = (FancyButton) findViewById(R.id.activity_book_detail_add_shelf_bt);
        addShelfButton.setOnClickListener(clickListener);
        findViewById(R.id.activity_book_detail_cache_bt).setOnClickListener(clickListener);

        findViewById(R.id.book_detail_author_book_more_layout).setOnClickListener(clickListener);
        authorMoreText = (TextView) findViewById(R.id.book_detail_author_book_more_txt);

        findViewById(R.id.book_detail_other_refresh).setOnClickListener(clickListener);

        findViewById(R.id.book_detail_new_chapter_layout).setOnClickListener(clickListener);

        adListRecyclerView = (RecyclerView) findViewById(R.id.book_detail_native_recyclerView);
        adListRecyclerView.setLayoutManager(new FullyLinearLayoutManager(this));
        adListRecyclerView.setHasFixedSize(true);
        adListRecyclerView.setNestedScrollingEnabled(false);
    }

    /**
     * Menu identifier consumed by BaseActivity. The value is passed through as is.
     */
    @Override
    protected int getToolBarMenuView() {
        return 10;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Opens MainActivity with type 1001 and finishes this screen, so back does not return
            // to the detail page.
            case R.id.book_detail_to_book_shelf:
                Intent intent = new Intent(BookDetailActivity.this, MainActivity.class);
                intent.putExtra("type", 1001);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            // Forces the shelf shortcut visible on every menu preparation. A missing item is
            // caught and printed.
            menu.findItem(R.id.book_detail_to_book_shelf).setVisible(true);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Called by the presenter when the detail request fails. The loading view then offers the
     * retry wired up in initViews.
     */
    @Override
    public void showLoadFailed() {
        if (loadingView != null) {
            loadingView.setType(LoadingView.LoadingState.failed);
        }
    }

    @Override
    public void onBookLoaded(Book bookinfo) {
        try {
            // Checked on the intent's book before it is replaced. The update matches CollectBook
            // rows by collectId, so it changes nothing when the book is not on the shelf.
            if(TextUtils.isEmpty(book.getFirstChapterId())) {
                ContentValues values = new ContentValues();
                values.put("firstChapterId", bookinfo.getFirstChapterId());
                values.put("lastCapterId", bookinfo.getLastChapterId());
                values.put("lastCapterName", bookinfo.getLastChapter());
                String lastTime = bookinfo.getLastTime();
                // Falls back to the update time when lastTime is empty, so the shelf always gets
                // some timestamp.
                values.put("lastUpdateTime", TextUtils.isEmpty(lastTime) ?
                        bookinfo.getUpdateTime() : lastTime);
                DataSupport.updateAll(CollectBook.class, values, "collectId = ?", bookinfo.getId());
                ValueHolder holder = new ValueHolder();
                holder.setName("refresh_shelf_book");
                // Tells listeners to reload the shelf after the stored chapter data changed.
                EventBus.getDefault().post(holder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(loadingView != null) {
            loadingView.setType(LoadingView.LoadingState.success);
        }
        this.book = bookinfo;
        try {
            BookImageLoader.displayCover(bookinfo.getImg(), coverImage);
        } catch (Exception e) {

        }
        try {
            nameText.setText(bookinfo.getName());
        } catch (Exception e) {

        }
        try {
            authorText.setText(ResourceUtils.getString(this, R.string.book_detail_author_txt) + bookinfo.getAuthor());
        } catch (Exception e) {

        }
        try {
            // The score is halved for the star bar; a score of 8 gives 4 stars. The text shows the
            // raw score followed by its suffix string. book already refers to bookinfo at this
            // point.
            starBar.setStarMark(book.getBookVote().getScore() / 2.0F);
            scoreText.setText(book.getBookVote().getScore() + ResourceUtils.getString(this, R.string.book_detail_score_txt));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            authorOtherBooksText.setText(ResourceUtils.getString(this, R.string.book_detail_author_book_txt, bookinfo.getAuthor()));
        } catch (Exception e) {

        }

        try {
            sourceText.setText(ResourceUtils.getString(this, R.string.book_detail_category_txt) + bookinfo.getCName() + "  |  " + bookinfo.getBookStatus());
        } catch (Exception e) {

        }
        try {
            lastUpdateText.setText(bookinfo.getLastTime());
        } catch (Exception e) {

        }

        try {
            lastChapterText.setText(bookinfo.getLastChapter());
        } catch (Exception e) {

        }

        try {
            introText.setText(bookinfo.getDesc());
        } catch (Exception e) {

        }
        try {
            showSameCategoryBooks(bookinfo.getSameCategoryBooks());
        } catch (Exception e) {
        }
        try {
            showAuthorBooks(bookinfo.getSameUserBooks());
        } catch (Exception e) {

        }
        try {
            GenderManager.getInstance().recordBook(book);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setupAdList();
    }

    /**
     * Builds one placeholder Book per enabled native ad slot, in order 1, 2, 3, with its id set to
     * the matching AppKeys constant for the adapter to render. The ad section becomes visible only
     * when at least one slot is enabled, and a new adapter is made on each call.
     */
    private void setupAdList() {
        try {
            adListAdapter = new BookAdAdapter(this);
            if (AdConfigManager.getInstance().isBinfoLast1Shown()) {
                Book bannerAd = new Book();
                bannerAd.setId(AppKeys.bookDetailNativeAd1);
                adListAdapter.add(bannerAd);
            }
            if (AdConfigManager.getInstance().isBinfoLast2Shown()) {
                Book bannerAd = new Book();
                bannerAd.setId(AppKeys.bookDetailNativeAd2);
                adListAdapter.add(bannerAd);
            }
            if (AdConfigManager.getInstance().isBinfoLast3Shown()) {
                Book bannerAd = new Book();
                bannerAd.setId(AppKeys.bookDetailNativeAd3);
                adListAdapter.add(bannerAd);
            }
            if (adListAdapter.getCount() > 0) {
                findViewById(R.id.book_detail_adlist_layout).setVisibility(View.VISIBLE);
                adListRecyclerView.setAdapter(adListAdapter);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the full author list and shows at most its first three entries. The "more" toggle
     * appears only when there are more than three. The section becomes visible only for a
     * non-empty list; a null list throws and is caught, leaving the section hidden.
     */
    public void showAuthorBooks(List<Book.SameUserBooksNameBean> bookList) {
        try {
            if(bookList.size() > 0) {
                findViewById(R.id.book_detail_author_layout).setVisibility(View.VISIBLE);
            }
            sameUserBooks = bookList;
            authorBooksAdapter = new SameUserBookAdapter(this);
            if (bookList.size() > 3) {
                List<Book.SameUserBooksNameBean> list = new ArrayList<Book.SameUserBooksNameBean>();
                list.add(bookList.get(0));
                list.add(bookList.get(1));
                list.add(bookList.get(2));
                authorBooksAdapter.addAll(list);
                findViewById(R.id.book_detail_author_book_more_layout).setVisibility(View.VISIBLE);
            } else {
                authorBooksAdapter.addAll(bookList);
            }
            authorBooksList.setAdapter(authorBooksAdapter);
            authorBooksAdapter.attachItemClick(new LoadMoreAdapter.ItemClickListener() {

                // Opens another detail screen with a Book holding only id, name and image. That
                // screen fetches the rest through loadBook.
                @Override
                public void onItemClick(View view, int position) {
                    try {
                        Book.SameUserBooksNameBean data = (Book.SameUserBooksNameBean) authorBooksAdapter.getItem(position);
                        Book book = new Book();
                        book.setId(data.getId());
                        book.setName(data.getName());
                        book.setImg(data.getImg());
                        Intent intent = new Intent(getContext(), BookDetailActivity.class);
                        intent.putExtra("book", book);
                        AppLauncher.getInstance().startActivity(getContext(), intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the full same-category pool and shows a random pick of up to four. The section is
     * shown only for a non-empty list, and a null list is caught and leaves it hidden.
     */
    public void showSameCategoryBooks(List<Book.SameCategoryBooksNameBean> bookList) {
        try {
            if(bookList.size() > 0) {
                findViewById(R.id.book_detail_same_layout).setVisibility(View.VISIBLE);
            }
            sameCategoryBooks = bookList;
            sameCategoryAdapter = new SameCategoryBookAdapter(this);
            sameCategoryAdapter.addAll(pickRandomSameCategoryBooks());
            sameCategoryList.setAdapter(sameCategoryAdapter);
            sameCategoryAdapter.attachItemClick(new LoadMoreAdapter.ItemClickListener() {

                @Override
                public void onItemClick(View view, int position) {
                    try {
                        Book.SameCategoryBooksNameBean data = (Book.SameCategoryBooksNameBean) sameCategoryAdapter.getItem(position);
                        Book book = new Book();
                        book.setId(data.getId());
                        book.setName(data.getName());
                        book.setImg(data.getImg());
                        Intent intent = new Intent(getContext(), BookDetailActivity.class);
                        intent.putExtra("book", book);
                        AppLauncher.getInstance().startActivity(getContext(), intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showComments(final List<CommentItem> list) {
        // Posted to the UI thread, so the loader may call back from any thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The list and its "more" footer are shown only when comments exist, and they
                    // are never hidden again by a later empty result.
                    if (list.size() > 0) {
                        commentList.setVisibility(View.VISIBLE);
                        commentMoreLayout.setVisibility(View.VISIBLE);
                    }
                    // The first result creates the adapter and binds the row click listener. Later
                    // results, such as after a reload, replace its contents in place.
                    if (commentAdapter == null) {
                        commentAdapter = new CommentAdapter(BookDetailActivity.this, 3);
                        commentAdapter.addAll(list);
                        commentList.setAdapter(commentAdapter);
                        commentAdapter.setOnInViewClickListener(R.id.item_comment_time_txt, commentClickListener);
                    } else {
                        commentAdapter.clear();
                        commentAdapter.addAll(list);
                        commentAdapter.notifyDataSetChanged();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns four distinct random books when the pool has more than four, otherwise the pool list
     * itself. isExist marks indices already taken and rerolls until a free one comes up. With 10
     * books the first draw always succeeds and the fourth has 7 of 10 free indices. The loop
     * always ends because count > 4 leaves free indices on every pass. A null pool is caught and
     * gives an empty list.
     */
    private List<Book.SameCategoryBooksNameBean> pickRandomSameCategoryBooks() {
        List<Book.SameCategoryBooksNameBean> booksList = new ArrayList<Book.SameCategoryBooksNameBean>();
        try {
            int count = sameCategoryBooks.size();
            if (count > 4) {
                Random random = new Random();
                boolean[] isExist = new boolean[count];
                for (int i = 0; i < 4; i++) {
                    int randomIndex = 0;
                    do {
                        randomIndex = random.nextInt(count);
                    } while(isExist[randomIndex] == true);
                    isExist[randomIndex] = true;
                    booksList.add(sameCategoryBooks.get(randomIndex));
                }
            } else {
                booksList = sameCategoryBooks;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return booksList;
    }

    /**
     * Sets up the top banner only when AdConfigManager both allows it and supplies a config. The
     * controller is reused if it already exists. Only when init succeeds is the container sized to
     * the configured banner height, shown, and the tag view hidden.
     */
    private void loadBannerAd() {
        try {
            if (AdConfigManager.getInstance().isDetailBannerShown()) {
                JSONObject joData = AdConfigManager.getInstance().getDetailBannerConfig();
                if (joData != null) {
                    adLayout = findViewById(R.id.adview_layout);
                    if (bannerAdHelper == null) {
                        bannerAdHelper = new AdBannerController();
                    }
                    if (bannerAdHelper.init(adLayout, this, joData, adListener)) {
                        adLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                AdConfigManager.getInstance().getBannerHeightPx()));
                        findViewById(R.id.adview_tag_siew).setVisibility(View.GONE);
                        adLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            // Matches the request code used for the reader, which may have added or removed the
            // book from the shelf.
            case 5:
                updateShelfButton(false);
                break;
        }
    }

    /**
     * Resumes both ad kinds if they exist. Shelf state is recomputed without an event because it
     * may have changed on another screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (bannerAdHelper != null) {
            bannerAdHelper.onResume();
        }
        if (adListAdapter != null) {
            adListAdapter.resumeAd();
        }
        updateShelfButton(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bannerAdHelper != null) {
            bannerAdHelper.onPause();
        }
        if (adListAdapter != null) {
            adListAdapter.pauseAd();
        }
    }

    /**
     * Releases the banner and native ads. Either may be null if loading never reached the point
     * that creates it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bannerAdHelper != null) {
            bannerAdHelper.destroy();
        }
        if (adListAdapter != null) {
            adListAdapter.destroyAd();
        }
    }
}
