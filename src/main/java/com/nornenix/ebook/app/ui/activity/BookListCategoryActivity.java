/*
 * Shows the books of one category in four tabs that differ only in sort key: hot, new, vote and
 * over. The category id and toolbar title come from the launching intent's "categoryId" and
 * "title" extras. initViews must run before initData because initData wires the adapter into the
 * tab layout and pager it finds. Each tab is a BookCategoryFragment created with the same category
 * id.
 */
package com.nornenix.ebook.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.TabPagerAdapter;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.fragment.BookCategoryFragment;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.ValueHolder;

import java.util.ArrayList;
import java.util.List;

public class BookListCategoryActivity extends BaseActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private String[] titles;

    private List<Fragment> fragments = new ArrayList<>();
    private TabPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranking_list);
        initViews();
        initData();
    }

    private void initViews(){
        String categoryName = getIntent().getStringExtra("title");
        initTopBarOnlyTitle(R.id.activity_rank_list_toolbar,categoryName);
        tabLayout = (TabLayout)findViewById(R.id.book_list_tablayout);
        viewPager = (ViewPager)findViewById(R.id.book_list_viewpager);
        // A limit of 4 covers every other page from any position, so all four tab fragments stay
        // alive while switching.
        viewPager.setOffscreenPageLimit(4);
    }

    private void initData() {
        // The title order must match the order the fragments are added below, since the pager
        // adapter pairs them by index.
        titles = new String[]{ResourceUtils.getString(this,R.string.rank_hot_txt),
                ResourceUtils.getString(this,R.string.rank_new_txt),
                ResourceUtils.getString(this,R.string.rank_grade_txt),
                ResourceUtils.getString(this,R.string.rank_finish_txt)};
        String categoryId = getIntent().getStringExtra("categoryId");
        // The second argument is the sort key passed to the fragment; the category id is the same
        // for every tab.
        fragments.add(BookCategoryFragment.newInstance(categoryId,"hot"));
        fragments.add(BookCategoryFragment.newInstance(categoryId,"new"));
        fragments.add(BookCategoryFragment.newInstance(categoryId,"vote"));
        fragments.add(BookCategoryFragment.newInstance(categoryId,"over"));
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(),tabLayout,titles,fragments);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // The tabs are set from the pager adapter again after setupWithViewPager, so each tab
        // takes its title from the adapter.
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);
    }

    @Override
    protected void onEventCallback(ValueHolder valueHolder) {

    }


    @Override
    protected int getToolBarMenuView() {
        return 10;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }
}
