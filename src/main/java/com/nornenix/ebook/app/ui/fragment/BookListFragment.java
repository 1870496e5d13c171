/*
 * Shows one page of the user's book lists, read from the local table for the type given in the
 * arguments bundle. onViewCreated reads that type, builds the presenter and the adapter, and then
 * loads the list. The presenter answers through showBookElements or showError. A tap on a draft
 * reopens the editor with the draft's list id, and a tap on any other type opens the detail screen
 * with the whole element. Build the fragment with newInstance, because onViewCreated expects
 * getArguments to hold "type".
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
import com.nornenix.ebook.app.ui.activity.CreateBookListActivity;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.view.BookListView;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.util.List;

/**
 * 我的书单的一页: type 为 "my_release"(已发布) / "my_draftBox"(草稿) / "my_collect"(收藏),
 * 从本地表读出; 点草稿继续编辑, 点其他打开书单详情
 */
public class BookListFragment extends BaseListFragment2<BookElement> implements BookListView {
    private BookListPresenter presenter;
    private String type;

    public static BookListFragment newInstance(String type) {
        BookListFragment f = new BookListFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_booklist_recommend, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The type is read before the presenter and the adapter are built, since the adapter is
        // given the type and refresh passes it to the presenter.
        type = getArguments().getString("type");
        presenter = new BookListPresenter(this);
        initAdapter((EasyRecyclerView) view.findViewById(R.id.easy_recyclerview), new ElementAdapter(getActivity(), type), false, false);
        refresh();
    }

    /**
     * 重新读取本地书单
     */
    public void refresh() {
        // refresh can be called before onViewCreated has built the presenter, and then it does
        // nothing; onViewCreated loads once itself.
        if (presenter != null) {
            presenter.loadLocalBooks(type);
        }
    }

    @Override
    protected void onEventCallback(ValueHolder event) {
    }

    @Override
    public void showBooks(List<Book> books, boolean hasNext) {
    }

    @Override
    public void showBookElements(List<BookElement> elements, boolean hasNext) {
        // Each answer replaces the whole list rather than appending to it. stopMore ends the
        // load-more footer whatever hasNext says.
        recyclerView.setRefreshing(false);
        adapter.clear();
        if (elements != null) {
            adapter.addAll(elements);
        }
        adapter.stopMore();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showError() {
        loaddingError();
    }

    @Override
    public void onItemClick(int position) {
        BookElement element = adapter.getItem(position);
        // A null item ends the tap without opening any screen.
        if (element == null) {
            return;
        }
        Intent intent;
        if ("my_draftBox".equals(type)) {
            intent = new Intent(getActivity(), CreateBookListActivity.class);
            intent.putExtra("draftId", element.getListId());
            // The editor is started through the host activity with request code 11000, so its
            // result reaches the activity's onActivityResult, not this fragment's.
            getActivity().startActivityForResult(intent, 11000);
        } else {
            intent = new Intent(getActivity(), BookListDetailActivity.class);
            intent.putExtra("bookElement", element);
            AppLauncher.getInstance().startActivity(getActivity(), intent);
        }
    }
}
