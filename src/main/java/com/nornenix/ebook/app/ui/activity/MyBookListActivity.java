/*
 * Shows the user's book lists in three tabs (released, drafts, collected) and keeps the local
 * BookElement table in step with the server. On first use, a background task fetches the server
 * lists into the database and only then builds the pager on the UI thread. The toolbar item is
 * relabelled as a manual sync, allowed at most once per five minutes through the shared
 * AppContext.lastActiveTime. Creating a list returns a result that refreshes the released and
 * draft tabs. Loading-view changes are always posted to the UI thread, because fetches run on
 * TaskExecutor threads.
 */
package com.nornenix.ebook.app.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.TabPagerAdapter;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.net.utils.GsonDataHelper;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.book.ThreadTaskExecutor;
import com.nornenix.ebook.app.ui.fragment.BookListFragment;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SpUtils;
import com.nornenix.ebook.app.utils.ToastUtils2;
import com.nornenix.ebook.app.utils.ValueHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.litepal.LitePal;
import org.litepal.crud.DataSupport;

/**
 * Class：我的书单Activity
 */
public class MyBookListActivity extends BaseActivity implements View.OnClickListener {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private LinearLayout loadingLayout;

    private TabPagerAdapter adapter;
    private String[] tabTitles;
    private BookListFragment releaseFragment;
    private BookListFragment draftFragment;
    private BookListFragment collectFragment;
    /**
     * Tab pages in the same order as tabTitles: index 0 released, 1 drafts, 2 collected. The
     * adapter pairs titles and pages by index.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private volatile boolean lastFetchOk;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_booklist);
        initViews();
        loadFragments();
    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.activity_my_booklist_toolbar, R.string.element_my_element_txt);
        tabLayout = (TabLayout) findViewById(R.id.activity_my_booklist_tablayout);
        viewPager = (ViewPager) findViewById(R.id.activity_my_booklist_viewpager);
        // With exactly three tabs, a limit of 3 keeps every page attached while the user swipes.
        viewPager.setOffscreenPageLimit(3);//配置数值可以避免刷新全部
        loadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
        findViewById(R.id.my_booklist_create_bt).setOnClickListener(this);
    }

    /**
     * Fills tabTitles and fragments before the background task starts. setupViewPager reads both
     * only after the task has finished.
     */
    private void loadFragments() {
        tabTitles = new String[]{
                ResourceUtils.getString(this, R.string.element_my_booklist_release_txt),
                ResourceUtils.getString(this, R.string.element_my_booklist_draft_txt),
                ResourceUtils.getString(this, R.string.element_my_booklist_collect_txt)};
        releaseFragment = BookListFragment.newInstance("my_release");
        fragments.add(releaseFragment);
        draftFragment = BookListFragment.newInstance("my_draftBox");
        fragments.add(draftFragment);
        collectFragment = BookListFragment.newInstance("my_collect");
        fragments.add(collectFragment);
        ThreadTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The flag is set only after a fetch parses without an exception, so every open
                // fetches again until one succeeds.
                boolean isPostBooklist = SpUtils.getInstance().getBoolean("SP_GET_MY_BOOKLIST_DATA_KEY", false);
                if(!isPostBooklist){
                    // This runs on an executor thread, so the loading view is changed through
                    // setLoadingVisibility, which posts to the UI thread.
                    setLoadingVisibility(View.VISIBLE);
                    fetchBookListFromServer();
                    setLoadingVisibility(View.GONE);
                }
                // The pager is built only after any fetch has returned, so its pages are created
                // once the local rows have been written.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupViewPager();
                    }
                });
            }
        });

    }

    private void setupViewPager() {
        adapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout, tabTitles, fragments);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabsFromPagerAdapter(adapter);
    }

    @Override
    protected void onEventCallback(ValueHolder holderValue) {
    }

    /********************************************************
     * Toolbar menu
     ************************************************/

    @Override
    protected int getToolBarMenuView() {
        return R.menu.toolbar_menu_search_activity;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.search_activity_toolbar_search_bt:
                // 5*60*1000 is 300000 ms, which is five minutes since the last fetch attempt.
                // Inside that window no request is made and a toast is shown instead.
                if(System.currentTimeMillis() - AppContext.getInstance().lastActiveTime > 5*60*1000){
                    syncBookList();
                }else{
                    ToastUtils2.show(this, R.string.mybooklist_sync_timeout_txt);
                }
                break;
        }
    }

    /**
     * Refreshes only the released and collected pages afterwards, because the fetch saves only
     * those two types.
     */
    private void syncBookList(){
        ThreadTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                setLoadingVisibility(View.VISIBLE);
                fetchBookListFromServer();
                setLoadingVisibility(View.GONE);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(releaseFragment != null){
                            releaseFragment.refresh();
                        }
                        if(collectFragment != null){
                            collectFragment.refresh();
                        }
                        if(lastFetchOk){
                            ToastUtils2.show(MyBookListActivity.this, R.string.mybooklist_sync_finish_txt);
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu resource is shared, so the search action is hidden here and the other item is
        // relabelled as sync.
        MenuItem itemSearch = menu.findItem(R.id.action_search);
        itemSearch.setVisible(false);
        MenuItem AllSearchItem = menu.findItem(R.id.search_activity_toolbar_search_bt);
        AllSearchItem.setTitle(ResourceUtils.getString(this, R.string.mybooklist_sync_txt));
        return super.onPrepareOptionsMenu(menu);
    }

    /********************************************************
     * CreateBook logic
     ************************************************/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 11000 matches the request code started in onClick. Only a RESULT_OK from the create
        // screen refreshes the released and draft pages.
        if(requestCode == 11000 && resultCode == Activity.RESULT_OK){
            if (releaseFragment != null) {
                releaseFragment.refresh();
            }
            if (draftFragment != null) {
                draftFragment.refresh();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_booklist_create_bt:
                Intent intent = new Intent(this, CreateBookListActivity.class);
                startActivityForResult(intent, 11000);
                break;
        }
    }

    /********************************************************
     * MyBookList logic
     ************************************************/

    private void setLoadingVisibility(final int visibility) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(visibility);
            }
        });
    }

    /**
     * Called only from TaskExecutor tasks in this class, so the blocking fetch never runs on the
     * UI thread. A null response leaves the database untouched.
     */
    private void fetchBookListFromServer() {
        lastFetchOk = false;
        JSONObject object = HttpHelper.getJson(ServerUrls.getPersonalBookListUrl());
        if (object != null) {
            JSONObject dataObj = object.optJSONObject("data");
            SQLiteDatabase db = LitePal.getDatabase();
            db.beginTransaction();
            try {
                // 删除所有
                DataSupport.deleteAll(BookElement.class);
                // pub
                List<BookElement> bookList = GsonDataHelper.formClassListToBookElement(dataObj.optJSONArray("pub"));
                if (bookList != null) {
                    for (BookElement bean : bookList) {
                        bean.setType("my_release");
                    }
                    // Rows are saved in BookElement's natural order after each one is tagged with
                    // its tab type.
                    Collections.sort(bookList);
                    DataSupport.saveAll(bookList);
                }
                // col
                List<BookElement> colList = GsonDataHelper.formClassListToBookElement(dataObj.optJSONArray("col"));
                if (colList != null) {
                    for (BookElement bean : colList) {
                        bean.setType("my_collect");
                    }
                    Collections.sort(colList);
                    DataSupport.saveAll(colList);
                }
                // Reached only when both lists were processed without an exception.
                db.setTransactionSuccessful();
                SpUtils.getInstance().putBoolean("SP_GET_MY_BOOKLIST_DATA_KEY", true);
                lastFetchOk = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
        // Recorded even when the request or parsing fails, so the five-minute wait also follows a
        // failed attempt.
        AppContext.getInstance().lastActiveTime  = System.currentTimeMillis();
    }

}
