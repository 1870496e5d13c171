/*
 * Shows the locally stored, undeleted news newest first. It reloads from the News table on start
 * and whenever a refreshLoadNewsKey event arrives, and asks AppHelper for one sync when the screen
 * opens. Opening an item marks it read both in memory and in the table. It then tells listeners
 * through EventBus whether any unread news remains before starting the detail screen.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.NewsAdapter;
import com.nornenix.ebook.app.app.AppLauncher;
import com.nornenix.ebook.app.bean.News;
import com.nornenix.ebook.app.cache.AppHelper;
import com.nornenix.ebook.app.ui.BaseRVActivity;
import com.nornenix.ebook.app.utils.AppKeys;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.litepal.crud.DataSupport;

import java.util.List;

/**
 * 我的消息: 列出 News 表中未删除的消息(新的在前), 打开时向服务器同步一次;
 * 点开一条即记为已读, 并打开 MyNewsDetailActivity ("news")
 */
public class MyNewsActivity extends BaseRVActivity<News> {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_news);
        initTopBarOnlyTitle(R.id.my_news_actionbar, R.string.main_my_news_txt);
        initAdapter((EasyRecyclerView) findViewById(R.id.easy_recyclerview), new NewsAdapter(this), false, false);
        // The local list shows at once, before the sync started on the next line has any result.
        loadNews();
        AppHelper.syncNews(false);
    }

    private void loadNews() {
        // Ordered by pubtime descending so the newest item comes first.
        List<News> list = DataSupport.where("deleted = ?", "false").order("pubtime desc").find(News.class);
        mAdapter.clear();
        mAdapter.addAll(list);
        mAdapter.stopMore();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onEventCallback(ValueHolder holder) {
        if (AppKeys.refreshLoadNewsKey.equals(holder.getName())) {
            loadNews();
        }
    }

    @Override
    public void onItemClick(int position) {
        News news = mAdapter.getItem(position);
        if (news == null) {
            return;
        }
        // Only the first open of an item writes to the database and posts the unread state; later
        // opens go straight to the detail screen.
        if (!news.isRead()) {
            news.setRead(true);
            ContentValues values = new ContentValues();
            values.put("read", true);
            // Updates every row with this nid, so duplicate rows of one news item all become read.
            DataSupport.updateAll(News.class, values, "nid = ?", news.getNid());
            mAdapter.notifyDataSetChanged();
            ValueHolder<Boolean> holder = new ValueHolder<>();
            holder.setName(AppKeys.refreshNewsNotificationKey);
            // True while at least one undeleted news item is still unread; for example, opening
            // the last unread item posts false.
            holder.setValue(DataSupport.where("deleted = ? and read = ?", "false", "0").findFirst(News.class) != null);
            EventBus.getDefault().post(holder);
        }
        Intent intent = new Intent(this, MyNewsDetailActivity.class);
        // The whole News object travels as the "news" extra.
        intent.putExtra("news", news);
        AppLauncher.getInstance().startActivity(this, intent);
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
    }
}
