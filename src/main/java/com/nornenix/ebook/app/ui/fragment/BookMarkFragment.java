/*
 * Lists the bookmarks of one book and lets the user jump to a bookmark or delete several at once.
 * loadBookmarks creates the adapter and presenter on first use, then runs
 * ChapterPresenter.loadBookMarks on a background executor. The presenter answers through
 * showBookMarks, which hands the list to the main-thread handler. A long press enters edit mode;
 * taps then toggle selections keyed by book, chapter and page, and the delete action removes the
 * selected marks through the presenter. After each list change a "refresh_bookmark_tablayout"
 * ValueHolder is posted on EventBus. Outside edit mode a tap reports the chapter and page to the
 * StringListener.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.adapter.holder.BaseViewHolder;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookMark;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.listener.StringListener;
import com.nornenix.ebook.app.presenter.ChapterPresenter;
import com.nornenix.ebook.app.view.BookMarkView;
import com.nornenix.ebook.app.ui.BaseListFragment2;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.utils.date.DateUtils;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BookMarkFragment extends BaseListFragment2<BookMark> implements BookMarkView {

    private EasyRecyclerView recyclerView;
    private BookmarkAdapter bookmarkAdapter;
    private ChapterPresenter presenter;
    private LinearLayout removeLayout;
    private LinearLayout loadingLayout;
    private Button deleteButton;
    private Button selectAllButton;
    /**
     * The latest load. It is kept so the next loadBookmarks call can cancel it.
     */
    private AsyncTask<Void, Void, Void> loadTask;
    /**
     * Static, so every instance of this fragment shares one background thread.
     */
    private static final Executor LOAD_EXECUTOR = Executors.newSingleThreadExecutor();

    private String bookId;
    private StringListener listener;
    private Book book;
    /**
     * Zero means no theme colour has been chosen; bind then keeps the layout's own text colours.
     */
    private int titleColor;
    private int contentColor;
    private boolean nightMode;

    /**
     * Bound to the looper of the thread that constructs the fragment. showBookMarks posts to it
     * from the load thread.
     */
    protected Handler handler = new Handler();

    /**
     * The edit_delete_bt button, labelled with the cancel text in initViews, leaves edit mode and
     * hides the bar. The edit_select_all_bt button deletes the selected marks.
     */
    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {
            switch (v.getId()) {
                case R.id.edit_delete_bt:
                    if (bookmarkAdapter != null) {
                        bookmarkAdapter.setEditMode(false);
                    }
                    hideEditLayout();
                    break;
                case R.id.edit_select_all_bt:
                    if (bookmarkAdapter != null) {
                        bookmarkAdapter.deleteSelected();
                    }
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book_mark, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
    }

    /**
     * Expects initViews to have run, since the adapter is attached to recyclerView and updateTheme
     * uses removeLayout. Does nothing while the fragment has no activity.
     */
    public void loadBookmarks(Book book) {
        if (getActivity() != null) {
            this.book = book;
            this.bookId = book.getId();
            if (bookmarkAdapter == null) {
                bookmarkAdapter = new BookmarkAdapter(getActivity());
                initAdapter(recyclerView, bookmarkAdapter, false, false);
                initListeners();
                // A night mode set before the adapter existed was only stored, so it is applied
                // here. Day mode needs nothing, because zero colours leave the layout defaults in
                // place.
                if (nightMode) {
                    updateTheme(nightMode);
                }
            }
            if (presenter == null) {
                presenter = new ChapterPresenter(this);
            }

            // A new task is started on every call, and the earlier task is cancelled. The own
            // executor runs loads one after another without queuing behind other AsyncTasks.
            if (loadTask != null) {
                // cancel(false) does not interrupt a load already inside the presenter. A
                // cancelled task skips onPostExecute, so hiding the loading view falls to the
                // newer task.
                loadTask.cancel(false);
            }
            loadTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    showLoading();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    return loadInBackground(params);
                }

                protected Void loadInBackground(Void... args) {
                    // Runs off the main thread; results come back through showBookMarks, which
                    // posts to the handler.
                    presenter.loadBookMarks(bookId);
                    return null;
                }

                @Override
                protected void onPostExecute(Void bookmarks) {

                    onLoaded(bookmarks);
                }

                protected void onLoaded(Void bookmarks) {
                    super.onPostExecute(bookmarks);

                    hideLoading();
                }
            };
            loadTask.executeOnExecutor(LOAD_EXECUTOR);
        }

    }

    /**
     * A long press only opens the edit bar when not already editing. Returning true consumes the
     * press.
     */
    private void initListeners() {
        bookmarkAdapter.setOnItemLongClickListener(new BaseListAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(int position) {
                if (!bookmarkAdapter.isEditMode())
                    showEditLayout();

                return true;
            }
        });
        bookmarkAdapter.setOnItemClickListener(this);
    }

    /**
     * The count is appended with no separator. For example, five bookmarks give the book_mark_txt
     * label directly followed by "5". Before any load, the label has no count.
     */
    public String getTitle() {
        String title = ResourceUtils.getString(getActivity(), R.string.book_mark_txt);
        if (bookmarkAdapter != null)
            title += bookmarkAdapter.getCount();
        return title;
    }

    private void initViews() {
        recyclerView = (EasyRecyclerView) getView().findViewById(R.id.easy_recyclerview);
        removeLayout = (LinearLayout) getView().findViewById(R.id.fragment_book_novel_dir_remove_layout);
        loadingLayout = (LinearLayout) getView().findViewById(R.id.loading_layout);
        deleteButton = (Button) getView().findViewById(R.id.edit_delete_bt);
        deleteButton.setOnClickListener(clickListener);
        deleteButton.setText(ResourceUtils.getString(getActivity(), R.string.main_cancel));
        selectAllButton = (Button) getView().findViewById(R.id.edit_select_all_bt);
        selectAllButton.setOnClickListener(clickListener);

        // Sets the plain delete label before anything is selected.
        updateDeleteButton(0);
    }

    /**
     * Before loadBookmarks has created the adapter, the flag is only stored and applied later.
     */
    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        if (bookmarkAdapter != null) {
            updateTheme(nightMode);
        }
    }

    // Dark colours for night mode, the regular palette otherwise
    private void updateTheme(boolean nightMode) {
        if (nightMode) {
            titleColor = Color.parseColor("#A1A1A1");
            contentColor = Color.parseColor("#888888");
            removeLayout.setBackgroundColor(Color.parseColor("#1D1D1D"));
        } else {
            titleColor = getResources().getColor(R.color.color_333333);
            contentColor = getResources().getColor(R.color.color_666666);
            removeLayout.setBackgroundColor(getResources().getColor(R.color.main_bg_color));
        }
        bookmarkAdapter.notifyDataSetChanged();
    }

    /**
     * For example, 0 shows the main_delete text, while 3 shows main_delete_batch formatted with
     * "3".
     */
    private void updateDeleteButton(int selectCount) {
        if (selectCount == 0) {
            selectAllButton.setText(ResourceUtils.getString(getActivity(), R.string.main_delete));
        } else {
            selectAllButton.setText(ResourceUtils.getString(getActivity(), R.string.main_delete_batch, String.valueOf(selectCount)));
        }
    }

    /**
     * Reports false until an adapter exists.
     */
    public boolean isEditMode() {
        return bookmarkAdapter == null ? false : bookmarkAdapter.isEditMode();
    }

    public void setCallback(StringListener listener) {
        this.listener = listener;
    }

    public void showLoading() {
        try {
            loadingLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showChapters(List<ChapterBean> chapters) {

    }

    @Override
    public void showBookMarks(final List<BookMark> bookmarks) {
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bookmarkAdapter.clear();
                    bookmarkAdapter.addAll(bookmarks);
                    bookmarkAdapter.notifyDataSetChanged();
                    // Posted after the update, so listeners reading getTitle see the new count.
                    postRefreshEvent();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showEmptyView() {

    }

    @Override
    public void hideLoading() {
        try {
            loadingLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onEventCallback(ValueHolder holder) {

    }

    @Override
    public void onItemClick(int position) {
        try {
            BookMark mark = bookmarkAdapter.getItem(position);
            // In edit mode a tap toggles selection. Otherwise, the listener gets the chapter id
            // and the page parsed as an int; a non-numeric page throws, and the exception is
            // caught and printed.
            if (bookmarkAdapter.isEditMode()) {
                bookmarkAdapter.toggleSelect(mark);
            } else {
                if (listener != null && mark != null) {
                    listener.onTextAt(mark.getChapterId(), Integer.parseInt(mark.getReadPage()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subscribers are told the bookmark list changed, for example so a tab title built from
     * getTitle can pick up the new count.
     */
    private void postRefreshEvent() {
        ValueHolder holder = new ValueHolder();
        holder.setName("refresh_bookmark_tablayout");
        EventBus.getDefault().post(holder);
    }

    public void showEditLayout() {
        try {
            // The bar opens only when there is at least one bookmark, and the delete label is
            // reset to the zero-selection text.
            if (bookmarkAdapter.getCount() != 0) {
                updateDeleteButton(0);
                removeLayout.setVisibility(View.VISIBLE);
                if (bookmarkAdapter != null) {
                    bookmarkAdapter.setEditMode(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideEditLayout() {
        try {
            removeLayout.setVisibility(View.GONE);
            if (bookmarkAdapter != null) {
                bookmarkAdapter.setEditMode(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops any list update still queued by showBookMarks, so a load finishing after destroy
        // does not touch the adapter.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Holds edit mode and the current selection, and draws each row's tick from them.
     */
    private class BookmarkAdapter extends BaseListAdapter<BookMark> {
        private boolean editMode;
        /**
         * Keyed by keyOf, so two BookMark objects with the same book, chapter and page count as
         * one selection.
         */
        private Map<String, BookMark> selectedMarks = new HashMap<>();

        public BookmarkAdapter(Context context) {
            super(context);
        }

        @Override
        protected int itemViewType(int position) {
            return 0;
        }

        @Override
        public BaseViewHolder OnCreateViewHolder(final ViewGroup parent, final int viewType) {
            return new BaseViewHolder<BookMark>(parent, R.layout.item_bookmark_view) {
                @Override
                public void bind(BookMark bookmark) {
                    super.bind(bookmark);

                    TextView titleTV = (TextView) self.getView(R.id.item_bookmark_list_title_txt);
                    titleTV.setText(bookmark.getName());

                    TextView contentTV = (TextView) self.getView(R.id.item_bookmark_list_content_txt);
                    contentTV.setText(bookmark.getContent());

                    TextView saveTimeTV = (TextView) self.getView(R.id.item_bookmark_list_time_txt);
                    // The save time is parsed as a long before formatting; a non-numeric value
                    // throws inside bind.
                    saveTimeTV.setText(DateUtils.format(Long.parseLong(bookmark.getSaveTime())));

                    if (titleColor != 0)
                        titleTV.setTextColor(titleColor);

                    if (contentColor != 0) {
                        contentTV.setTextColor(contentColor);
                        saveTimeTV.setTextColor(contentColor);
                    }

                    ImageView selectImageView = (ImageView) self.getView(R.id.item_bookmark_select_image);

                    // The tick image is shown only in edit mode. Its selected or unselected
                    // drawable is chosen from the selection map.
                    if (editMode) {
                        selectImageView.setVisibility(View.VISIBLE);
                    } else {
                        selectImageView.setVisibility(View.GONE);
                    }

                    if (selectedMarks.containsKey(keyOf(bookmark))) {
                        selectImageView.setImageResource(R.drawable.sj_hook_select);
                    } else {
                        selectImageView.setImageResource(R.drawable.sj_hook);
                    }
                }
            };
        }

        /**
         * Leaving edit mode clears the selection, so entering it again starts with nothing ticked.
         */
        public void setEditMode(boolean editMode) {
            try {
                this.editMode = editMode;
                if (!editMode) {
                    selectedMarks.clear();
                }
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public boolean isEditMode() {
            return editMode;
        }

        /**
         * Each toggle redraws the list and updates the delete label with the new count. For
         * example, selecting two marks shows the batch text with "2".
         */
        public void toggleSelect(BookMark mark) {
            try {
                String key = keyOf(mark);
                if (selectedMarks.containsKey(key)) {
                    selectedMarks.remove(key);
                } else {
                    selectedMarks.put(key, mark);
                }

                notifyDataSetChanged();

                updateDeleteButton(selectedMarks.size());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Each selected mark is deleted through the presenter and removed from the list.
         * Afterwards the selection is emptied, the label returns to the zero text, and the refresh
         * event is posted. Edit mode stays on.
         */
        public void deleteSelected() {
            try {
                for (Map.Entry<String, BookMark> selected : selectedMarks.entrySet()) {
                    BookMark mark = selected.getValue();
                    presenter.deleteBookMark(mark);
                    bookmarkAdapter.remove(mark);
                }
                if (bookmarkAdapter != null)
                    bookmarkAdapter.notifyDataSetChanged();

                selectedMarks.clear();
                updateDeleteButton(selectedMarks.size());

                postRefreshEvent();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Identifies a bookmark by book, chapter and page
        private String keyOf(BookMark mark) {
            return mark.getNovelId() + "-" + mark.getChapterId() + "-" + mark.getReadPage();
        }
    }
}
