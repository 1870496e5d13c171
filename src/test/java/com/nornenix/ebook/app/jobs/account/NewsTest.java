/*
 * Drives the news screen from the main screen's drawer and checks the unread badges on the main
 * screen, using the main screen and runner inherited from AccountJob. The first test opens the
 * list and waits for both items. It then opens each item into the detail screen, reads back what
 * its WebView loaded and counts the badges again. The second test logs in through Steps.login and
 * checks which badges appear.
 */
package com.nornenix.ebook.app.jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ui.activity.MyNewsActivity;
import com.nornenix.ebook.app.ui.activity.MyNewsDetailActivity;
import com.nornenix.ebook.app.widget.browse.ProgressBarWebView;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import org.junit.Test;

/** J39: the news list from the drawer, its unread badges, and each item's detail (inline HTML or a page). */
public class NewsTest extends AccountJob {

    /**
     * Counts how many of the two news indicator images are visible, so the result is 0, 1 or 2;
     * the drawer's other tag image is not counted.
     */
    private int badges() {
        return (main.findViewById(R.id.main_toolbar_news_tag_image).getVisibility() == View.VISIBLE ? 1 : 0)
                + (main.findViewById(R.id.function_navigation_news_tag_image).getVisibility() == View.VISIBLE ? 1 : 0);
    }

    /**
     * Waits 600 ms first, as Steps.clickAndWait does for the screen's click guard, then clicks the
     * row. The row must already be laid out, or the view holder is null. The detail screen is
     * finished before returning, so the list is current again, and the returned WebView is still
     * read through its shadow.
     */
    private WebView openItem(Activity list, int position) throws Exception {
        runner.run(600);
        RecyclerView rv = ((EasyRecyclerView) list.findViewById(R.id.easy_recyclerview)).getRecyclerView();
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        assertTrue(runner.runUntil(MyNewsDetailActivity.class, 3000));
        runner.run(1500);
        WebView web = ((ProgressBarWebView) runner.current().findViewById(R.id.activity_news_detail_webview)).getWebView();
        runner.current().finish();
        return web;
    }

    @Test
    public void theListBringsTheServersNewsWithBadgesThatGoWhenAllAreRead() throws Exception {
        assertEquals(0, badges());
        main.findViewById(R.id.function_navigation_news).performClick();
        assertTrue(runner.runUntil(MyNewsActivity.class, 3000));
        Activity list = runner.current();
        RecyclerView rv = ((EasyRecyclerView) list.findViewById(R.id.easy_recyclerview)).getRecyclerView();
        assertTrue(Steps.waitFor(runner, () -> rv.getAdapter().getItemCount() == 2));
        assertEquals(2, badges());

        // newest first: "五月书单上新" is a page, "欢迎使用" inline HTML
        WebView page = openItem(list, 0);
        assertEquals(runner.server.getBaseUrl() + "/discover/man.html", shadowOf(page).getLastLoadedUrl());
        // Opening only the page item leaves both badges; they go once every item has been opened.
        assertEquals(2, badges());
        WebView html = openItem(list, 1);
        assertTrue(shadowOf(html).getLastLoadData().data.contains("欢迎使用"));
        assertEquals(0, badges());
    }

    @Test
    public void aLoginWithNewMessagesShowsTheToolbarAndDrawerMessageBadges() throws Exception {
        assertEquals(View.GONE, main.findViewById(R.id.function_navigation_tag_image).getVisibility());
        Steps.login(runner, main, "reader", "123456");
        assertEquals(View.VISIBLE, main.findViewById(R.id.function_navigation_tag_image).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_toolbar_news_tag_image).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.function_navigation_news_tag_image).getVisibility());
    }
}
