/*
 * Shows the full list of book categories from ClassifyPresenter and opens BookListCategoryActivity
 * with the chosen category's name and id. The list is set up on the first visible hint, or
 * straight away in onActivityCreated when the "showCategoryFragment" argument is true. Each
 * refresh calls presenter.loadClassify, and the answer arrives in showCategories or onLoadFailed.
 * Either one marks the list as loaded, so the host may switch gender.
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
import com.nornenix.ebook.app.adapter.ClassifyAdapter;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.app.AppLauncher;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.Classify;
import com.nornenix.ebook.app.presenter.ClassifyPresenter;
import com.nornenix.ebook.app.ui.BaseListFragment2;
import com.nornenix.ebook.app.ui.activity.BookListCategoryActivity;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.view.ClassifyView;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.util.List;

public class ClassifyFragment extends BaseListFragment2<Classify> implements ClassifyView, BaseListAdapter.OnItemClickListener{
    private ClassifyPresenter presenter;
    private EasyRecyclerView recyclerView;
    private boolean isFirstShow = true;
    /**
     * False from the start of a refresh until categories or a failure arrive.
     */
    private boolean isLoaded;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book_city_classify,container,false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initRecyclerView();
        isFirstShow= true;

        try {
            Bundle bundle= getArguments();
            // A missing bundle or key reads as false, which leaves the load to the visibility
            // hint.
            if(bundle!=null && bundle.getBoolean("showCategoryFragment")) {
                initCategoryList();
                isFirstShow=false;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void initRecyclerView(){
        recyclerView = (EasyRecyclerView) getView().findViewById(R.id.easy_recyclerview);
    }
    /**
     * The presenter and adapter are created before refreshCategories, whose guard would otherwise
     * skip the refresh.
     */
    private void initCategoryList(){
        presenter = new ClassifyPresenter(this);
        adapter = new ClassifyAdapter(getActivity());
        initAdapter(recyclerView,adapter,true,false);
        refreshCategories();
    }

    /**
     * True once a load has finished, successfully or not, and the refresh frame is idle.
     */
    public boolean isListAtTop(){
        return isLoaded && !recyclerView.getPtrClassicFrameLayout().isRefreshing();
    }

    /**
     * Before the list is set up the adapter is null and the call is ignored.
     */
    public void refreshCategories(){
        if(recyclerView!=null && adapter!=null){
            recyclerView.setRefreshing(true);
        }
    }
    @Override
    protected void onEventCallback(ValueHolder event) {
    }

    /**
     * Returns the hosting activity, which is null while the fragment is detached.
     */
    @Override
    public Context getContext() {
        return getActivity();
    }

    /**
     * Both branches clear the flag, so only a visible hint that arrives while it is set builds the
     * list.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isFirstShow) {
            initCategoryList();
            isFirstShow = false;
        } else {
            isFirstShow = false;
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        isLoaded = false;
        presenter.loadClassify();
    }

    @Override
    public void onLoadFailed() {
        isLoaded = true;
        loaddingError();
    }

    @Override
    public void showBooks(List<Book> books, boolean more) {

    }

    @Override
    public void showCategories(List<Classify> categories) {
        recyclerView.setRefreshing(false);
        try {
            // Every result replaces the whole list; a null list leaves it empty.
            adapter.clear();
            if(categories!=null) {
                adapter.addAll(categories);
            }
            adapter.notifyDataSetChanged();
        }catch (Exception e) {
            e.printStackTrace();
        }
        isLoaded=true;
    }

    @Override
    public void onItemClick(int position) {
        try {
            // A null item is skipped, so nothing opens for it.
            Classify category = adapter.getItem(position);
            if (category != null) {
                Intent intent = new Intent(getActivity(), BookListCategoryActivity.class);
                intent.putExtra("title", category.getName());
                intent.putExtra("categoryId", category.getId());
                AppLauncher.getInstance().startActivity(getActivity(), intent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
