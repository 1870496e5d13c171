/*
 * Shows one ranked book list, page by page, for a category, type and period. loadData builds a
 * BookListPresenter with this fragment as its BookListView, and the presenter's answers arrive in
 * showBooks and showError. loadData runs from onActivityCreated for the week period, and otherwise
 * from setUserVisibleHint when the page becomes visible. onRefresh and onLoadMore set the page and
 * pass the stored query to the presenter. When the week ad is enabled, a placeholder Book is
 * spliced into the first page, and clicks on it are ignored.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfigManager;
import com.nornenix.ebook.app.adapter.BookDetailAdapter;
import com.nornenix.ebook.app.app.AppLauncher;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.presenter.BookListPresenter;
import com.nornenix.ebook.app.ui.BaseListFragment2;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.utils.AppKeys;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.view.BookListView;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.util.List;

public class BookListRecommendFragment2 extends BaseListFragment2<Book> implements BookListView {

    private EasyRecyclerView recyclerView;

    private BookDetailAdapter adapter;
    private BookListPresenter presenter;
    private String category, type, period;
    /**
     * Page of the last request. Page 1 replaces the adapter contents in showBooks. showError steps
     * the page back so a retry asks again: a failed page 3 leaves 2, and the next onLoadMore asks
     * for 3 again.
     */
    private int page = 1;
    private boolean isWeekPeriod;
    /**
     * Stays null unless the week list has its ad enabled; showBooks inserts it only into the first
     * page.
     */
    private Book adBook;
    /**
     * setUserVisibleHint calls loadData only while this is true. Any call while hidden clears it,
     * and so does the early week load.
     */
    private boolean firstLoad = true;

    /**
     * Query values are stored as arguments under the keys category, type and period, which
     * onActivityCreated and loadData read back.
     */
    public static BookListRecommendFragment2 newInstance(String category, String type, String period) {
        BookListRecommendFragment2 fragment = new BookListRecommendFragment2();
        Bundle args = new Bundle();
        args.putString("category", category);
        args.putString("type", type);
        args.putString("period", period);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_booklist_recommend, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initRecyclerView();
        firstLoad = true;
        isWeekPeriod = "week".equals(getArguments().getString("period"));
        if (isWeekPeriod) {
            loadData();
            firstLoad = false;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && firstLoad) {
            loadData();
        } else {
            firstLoad = false;
        }
    }

    private void initRecyclerView() {
        recyclerView = (EasyRecyclerView) getView().findViewById(R.id.easy_recyclerview);
    }

    /**
     * The adapter and presenter are null until this runs, so the lifecycle methods below check for
     * null. It ends by putting the list into its refreshing state.
     */
    private void loadData() {
        category = getArguments().getString("category");
        type = getArguments().getString("type");
        period = getArguments().getString("period");
        if (isWeekPeriod && AdConfigManager.getInstance().isTopWeekShown()) {
            // Placeholder entry where the ad is shown
            adBook = new Book();
            adBook.setId(AppKeys.headerListNativeKey);
        }
        presenter = new BookListPresenter(BookListRecommendFragment2.this);
        adapter = new BookDetailAdapter(getActivity(), AdConfigManager.getInstance().getTopWeekConfig());
        initAdapter(recyclerView, adapter, true, true);
        recyclerView.setRefreshing(true);
        adapter.setOnItemClickListener(this);
    }

    @Override
    protected void onEventCallback(ValueHolder valueHolder) {

    }

    @Override
    public void showError() {
        loaddingError();
        page--;
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // Reset before the request, so a refresh always reloads the first page and showBooks
        // clears the adapter.
        page = 1;
        presenter.loadBooks(category, type, period, page);
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        page++;
        presenter.loadBooks(category, type, period, page);
    }

    @Override
    public void showBooks(List<Book> books, boolean more) {
        recyclerView.setRefreshing(false);
        try {
            // With 5 books the ad goes to index 2: book, book, ad, book, book, book. With 2 books
            // it is appended at index 2. With 0 books none is added.
            if (page == 1) {
                adapter.clear();
                // Insert the ad entry as the third item, or last if the list is shorter
                if (adBook != null && books.size() > 0) {
                    if (books.size() < 3) {
                        books.add(adBook);
                    } else {
                        books.add(2, adBook);
                    }
                }
            }
            // When the presenter reports no further pages, load-more is stopped before the last
            // batch is added.
            if (!more) {
                adapter.stopMore();
            }
            adapter.addAll(books);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showBookElements(List<BookElement> bookLists, boolean more) {

    }

    @Override
    public void onItemClick(int position) {
        try {
            Book book = adapter.getItem(position);
            // Both ad placeholder ids are skipped, so tapping an ad row opens no detail screen.
            // Any other book is passed whole in the intent under the key book.
            if (!AppKeys.headerListNativeKey.equals(book.getId()) && !AppKeys.headerCoverNativeKey.equals(book.getId())) {
                Intent intent = new Intent(getActivity(), BookDetailActivity.class);
                intent.putExtra("book", book);
                AppLauncher.getInstance().startActivity(getActivity(), intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.resumeAd();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.pauseAd();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            adapter.destroyAd();
        }
    }
}
