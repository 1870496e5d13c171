/*
 * Lists the books of one Classify from the intent in a list that can refresh and load more.
 * Refresh and load-more ask ClassifyPresenter for a page number, and the presenter answers through
 * showBooks or onLoadFailed. The page field is the shared state: refresh resets it to 1, load-more
 * raises it before the request, and a failure lowers it again.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.BookScoreAdapter;
import com.nornenix.ebook.app.app.AppLauncher;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.Classify;
import com.nornenix.ebook.app.presenter.ClassifyPresenter;
import com.nornenix.ebook.app.ui.BaseRVActivity;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.view.ClassifyView;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.util.List;

public class BookRankListActivity extends BaseRVActivity<Book> implements ClassifyView {

    private EasyRecyclerView recyclerView;
    private Classify classify;
    /**
     * Page of the last request; 1 marks the first page.
     */
    protected int page = 1;
    private ClassifyPresenter presenter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_list);
        // Must be non-null, because the title bar and every request read it.
        classify = (Classify) getIntent().getSerializableExtra("Classify");
        initTopBar();
        initList();
    }

    private void initTopBar() {
        initTopBarOnlyTitle(R.id.book_list_actionbar, classify.getName());
        recyclerView = (EasyRecyclerView) findViewById(R.id.easy_recyclerview);
    }

    private void initList() {
        presenter = new ClassifyPresenter(this);
        this.mAdapter = new BookScoreAdapter(this);
        initAdapter(recyclerView, mAdapter, true, true);

        recyclerView.setRefreshing(true);
        // Item taps come back to onItemClick.
        mAdapter.setOnItemClickListener(this);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // A refresh always starts over at page 1, so showBooks clears the old rows.
        page = 1;
        presenter.loadClassBooks(classify, page);
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        // Raised before the request, so showBooks can tell a first page (clear) from a later page
        // (append).
        page++;
        presenter.loadClassBooks(classify, page);
    }

    @Override
    public void onLoadFailed() {
        try {
            loaddingError();
            // Undoes the raise, so the next load-more asks for the same page again; example: page
            // 3 fails, page drops to 2, and the next load-more asks for 3 again.
            page--;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showCategories(List<Classify> classifyList) {
    }

    @Override
    public void showBooks(List<Book> books, boolean hasMore) {
        recyclerView.setRefreshing(false);
        try {
            // Only the first page replaces the list; later pages are appended.
            if (page == 1) {
                mAdapter.clear();
            }
            // Ends paging when the presenter reports no more pages; this last batch is still added
            // below.
            if (!hasMore) {
                mAdapter.stopMore();
            }
            mAdapter.addAll(books);
            mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onEventCallback(ValueHolder event) {

    }

    @Override
    protected int getToolBarMenuView() {
        return 10;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    @Override
    public void onItemClick(int position) {
        // Passes the tapped Book to the detail screen.
        Intent intent = new Intent(this, BookDetailActivity.class);
        intent.putExtra("book", (mAdapter.getItem(position)));
        AppLauncher.getInstance().startActivity(this, intent);
    }
}
