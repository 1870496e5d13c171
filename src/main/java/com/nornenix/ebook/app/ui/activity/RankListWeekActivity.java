/*
 * Hosts one BookListRecommendFragment2 that shows a weekly rank list. The title, category and type
 * come from the launching intent and are passed on unchanged, with "week" as the fixed third
 * argument.
 */
package com.nornenix.ebook.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.ui.fragment.BookListRecommendFragment2;
import com.nornenix.ebook.app.utils.ValueHolder;

/**
 * One rank list of the week, opened by AppHelper.openRankListWeek with the extras "title",
 * "category" (man or lady) and "type" (hot, over, collect, commend, new or vote).
 */
public class RankListWeekActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank_list_week);
        // The toolbar title is the "title" extra exactly as given.
        initTopBarOnlyTitle(R.id.activity_rank_list_week_actionbar, getIntent().getStringExtra("title"));
        // After recreation the fragment manager restores the fragment itself, so it is added only
        // on a fresh start; adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.activity_rank_list_week_content, BookListRecommendFragment2.newInstance(
                            getIntent().getStringExtra("category"), getIntent().getStringExtra("type"), "week"))
                    .commit();
        }
    }

    @Override
    protected void onEventCallback(ValueHolder holder) {

    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

}
