/*
 * Shows a paged list of book lists (BookElement items) of one type and opens
 * BookListDetailActivity when an item is clicked. The "new" type starts loading as soon as its
 * view exists; other types wait for their first visible hint. onRefresh (page 1) and onLoadMore
 * send requests through BookListPresenter.loadElements. Results arrive in showBookElements, which
 * clears the adapter for page 1. isLoaded and the refresh state together tell the host whether the
 * list is idle.
 */
package com.nornenix.ebook.app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.ElementAdapter;
import com.nornenix.ebook.app.app.AppLauncher;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.presenter.BookListPresenter;
import com.nornenix.ebook.app.ui.BaseListFragment2;
import com.nornenix.ebook.app.ui.activity.BookListDetailActivity;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.view.BookListView;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.util.List;

//书单推荐
public class BookListRecommendFragment extends BaseListFragment2<BookElement> implements BookListView {
    private BookListPresenter presenter;
    private String categoryId;
    /**
     * Value from the last refresh call; it is sent with every request and cleared once results
     * arrive.
     */
    private boolean isRefreshing;
    private boolean isFirstShow = true;
    /**
     * False while a page-1 request is pending; either a result or an error sets it again.
     */
    private boolean isLoaded;
    private EasyRecyclerView recyclerView;
    private int page=1;

    public static BookListRecommendFragment newInstance(String type) {
        BookListRecommendFragment f = new BookListRecommendFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_booklist_recommend,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initRecyclerView();
        isFirstShow= true;
        categoryId = getArguments().getString("type");
        // "new" is the first tab, so it loads without waiting for a visibility hint.
        if("new".equals(categoryId)) {
            initAdapter();
        }
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isFirstShow) {
            initAdapter();
        } else {
            isFirstShow = false;
        }
    }

    private void initRecyclerView() {
        recyclerView = (EasyRecyclerView) getView().findViewById(R.id.easy_recyclerview);
    }
    /**
     * The presenter and adapter must exist before refresh runs, because its guard skips the
     * refresh state while the adapter is null.
     */
    private void initAdapter() {
        presenter = new BookListPresenter(this);
        adapter = new ElementAdapter(getActivity(),categoryId);
        initAdapter(recyclerView, adapter,true,true);
        refresh(false);
        adapter.setOnItemClickListener(this);
    }

    /**
     * A finished load and a failed one both count, as long as the pull-to-refresh frame is not
     * refreshing.
     */
    public boolean isListAtTop(){
        return isLoaded && !recyclerView.getPtrClassicFrameLayout().isRefreshing();
    }

    /**
     * Does nothing visible until initAdapter has run, but the flag is still stored for the first
     * request.
     */
    public void refresh(boolean isRefreshing) {
        this.isRefreshing = isRefreshing;
        if (recyclerView != null && adapter != null) {
            recyclerView.setRefreshing(true);
        }
    }

    @Override
    protected void onEventCallback(ValueHolder event) {

    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        try {
            isLoaded = false;
            // Resetting to page 1 makes showBookElements clear the old items when the answer
            // arrives.
            page=1;
            if(presenter!=null) presenter.loadElements(categoryId, page,isRefreshing);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        try {
            page++;
            if(presenter!=null) presenter.loadElements(categoryId, page,isRefreshing);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void showError() {
        isLoaded = true;
        loaddingError();
        // Steps back so the failed page is asked for again on the next load-more.
        page--;
    }

    @Override
    public void showBooks(List<Book> books, boolean more) {

    }

    @Override
    public void showBookElements(List<BookElement> elements, boolean more) {
        try {
            recyclerView.setRefreshing(false);
            // Only page 1 replaces the content; later pages append.
            if(page==1) {
                adapter.clear();
                recyclerView.setRefreshing(false);
            }
            if(!more) adapter.stopMore();
            if(elements!=null) {
                adapter.addAll(elements);
            }
            adapter.notifyDataSetChanged();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Set after the try, so even a failed update lets the host treat the list as idle.
        isLoaded=true;
        isRefreshing=false;
    }

    @Override
    public void onItemClick(int position) {
        try {
            BookElement bookElement = adapter.getItem(position);
            if (bookElement != null) {
                Intent intent = new Intent(getActivity(), BookListDetailActivity.class);
                intent.putExtra("bookElement", bookElement);
                AppLauncher.getInstance().startActivity(getActivity(), intent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
