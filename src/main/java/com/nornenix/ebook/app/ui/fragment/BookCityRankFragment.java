/*
 * Shows a list of book rankings and lets the user open a ranking's full list or a book's detail
 * page. The list is built lazily: initData creates the HomePresenter and BookRankAdapter only once
 * the view exists and the page is visible, using the firstLoad flag set by onActivityCreated and
 * setUserVisibleHint. Data comes back through the BookAdView callbacks. onBooksLoaded replaces the
 * list and onLoadFailed shows the error state. The hasLoaded flag, cleared by onRefresh and set by
 * either callback, drives isRefreshComplete.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdItem;
import com.nornenix.ebook.app.adapter.BookRankAdapter;
import com.nornenix.ebook.app.adapter.recycler.LoadMoreAdapter;
import com.nornenix.ebook.app.app.AppLauncher;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.cache.AppHelper;
import com.nornenix.ebook.app.presenter.HomePresenter;
import com.nornenix.ebook.app.view.BookAdView;
import com.nornenix.ebook.app.ui.BaseListFragment2;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.util.List;

public class BookCityRankFragment extends BaseListFragment2<Book> implements BookAdView {
    private EasyRecyclerView recyclerView;
    private HomePresenter presenter;
    /**
     * Set once a load has ended, whether it succeeded or failed, and cleared when a refresh
     * starts; isRefreshComplete reads it.
     */
    private boolean hasLoaded;
    /**
     * Starts true so the first visible hint after the view exists can run initData.
     */
    private boolean firstLoad = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book_city_rank, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        findViews();

        // Reset so the next visible hint after view creation triggers initData; a page that was
        // already visible before its view existed loads now.
        firstLoad = true;
        if (getUserVisibleHint()) {
            initData();
        }
    }

    private void findViews() {
        recyclerView = (EasyRecyclerView) getView().findViewById(R.id.easy_recyclerview);
    }

    /**
     * Builds a new presenter and adapter on each call. The adapter is assigned before
     * showRefreshing, whose null check would otherwise skip the refresh indicator.
     */
    private void initData() {
        presenter = new HomePresenter(this);
        adapter = new BookRankAdapter(getActivity());

        initAdapter(recyclerView, adapter, true, false);
        showRefreshing();

        adapter.setOnItemClickListener(this);
        adapter.setOnInViewClickListener(R.id.item_more_bt, new LoadMoreAdapter.ViewClickListener() {
            @Override
            public void onViewClick(View view, View childView, Integer position) {

                // The clicked row's category title is compared with each localized rank label in
                // turn to choose the rank key and the heading for the rank list screen.
                Book book2 = (Book) adapter.getItem(position);
                String categoryTitle = book2.getCategoryTitle();

                String showTitle = "";
                String categoryName = "";

                // For example, a title equal to book_over_rank_txt gives the key "over" with the
                // rank_category_finish heading. A title matching no label leaves both values as
                // initialized, and they are still passed on.
                if (ResourceUtils.getString(getActivity(), R.string.book_hot_rank_txt).equals(categoryTitle)) {
                    categoryName = "hot";
                    showTitle = ResourceUtils.getString(getActivity(), R.string.rank_category_hot);
                } else if (ResourceUtils.getString(getActivity(), R.string.book_over_rank_txt).equals(categoryTitle)) {
                    categoryName = "over";
                    showTitle = ResourceUtils.getString(getActivity(), R.string.rank_category_finish);
                } else if (ResourceUtils.getString(getActivity(), R.string.book_recommend_rank_txt).equals(categoryTitle)) {
                    categoryName = "commend";
                    showTitle = ResourceUtils.getString(getActivity(), R.string.rank_category_recommend);
                } else if (ResourceUtils.getString(getActivity(), R.string.book_new_rank_txt).equals(categoryTitle)) {
                    categoryName = "new";
                    showTitle = ResourceUtils.getString(getActivity(), R.string.rank_category_new);
                } else if (ResourceUtils.getString(getActivity(), R.string.book_vote_rank_txt).equals(categoryTitle)) {
                    categoryName = "vote";
                    showTitle = ResourceUtils.getString(getActivity(), R.string.rank_category_grade);
                } else if (ResourceUtils.getString(getActivity(), R.string.book_hot_collect_txt).equals(categoryTitle)) {
                    categoryName = "collect";
                    showTitle = ResourceUtils.getString(getActivity(), R.string.rank_category_collect);
                }

                // Gender is read from GenderManager at click time, so it follows the current
                // setting rather than the one active when the list was loaded.
                String sex = GenderManager.getInstance().isMale() ? "man" : "lady";
                String rankTitle = showTitle;
                AppHelper.openRankListWeek(getActivity(), rankTitle, sex, categoryName);

            }
        });

    }

    @Override
    protected void onEventCallback(ValueHolder holder) {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // initData runs only while firstLoad is still true and the list view has been found. Any
        // other call clears firstLoad until onActivityCreated resets it.
        if (isVisibleToUser && firstLoad && recyclerView != null) {
            initData();
        } else {
            firstLoad = false;
        }
    }

    public boolean isRefreshComplete() {
        // True only after a load has ended and the pull-to-refresh frame has stopped spinning.
        // recyclerView is read without a null check, so this expects the view to have been found.
        return hasLoaded && !recyclerView.getPtrClassicFrameLayout().isRefreshing();
    }

    public void showRefreshing() {
        if (recyclerView != null && adapter != null)
            recyclerView.setRefreshing(true);
    }

    /**
     * Hands callers the hosting activity as the context, which is null while the fragment is
     * detached.
     */
    @Override
    public Context getContext() {
        return getActivity();
    }

    @Override
    public void onBooksLoaded(List<Book> books) {
        // Replaces the whole list with the new books. An exception from the adapter is printed,
        // and the load still counts as finished.
        recyclerView.setRefreshing(false);
        try {
            adapter.clear();
            adapter.addAll(books);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
        hasLoaded = true;
    }

    @Override
    public void showAds(List<AdItem> ads) {

    }

    @Override
    public void showEmpty() {

    }

    @Override
    public void showLoading() {

    }

    @Override
    public void onRefresh() {
        super.onRefresh();

        // Cleared until onBooksLoaded or onLoadFailed reports the new data, so isRefreshComplete is
        // false while the request is in flight.
        hasLoaded = false;
        presenter.loadRanks();
    }

    @Override
    public void onLoadFailed() {
        // A failure also counts as finished, so isRefreshComplete does not stay false after a
        // failed request.
        hasLoaded = true;
        loaddingError();
    }

    @Override
    public void onItemClick(int position) {
        try {
            Book book = adapter.getItem(position);
            if (book != null) {
                // Only rows whose category type is 3 open the detail screen, with the Book passed
                // as the "book" extra. Taps on other rows do nothing.
                if (book.getCategoryType() == 3) {
                    Intent intent = new Intent(getActivity(), BookDetailActivity.class);
                    intent.putExtra("book", book);
                    AppLauncher.getInstance().startActivity(getActivity(), intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
