/*
 * Shows a book's chapter list in a fast-scroll RecyclerView, loads it through ChapterPresenter on
 * a background task, and opens or reports the chapter the reader taps. setBookInfo must run before
 * loading, because bookId and currentChapterId come from it. The presenter returns the list
 * through showChapters, which posts to the handler to fill the adapter and scroll near the current
 * chapter, and hideLoading or onLoadComplete hides the spinner. Scroll listeners keep a pinned
 * volume title in step with the first visible row, and hide cached-chapter marks while the list
 * moves.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.adapter.holder.BaseViewHolder;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.app.AppLauncher;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookMark;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.listener.StringListener;
import com.nornenix.ebook.app.presenter.ChapterPresenter;
import com.nornenix.ebook.app.view.BookMarkView;
import com.nornenix.ebook.app.ui.BaseListFragment;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.ChapterSaver;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.ToastUtils2;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.widget.easyrv.EasyFastScrollRecyclerView;
import com.nornenix.ebook.app.widget.fastscroll.FastScrollStateListener;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.litepal.crud.DataSupport;

public class ChapterListFragment extends BaseListFragment<ChapterBean> implements BookMarkView {
    private Book book;
    /**
     * When true, loading waits for onActivityCreated, and a tap launches BookReadActivity instead
     * of calling chapterSelectListener.
     */
    private boolean fromBookDetail;
    private LinearLayout titleLayout;
    private TextView titleText;
    private StringListener chapterSelectListener;

    /**
     * Bound to the Looper of the thread that creates the fragment; showChapters posts its UI work
     * here, and onDestroy clears the queue.
     */
    protected Handler handler = new Handler();

    private EasyFastScrollRecyclerView chapterList;
    private ChapterAdapter adapter;
    private ChapterPresenter presenter;

    /**
     * Set by showChapters to the position of currentChapterId, then lowered by two to become the
     * scroll target; keeps its last value when no chapter matches.
     */
    private int currentChapterIndex;
    private String currentChapterId;

    /**
     * Set in the load task when the CollectBook row has fileType 1, and never set back to false;
     * onItemClick then opens only chapters that ChapterSaver reports cached.
     */
    private boolean isImported;
    private String bookId;
    private boolean isNightMode;
    /**
     * True once setNightMode has been called, so loadChapters applies that choice instead of
     * reading the saved night-mode setting.
     */
    private boolean themeSet;

    /**
     * True while the fast-scroll thumb is dragged; the RecyclerView scroll listener skips its work
     * then, and the thumb's start and end callbacks handle marks and title instead.
     */
    private boolean isScrolling;
    private int firstVisiblePosition;
    /**
     * Stops a second load task from starting while one runs; it is set in onPreExecute and cleared
     * in onPostExecute, both on the UI thread.
     */
    private boolean isLoading;

    private AsyncTask<Void, Void, Void> loadTask;
    private LinearLayout loadingLayout;

    /**
     * These color fields stay 0 until applyTheme runs; bind treats readTextColorValue == 0 as no
     * theme applied and falls back to the adapter's resource colors.
     */
    private int unreadTextColor;
    private int groupBgColor;
    private int readTextColorValue;

    private int groupTextColor;
    /**
     * Starts at -1, so the first onScrolled pass always counts as a new first row and resets the
     * title margin and text.
     */
    private int lastFirstVisible = -1;
    private RecyclerView.LayoutManager layoutManager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book_novel_dir, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews has to run first because loadChapters uses chapterList; in the detail-screen
        // case setBookInfo skips loading, so it starts here.
        initViews();
        if (fromBookDetail) {
            loadChapters();
        }
    }

    private void initViews() {
        chapterList = (EasyFastScrollRecyclerView) getView().findViewById(R.id.easy_recyclerview);
        // setupListeners reads chapterList, so it must follow that lookup; the adapter is only
        // used later, inside the callbacks.
        setupListeners();
        loadingLayout = (LinearLayout) getView().findViewById(R.id.loading_layout);
        titleLayout = (LinearLayout) getView().findViewById(R.id.fragment_book_novel_dir_title_layout);
        titleText = (TextView) getView().findViewById(R.id.fragment_book_novel_dir_title_txt);
    }

    /**
     * book must be non-null because getId() is called on it; outside the detail screen, loading
     * starts at once, and loadChapters returns early if the fragment has no activity yet.
     */
    public void setBookInfo(boolean fromBookDetail, Book book, String currentChapterId) {
        this.fromBookDetail = fromBookDetail;
        this.book = book;
        this.currentChapterId = currentChapterId;
        this.bookId = this.book.getId();

        if (!fromBookDetail) {
            loadChapters();
        }
    }

    /**
     * The presenter and adapter are built once, the theme is chosen, and a background task then
     * asks the presenter for the chapters; errors during setup are printed and loading still goes
     * ahead.
     */
    public void loadChapters() {
        try {
            if (getActivity() == null) {
                return;
            }

            if (presenter == null) {
                presenter = new ChapterPresenter(this);
            }

            // The theme comes from setNightMode if it was called, else from the saved night-mode
            // setting; when neither applies, no theme colors are set and rows use resource colors.
            if (adapter == null && getActivity() != null) {
                adapter = new ChapterAdapter(getActivity());
                chapterList.setAutoAddItem(false);
                initAdapter(chapterList, adapter, false, false);
                if(themeSet) {
                    applyTheme();
                }
                else {
                    if(AppContext.getInstance().loadNightMode()) {
                        this.isNightMode = true;
                        applyTheme();
                    }
                }
                adapter.setOnItemClickListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // executeOnExecutor runs onPreExecute on the calling thread, so isLoading is already true
        // when this method returns, and a repeat call before the task finishes is ignored.
        if (!this.isLoading) {
            loadTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    showLoading();
                    isLoading = true;
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        // LitePal query for the collected-book row with this id; a failed query is
                        // printed and the book counts as not imported.
                        CollectBook collectBook = DataSupport.where("collectId = ?", bookId).findFirst(CollectBook.class);
                        if (collectBook != null && collectBook.getFileType() == 1) {
                            isImported = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // This runs on the background thread, so the presenter's callbacks
                    // (showChapters, hideLoading) may arrive off the UI thread. They post
                    // back to the UI thread themselves.
                    if (presenter != null && !TextUtils.isEmpty(bookId)) {
                        presenter.refreshChapters(bookId, isImported);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    isLoading = false;
                }
            };
            // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
            // waiting in the default serial queue.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The count is appended directly after the catalogue string; with 120 rows the result is that
     * string followed by "120", and before the adapter exists it is the string alone.
     */
    public String getTitle() {
        String title = ResourceUtils.getString(getActivity(), R.string.book_catalogue_txt);
        if(adapter != null) {
            title += adapter.getCount();
        }

        return title;
    }

    /**
     * 书签有变化时重绘目录
     */
    public void refreshBookmarks() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setOnChapterSelectListener(StringListener listener) {
        this.chapterSelectListener = listener;
    }

    /**
     * If the adapter does not exist yet, nothing is drawn now; loadChapters applies these colors
     * later because themeSet is true.
     */
    public void setNightMode(boolean nightMode) {
        this.themeSet = true;
        this.isNightMode = nightMode;
        if(adapter != null) {
            applyTheme();
        }
    }

    /**
     * Fills the color fields, styles the pinned title, then redraws every row so bind picks up the
     * new colors; titleLayout, titleText and adapter must already exist.
     */
    private void applyTheme() {
        if(isNightMode) {
            groupTextColor = Color.parseColor("#FFFFFF");
            groupBgColor = Color.parseColor("#928278");
            unreadTextColor = Color.parseColor("#999999");

            titleLayout.setBackgroundColor(groupBgColor);
            readTextColorValue = Color.parseColor("#888888");
            titleText.setTextColor(groupTextColor);
        }
        else {
            groupTextColor = Color.parseColor("#454545");
            groupBgColor = Color.parseColor("#CEC8C0");
            unreadTextColor = Color.parseColor("#999999");

            titleLayout.setBackgroundColor(groupBgColor);
            readTextColorValue = Color.parseColor("#454545");
            titleText.setTextColor(readTextColorValue);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onEventCallback(ValueHolder valueHolder) {
    }

    /**
     * May be called off the UI thread: the index search runs on the caller's thread, and view work
     * is posted to the handler. A null or empty list changes nothing except the bookmark event
     * sent at the end.
     */
    @Override
    public void showChapters(final List<ChapterBean> chapters) {
        if (chapters != null && chapters.size() > 0) {
            try {
                int size = chapters.size();
                for(int i=0;i<size;i++) {
                    ChapterBean itemBean = chapters.get(i);
                    // Each chapter's getOid() must be non-null; if currentChapterId is null, no
                    // chapter matches.
                    if(itemBean.getOid().equals(currentChapterId)) {
                        currentChapterIndex = i;
                        break;
                    }
                }

                // In the posted task, with the current chapter at index 10 the list scrolls to 8
                // with offset 0, and index 1 gives -1, which is clamped to 0. The field keeps the
                // lowered value. An index outside the list throws here; the exception is printed,
                // and title and scroll are skipped, but the data load below still runs.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ChapterBean chapterBean = chapters.get(currentChapterIndex);
                            if (chapterBean != null) {
                                if (!TextUtils.isEmpty(chapterBean.getRollName())) {
                                    titleText.setText(chapterBean.getRollName());
                                    titleLayout.setVisibility(View.VISIBLE);
                                }

                                // keep two rows above the current chapter visible
                                currentChapterIndex = currentChapterIndex-2;
                                ((LinearLayoutManager)chapterList.getRecyclerView().getLayoutManager())
                                        .scrollToPositionWithOffset(currentChapterIndex >= 0 ? currentChapterIndex : 0, 0);

                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The scroll is requested before the new data is in place; the adapter is
                        // emptied and refilled with the full list on every call.
                        adapter.clear();
                        adapter.addAll(chapters);
                        adapter.notifyDataSetChanged();
                    }
                });
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs on every call, even for an empty result.
        postBookmarkRefresh();
    }

    /**
     * Called when a fast scroll ends; if the first visible row has no volume name, the old title
     * stays.
     */
    private void updateTitleFromFirstVisible() {
        LinearLayoutManager llm = (LinearLayoutManager) chapterList.getRecyclerView().getLayoutManager();
        int firstPos = llm.findFirstVisibleItemPosition();
        ChapterBean cb = adapter.getItem(firstPos);
        if (cb != null && !TextUtils.isEmpty(cb.getRollName())) {
            titleText.setText(cb.getRollName());
            titleLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showBookMarks(List<BookMark> bookMarks) {
    }

    public void onLoadComplete() {
        hideLoading();
    }

    /**
     * Broadcasts a ValueHolder named "refresh_bookmark_tablayout" on the default EventBus.
     */
    private void postBookmarkRefresh() {
        ValueHolder valueHolder = new ValueHolder();
        valueHolder.setName("refresh_bookmark_tablayout");
        EventBus.getDefault().post(valueHolder);
    }

    /**
     * Uses one layout for every row: it holds both a group header and a chapter line, and bind
     * shows one and hides the other.
     */
    private class ChapterAdapter extends BaseListAdapter<ChapterBean> {
        private boolean hideMarks = false;
        /**
         * Marks the current chapter in both themes.
         */
        private int highlightColor = Color.parseColor("#FFA500");
        /**
         * These resource colors apply only when no theme has been applied.
         */
        private int hasContentColor;
        private int noContentColor;

        public ChapterAdapter(Context context) {
            super(context);
            hasContentColor = context.getResources().getColor(R.color.color_3F3F3F);
            noContentColor = context.getResources().getColor(R.color.color_999999);
        }

        @Override
        public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
            return new BaseViewHolder<ChapterBean>(parent, R.layout.item_novel_chapter_view) {
                @Override
                public void bind(final ChapterBean itemBean) {
                    super.bind(itemBean);
                    LinearLayout titleLayout = self.getView(R.id.fragment_book_novel_dir_title_layout);
                    LinearLayout txtLayout = self.getView(R.id.fragment_book_novel_dir_txt_layout);
                    // Group rows take theme colors only after applyTheme has set them, and keep
                    // the layout's own colors otherwise.
                    if(itemBean.isGroup()) {
                        if(groupBgColor != 0) {
                            titleLayout.setBackgroundColor(groupBgColor);
                        }
                        titleLayout.setVisibility(View.VISIBLE);
                        txtLayout.setVisibility(View.GONE);
                        TextView titleText = self.getView(R.id.fragment_book_novel_dir_title_txt);
                        if(readTextColorValue != 0) {
                            titleText.setTextColor(groupTextColor);
                        }
                        titleText.setText(itemBean.getName());
                    }
                    else {
                        titleLayout.setVisibility(View.GONE);
                        txtLayout.setVisibility(View.VISIBLE);

                        TextView text2 = self.getView(R.id.item_novel_chapter_name);
                        text2.setText(itemBean.getName());
                        // Color order within a theme: the current chapter gets the highlight, then
                        // chapters with content get the read color, and all others get the unread
                        // color.
                        if(readTextColorValue != 0) {
                            if(itemBean.getOid().equals(currentChapterId)) {
                                text2.setTextColor(highlightColor);
                            }else{
                                if(itemBean.isHasContent()) {
                                    text2.setTextColor(readTextColorValue);
                                }else{
                                    text2.setTextColor(unreadTextColor);
                                }
                            }
                        }else{
                            if(itemBean.getOid().equals(currentChapterId)) {
                                text2.setTextColor(highlightColor);
                            }
                            else{
                                if(itemBean.isHasContent()) {
                                    text2.setTextColor(hasContentColor);
                                }
                                else{
                                    text2.setTextColor(noContentColor);
                                }
                            }
                        }

                        TextView image = self.getView(R.id.item_novel_chapter_image);
                        // The chapter id is stored on the mark view, so the idle-scroll listener
                        // can check cache state on visible rows without rebinding them.
                        image.setTag(itemBean.getOid());

                        // While hideMarks is set, ChapterSaver is not queried and the mark stays
                        // hidden.
                        if (!hideMarks) {
                            if (ChapterSaver.isChapterCached(bookId, itemBean.getOid())) {
                                image.setVisibility(View.VISIBLE);
                            } else {
                                image.setVisibility(View.GONE);
                            }
                        }else {
                            image.setVisibility(View.GONE);
                        }
                    }
                }
            };
        }

        @Override
        protected int itemViewType(int i) {
            return 0;
        }

        /**
         * Affects only rows bound after this call; callers notify or update visible rows
         * themselves.
         */
        public void setHideMarks(boolean hide) {
            this.hideMarks = hide;
        }
    }

    /**
     * 0 jumps to the top. Any other value jumps to the end. Scrolling and the title both use
     * count - 1, the last index.
     */
    public void scrollToEdge(int position) {
        try {
            if (position == 0) {
                chapterList.getRecyclerView().scrollToPosition(0);
                titleText.setText(adapter.getItem(0).getRollName());
            } else {
                int count = adapter.getCount();
                chapterList.getRecyclerView().scrollToPosition(count - 1);
                titleText.setText(adapter.getItem(count - 1).getRollName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the caller's thread; it is called from onPreExecute, on the UI thread.
     */
    public void showLoading() {
        try {
            loadingLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts to the UI thread because the presenter may call this from the background task; if the
     * fragment has no activity, the exception is printed.
     */
    @Override
    public void hideLoading() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingLayout.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The fast-scroll thumb and ordinary RecyclerView scrolling each have their own listener;
     * isScrolling keeps the second from acting while the thumb is in use.
     */
    private void setupListeners() {
        chapterList.getRecyclerView().setStateChangeListener(new FastScrollStateListener() {
            @Override
            public void onScrollStart() {
                isScrolling = true;
                adapter.setHideMarks(true);
            }

            @Override
            public void onScrollEnd() {
                isScrolling = false;
                adapter.setHideMarks(false);
                // A full rebind shows the marks again, then the title follows the new first row.
                adapter.notifyDataSetChanged();
                updateTitleFromFirstVisible();
            }
        });
        chapterList.getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (!isScrolling) {
                    switch(newState) {
                        case RecyclerView.SCROLL_STATE_IDLE:
                            try {
                                // On idle, marks are updated directly on the attached child views
                                // instead of rebinding the whole list.
                                adapter.setHideMarks(false);

                                int size = recyclerView.getChildCount();
                                for(int i=0;i<size;i++) {
                                    View view = recyclerView.getChildAt(i);
                                    TextView image = view.findViewById(R.id.item_novel_chapter_image);
                                    if(image != null && image.getTag() != null) {
                                        String chapterId = image.getTag().toString();
                                        if (ChapterSaver.isChapterCached(bookId, chapterId)) {
                                            image.setVisibility(View.VISIBLE);
                                        } else {
                                            image.setVisibility(View.GONE);
                                        }
                                    }else {
                                        image.setVisibility(View.GONE);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case RecyclerView.SCROLL_STATE_DRAGGING:
                            try {
                                // Dragging and settling hide marks on rows bound from here until
                                // the list goes idle.
                                adapter.setHideMarks(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case RecyclerView.SCROLL_STATE_SETTLING:
                            try {
                                adapter.setHideMarks(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                    }

                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Keeps a sticky volume header: the title shows the first visible row's volume and
                // is pushed up when the next row is a group header.
                if (!isScrolling) {
                    try {
                        if(layoutManager == null) {
                            layoutManager = chapterList.getRecyclerView().getLayoutManager();
                        }
                        LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
                        firstVisiblePosition = llm.findFirstVisibleItemPosition();

                        if(adapter != null && adapter.getCount() > 0) {
                            ChapterBean firstBean = adapter.getItem(firstVisiblePosition);
                            ChapterBean secondBean = adapter.getItem(firstVisiblePosition+1);

                            // Works only when both the first and second visible rows carry a
                            // volume name.
                            if(!TextUtils.isEmpty(firstBean.getRollName()) && !TextUtils.isEmpty(secondBean.getRollName()) ) {
                                // Margin and text are reset only when a different row has become
                                // first, so a push offset stays while that row is still on top.
                                if (firstVisiblePosition != lastFirstVisible) {
                                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) titleLayout.getLayoutParams();
                                    lp.topMargin = 0;
                                    titleLayout.setLayoutParams(lp);

                                    if (!TextUtils.isEmpty(firstBean.getRollName())) {
                                        titleText.setText(firstBean.getRollName());
                                    }
                                }

                                if(!firstBean.isGroup()) {
                                    if(secondBean.isGroup()) {
                                        // Child 1 is the row just below the first visible one, the
                                        // group header moving into the title's space. With a title
                                        // 48 px high and that row's top at 30, topMargin becomes
                                        // -18, and the title slides up by 18.
                                        View view = recyclerView.getChildAt(1); //这里注意用1，而不是0
                                        if(view != null) {
                                            int titleHeight = titleLayout.getHeight();
                                            int bottom = view.getTop();
                                            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) titleLayout.getLayoutParams();
                                            if (bottom <= titleHeight) {
                                                float pushedDistance = -(titleHeight-bottom);
                                                lp.topMargin = (int) pushedDistance;
                                                titleLayout.setLayoutParams(lp);
                                            }
                                        }
                                    }
                                }

                                // Remembers this first row, so the next pass can tell whether it
                                // changed.
                                lastFirstVisible = firstVisiblePosition;
                            }
                        }

                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Group rows ignore taps. For imported books, a chapter that is not cached shows a message
     * instead of opening. From the detail screen, the reader opens at this chapter; otherwise the
     * listener gets the chapter id, and with no listener nothing happens.
     */
    @Override
    public void onItemClick(int position) {
        ChapterBean chapterBean = adapter.getItem(position);
        if(!chapterBean.isGroup()) {
            if (isImported) {
                boolean imported = ChapterSaver.isChapterCached(bookId, chapterBean.getOid());
                if (!imported) {
                    ToastUtils2.show(getActivity(), ResourceUtils.getString(getActivity(), R.string.import_math_book_chapter_txt));
                    return;
                }
            }

            if (fromBookDetail) {
                if (book != null) {
                    Intent intent = new Intent(getActivity(), BookReadActivity.class);
                    intent.putExtra("book", book);
                    intent.putExtra("type", "detail_new_chapter");
                    intent.putExtra("readChapterId", chapterBean.getOid());
                    AppLauncher.getInstance().startActivity(getActivity(), intent);
                    return;
                }
            } else if (chapterSelectListener != null) {
                if (chapterBean != null) {
                    chapterSelectListener.onText(chapterBean.getOid());
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts a running task, and clearing the handler drops a pending
        // showChapters task, so neither touches views after destroy.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
        }

        handler.removeCallbacksAndMessages(null);
    }
}
