/*
 * Shows a paged list of books for one category and type, loads pages through BookListPresenter and
 * opens BookDetailActivity when an item is clicked. The first load waits until the fragment
 * becomes visible, except for the "hot" type, which loads as soon as its activity is created.
 * onRefresh requests page 1 and onLoadMore requests the next page, and results come back through
 * showBooks, which clears the adapter for page 1. On the hot list, when the ad config allows it, a
 * placeholder Book carrying an ad key is spliced into the first page, and clicks on such
 * placeholders are ignored.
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
import com.nornenix.ebook.app.adapter.BookListAdapter;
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

public class BookCategoryFragment extends BaseListFragment2<Book> implements BookListView {
    protected EasyRecyclerView recyclerView;
    private BookListPresenter presenter;
    private String type;
    private String categoryId;
    /**
     * True until the first visibility hint that does not trigger a load; onActivityCreated sets it
     * back to true.
     */
    private boolean isFirstLoad = true;
    private boolean isHot;
    /**
     * Ad placeholder, created only for the hot list when the category-list ad is enabled; it stays
     * null otherwise.
     */
    private Book hotBook;
    /**
     * Page number of the last request; showBooks compares it with 1 to decide whether to replace
     * or append.
     */
    private int page=1;
    /**
     * Both values travel as fragment arguments and are read again in onActivityCreated and
     * loadBooks.
     */
    public static BookCategoryFragment newInstance(String categoryId, String type) {
        BookCategoryFragment f = new BookCategoryFragment();
        Bundle args = new Bundle();
        args.putString("categoryId", categoryId);
        args.putString("type", type);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book_category, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initRecyclerView();
        isFirstLoad = true;
        String type = getArguments().getString("type");
        // Only the exact string "hot" marks the hot list; a null type gives false.
        isHot = "hot".equals(type);
        if(isHot) {
            loadBooks();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads only on a visible hint while isFirstLoad is still set; any other hint, visible or
        // not, clears the flag.
        if (isVisibleToUser && isFirstLoad) {
            loadBooks();
        } else {
            isFirstLoad = false;
        }
    }

    private void initRecyclerView() {
        recyclerView = (EasyRecyclerView) getView().findViewById(R.id.easy_recyclerview);
    }

    /**
     * Creates a new presenter and adapter each time it runs, so a repeated call replaces the list
     * wiring rather than adding to it.
     */
    private void loadBooks() {
        categoryId = getArguments().getString("categoryId");
        type = getArguments().getString("type");
        if(isHot) {
            if (AdConfigManager.getInstance().isCategoryListShown()) {
                hotBook=new Book();
                hotBook.setId(AppKeys.headerListNativeKey);
            }
        }
        presenter = new BookListPresenter(this);
        adapter = new BookListAdapter(getActivity());
        // After the adapter is wired, the list is put in refreshing state; the page-1 request
        // itself is sent from onRefresh.
        initAdapter(recyclerView, adapter, true,true);

        // 加载数据
        recyclerView.setRefreshing(true);
    }

    @Override
    protected void onEventCallback(ValueHolder event) {

    }

    @Override
    public void showError() {
        loaddingError();
        // Steps the counter back so the failed page is asked for again on the next load-more.
        page--;
    }

    @Override
    public void showBooks(List<Book> books, boolean more) {
        recyclerView.setRefreshing(false);
        try {
            if(page==1){
                adapter.clear();
                // insert the ad placeholder as the third item, or last if the list is shorter
                if(hotBook!=null && books.size()>0){
                    // With 2 books the placeholder is appended as the third item; with 5 books it
                    // goes in at index 2 and the list grows to 6.
                    if(books.size()<3)
                        books.add(hotBook);
                    else
                        books.add(2,hotBook);
                }
            }
            // Tells the adapter there are no further pages when the presenter reports more as
            // false.
            if(!more) adapter.stopMore();

            adapter.addAll(books);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showBookElements(List<BookElement> elements, boolean more) {
    }

    @Override
    public void onRefresh() {
        page=1;
        presenter.loadPagedBooks(categoryId, type,page);
    }

    @Override
    public void onLoadMore() {
        page++;
        presenter.loadPagedBooks(categoryId, type,page);
    }

    @Override
    public void onItemClick(int position) {
        try {
            final Book book = adapter.getItem(position);
            // Items whose id equals either ad key are placeholders, not books, so a click on them
            // opens nothing.
            if(!AppKeys.headerListNativeKey.equals(book.getId()) && !AppKeys.headerCoverNativeKey.equals(book.getId())) {
                Intent intent = new Intent(getActivity(), BookDetailActivity.class);
                intent.putExtra("book", book);
                AppLauncher.getInstance().startActivity(getActivity(), intent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // adapter is only created in loadBooks, so it stays null if the list never loaded; the
        // cast relies on the BookListAdapter set there.
        if (adapter != null) {
            ((BookListAdapter) adapter).destroyAd();
        }
    }
}
