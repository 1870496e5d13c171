/*
 * Lists the user's reading history from FootprintPresenter in a recycler view and opens a book's
 * detail screen when an entry is tapped. When the ad config allows, a placeholder entry marked by
 * AppKeys.headerListNativeKey is put into the list at position 1, and taps on it are ignored. The
 * toolbar item becomes a "clear" action that empties both the stored data and the adapter. Ad
 * lifecycle calls are passed on to the adapter.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfigManager;
import com.nornenix.ebook.app.adapter.FootprintAdapter;
import com.nornenix.ebook.app.app.AppLauncher;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.Footprint;
import com.nornenix.ebook.app.presenter.FootprintPresenter;
import com.nornenix.ebook.app.view.FootprintView;
import com.nornenix.ebook.app.ui.BaseRVActivity;
import com.nornenix.ebook.app.utils.AppKeys;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.widget.TipsDialog;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.util.List;

/**
 * Class：我的足迹Activity
 */
public class MyFootprintActivity extends BaseRVActivity<Footprint> implements FootprintView {

    private EasyRecyclerView recyclerView;

    private FootprintAdapter adapter;
    private FootprintPresenter presenter;

    /**
     * Created only when AdConfigManager allows it. Its novel id, not its type, is what marks it as
     * a placeholder.
     */
    private Footprint placeholderFootprint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_footprint);
        initViews();
        setupAdapter();
    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.my_footprint_actionbar, R.string.my_footprint_title_txt);
        recyclerView = (EasyRecyclerView) findViewById(R.id.easy_recyclerview);
        if(AdConfigManager.getInstance().isFootprintShown()){
            placeholderFootprint = new Footprint();
            placeholderFootprint.setNovelId(AppKeys.headerListNativeKey);
        }
    }

    private void setupAdapter() {
        presenter = new FootprintPresenter(this);
        adapter = new FootprintAdapter(this);
        initAdapter(recyclerView, adapter, false, false);
        // Results come back through onFootprintsLoaded, which replaces the adapter contents.
        presenter.loadFootprints();
        adapter.setOnItemClickListener(this);
    }

    @Override
    protected void onEventCallback(ValueHolder holderValue) {
    }

    @Override
    protected int getToolBarMenuView() {
        return R.menu.toolbar_menu_search_activity;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.search_activity_toolbar_search_bt:
                // Clearing happens only after confirmation. The presenter clears the stored
                // entries and the adapter is emptied directly, without a reload.
                showTipDialog(this, ResourceUtils.getString(this, R.string.my_footprint_clear_txt), new TipsDialog.OkListener() {
                    @Override
                    public void onOk() {
                        presenter.clearFootprints();
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                    }
                });
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemSearch = menu.findItem(R.id.action_search);
        itemSearch.setVisible(false);
        MenuItem AllSearchItem = menu.findItem(R.id.search_activity_toolbar_search_bt);
        AllSearchItem.setTitle(ResourceUtils.getString(this, R.string.tips_clear_txt));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onFootprintsLoaded(List<Footprint> list) {
        // The placeholder goes in only when there is at least one entry. With one entry it is
        // added after it; with three, it becomes the second row.
        if(list != null && list.size() > 0){
            if(placeholderFootprint != null){
                list.add(1, placeholderFootprint);
            }
        }
        // Clearing before addAll makes a reload replace the old rows instead of appending to them.
        adapter.clear();
        adapter.addAll(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(int position) {
        Footprint footprint = adapter.getItem(position);
        // the placeholder entry is not a book and opens nothing
        if(!AppKeys.headerListNativeKey.equals(footprint.getNovelId())){
            // The detail screen takes a Book, so one is built from the footprint's fields and
            // passed as the "book" extra.
            Book book = new Book();
            book.setName(footprint.getName());
            book.setAuthor(footprint.getAuthor());
            book.setCName(footprint.getCategory());
            book.setDesc(footprint.getContent());
            book.setImg(footprint.getIcon());
            book.setId(footprint.getNovelId());
            Intent intent = new Intent(this, BookDetailActivity.class);
            intent.putExtra("book", book);
            AppLauncher.getInstance().startActivity(this, intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter's ads are paused, resumed and destroyed alongside this activity.
        adapter.resumeAd();
    }

    @Override
    protected void onPause() {
        super.onPause();
        adapter.pauseAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.destroyAd();
    }

}
