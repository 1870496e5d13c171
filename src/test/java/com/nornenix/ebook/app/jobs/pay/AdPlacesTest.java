package com.nornenix.ebook.app.jobs.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.nornenix.ebook.app.AppRunner;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfigManager;
import com.nornenix.ebook.app.ad.AdNativeItemView;
import com.nornenix.ebook.app.ad.SplashAdManager;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.cache.UserManager;
import com.nornenix.ebook.app.jobs.reader.ReaderSteps;
import com.nornenix.ebook.app.model.BookShelfManager;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.activity.BookListCategoryActivity;
import com.nornenix.ebook.app.ui.activity.BookSearchActivity;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.activity.PayActivity;
import com.nornenix.ebook.app.ui.activity.ShowOpenAdActivity;
import com.nornenix.ebook.app.ui.activity.WebViewActivity;
import com.nornenix.ebook.app.ui.book.BookReadEndActivity;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.utils.SpUtils;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * J49: the ad places follow the home config (stubs/server/data/site.json); the ad networks'
 * stand-ins serve no ad and the screens go on; VIP and offline turn them off; a close button
 * hides its place for the session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AdPlacesTest {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private ReaderSteps steps;
    private AppRunner runner;

    /** Ads on: a later run of the app, past the first days after install, not VIP. */
    public static void adsOn() throws Exception {
        SpUtils.getInstance().putString("SP_INSTALL_APP_DATE_KEY", String.valueOf(System.currentTimeMillis() - 10 * DAY));
        // a new process: the install age is read when the config manager is made
        java.lang.reflect.Field instance = AdConfigManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        UserManager.getInstance().setVipInfo(0, "", false);
        SpUtils.getInstance().putBoolean("SP_SELECT_GENDER_KEY", true);
        GenderManager.getInstance().saveGender(true);
    }

    @Before
    public void setUp() throws Exception {
        adsOn();
        AdConfigManager.getInstance().requested = false;
        steps = new ReaderSteps();
        runner = steps.runner;
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    @Test
    public void adPlacesFollowTheConfigAndStepAsideForVipOfflineAndMissingAds() throws Exception {
        runner.launch();
        // the splash slot shows its ad, then the start goes on
        assertTrue(runner.runUntil(MainActivity.class, 10000));
        AdConfigManager ads = AdConfigManager.getInstance();
        assertTrue(ads.isOpenConfigShown());
        assertTrue(ads.isShelfBannerShown());
        assertTrue(ads.isBottomBannerShown());
        assertFalse("a slot without items stays off", ads.isCoverShown());
        assertTrue(ads.getBannerHeightPx() > 0);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(ads.isShelfBannerShown());
        assertEquals(0, ads.getBannerHeightPx());
        shadowOf(cm).setActiveNetworkInfo(online);

        ads.bottomBannerDisabled = true;
        assertFalse("a closed place stays hidden for the session", ads.isBottomBannerShown());
        ads.bottomBannerDisabled = false;

        UserManager.getInstance().setVipInfo(1, "VIP1", false);
        runner.launch();
        assertTrue(runner.runUntil(MainActivity.class, 10000));
        assertFalse(ads.isOpenConfigShown());
        assertFalse(ads.isShelfBannerShown());
    }

    @Test
    public void splashShowsAgainWhenTheAppComesBackFromTheBackgroundAfterTheConfiguredTime() throws Exception {
        runner.launch();
        assertTrue(runner.runUntil(MainActivity.class, 10000));

        // back sooner than the config's "fshowtimer" (3 s): no splash
        leaveAndReturn(0);
        assertFalse(runner.runUntil(ShowOpenAdActivity.class, 2000));

        leaveAndReturn(3100);
        assertTrue(runner.runUntil(ShowOpenAdActivity.class, 3000));
        Activity splash = runner.current();
        ViewGroup place = splash.findViewById(R.id.adview_layout);
        assertSame(SplashAdManager.getInstance().getAdView(), place.getChildAt(0));
        // the skip countdown runs for the config's "Interval" (3 s), then the splash closes
        assertFalse(splash.isFinishing());
        runner.run(3500);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void nativeRowsTakeTheirPlaceInTheListsWithGooglesNoAdOrTheServersOwnAd() throws Exception {
        steps.start();
        Activity main = runner.current();
        // search (slot "searchnative", Google): two results, the ad row after them; no ad comes, the books still open
        ((Toolbar) main.findViewById(R.id.fragment_book_shelf_toolbar)).getMenu().performIdentifierAction(R.id.activity_public_toolbar_search, 0);
        assertTrue(runner.runUntil(BookSearchActivity.class, 3000));
        ((EditText) runner.current().findViewById(R.id.search_input_et)).setText("沈墨白");
        runner.current().findViewById(R.id.search_gosearch_txt).performClick();
        runner.run(2000);
        RecyclerView results = ((EasyRecyclerView) runner.current().findViewById(R.id.easy_recyclerview)).getRecyclerView();
        assertEquals(3, ((BaseListAdapter<?>) results.getAdapter()).getCount());
        View adRow = results.findViewHolderForAdapterPosition(2).itemView;
        assertTrue(adRow instanceof AdNativeItemView);
        assertEquals("", ((TextView) adRow.findViewById(R.id.item_simple_book_name_txt)).getText().toString());
        results.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(runner.runUntil(BookDetailActivity.class, 2000));

        // the lady hot ranking of the week (slot "topweek", own ad): the server's ad as the third row, opening in the app
        main.findViewById(R.id.main_book_list_bt).performClick();
        runner.run(300);
        main.findViewById(R.id.fragment_top_woman_hot).performClick();
        runner.run(2000);
        RecyclerView week = ((EasyRecyclerView) runner.current().findViewById(R.id.easy_recyclerview)).getRecyclerView();
        assertEquals(4, ((BaseListAdapter<?>) week.getAdapter()).getCount());
        ViewGroup weekAd = (ViewGroup) week.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("书单精选", ((TextView) weekAd.findViewById(R.id.item_simple_book_name_txt)).getText().toString());
        weekAd.getChildAt(0).performClick();
        assertTrue(runner.runUntil(WebViewActivity.class, 2000));
        assertEquals(runner.server.getBaseUrl() + "/discover/lady.html", runner.current().getIntent().getStringExtra("url"));

        // the search's ad row, destroyed while its next ad is on the way, asks for no more
        AdNativeItemView searchRow = (AdNativeItemView) adRow;
        ReflectionHelpers.<Runnable>getField(searchRow, "rotateTask").run();
        searchRow.destroyAds();
        assertFalse(rotating(searchRow));

        // a category's hot list (slot "categorylist", Google): the ad row after its two books stops with the screen
        runner.current().startActivity(new Intent(runner.current(), BookListCategoryActivity.class)
                .putExtra("categoryId", "1").putExtra("title", "玄幻"));
        runner.run(1000);
        Fragment hot = ((FragmentActivity) runner.current()).getSupportFragmentManager().getFragments().get(0);
        RecyclerView hotList = ((EasyRecyclerView) hot.getView().findViewById(R.id.easy_recyclerview)).getRecyclerView();
        for (int i = 0; i < 20 && hotList.getAdapter().getItemCount() < 3; i++) {
            runner.run(250);
        }
        View categoryRow = hotList.findViewHolderForAdapterPosition(2).itemView;
        runner.controller().pause().stop().destroy();
        assertFalse(rotating((AdNativeItemView) categoryRow));
    }

    /** Whether the row will still ask for an ad after the config's "Interval" (60 s) has passed. */
    private static boolean rotating(AdNativeItemView row) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Handler handler = ReflectionHelpers.getStaticField(AdNativeItemView.class, "handler");
        return handler.hasCallbacks(ReflectionHelpers.getField(row, "rotateTask"));
    }

    /** Home: the system closes its dialogs for "homekey" and the screen stops; later the user comes back. */
    private void leaveAndReturn(long awayMillis) throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        runner.run(200);
        runner.controller().pause().stop();
        Thread.sleep(awayMillis);
        runner.controller().restart().resume();
    }

    @Test
    public void bannerPlacesAndTheEndOfChapterBlockWorkWithNoAdServedAndCloseForTheSession() throws Exception {
        Book book = new Book();
        book.setId("1007");
        book.setName("晚自习的约定");
        new BookShelfManager().addToShelf(RuntimeEnvironment.getApplication(), book, "100701", "第一章 前后桌", 2, false);
        steps.start();
        AdConfigManager ads = AdConfigManager.getInstance();
        runner.current().startActivity(new Intent(runner.current(), BookDetailActivity.class).putExtra("book", book));
        runner.run(2500);
        // the detail's banner place opens at the banner height; the network has no ad to fill it
        View detailPlace = runner.current().findViewById(R.id.adview_layout);
        assertEquals(View.VISIBLE, detailPlace.getVisibility());
        assertEquals(ads.getBannerHeightPx(), detailPlace.getLayoutParams().height);
        steps.click(detailPlace.findViewById(R.id.adview_close_bt));
        assertEquals(View.GONE, detailPlace.getVisibility());
        assertTrue(ads.detailBannerDisabled);
        assertFalse(ads.isDetailBannerShown());

        runner.current().findViewById(R.id.activity_book_detail_read_bt).performClick();
        steps.waitForPages();
        runner.run(2000);
        View bottomPlace = steps.reader.findViewById(R.id.adview_layout);
        assertEquals(View.VISIBLE, bottomPlace.getVisibility());
        // the last page of the chapter, where the reader left off: it has room for the end-of-chapter block
        steps.frames();
        assertEquals(2, steps.page().getReadPage());
        assertNotNull(steps.findText(steps.reader.getString(R.string.read_pay_image_txt)));

        steps.click(bottomPlace.findViewById(R.id.adview_close_bt));
        assertEquals(View.GONE, bottomPlace.getVisibility());
        assertTrue(ads.bottomBannerDisabled);
        assertEquals("100701", steps.chapterId());

        steps.frames();
        steps.click(steps.findText(steps.reader.getString(R.string.read_pay_image_txt)));
        assertTrue(runner.runUntil(PayActivity.class, 2000));
    }

    @Test
    public void endOfBookInsertKeepsItsIntervalAndClosesWithItsButton() throws Exception {
        steps.start();
        steps.readFromDetail("1002");
        steps.tapRightEdge();
        steps.tapRightEdge();
        assertTrue(runner.runUntil(BookReadEndActivity.class, 3000));
        runner.run(2500);
        // first the Google interstitial, which has no ad: nothing shows, the time is kept
        String shownAt = SpUtils.getInstance().getString("SP_READ_END_AD_SHOW_LAST_TIME_KEY", "");
        assertTrue(System.currentTimeMillis() - Long.parseLong(shownAt) < 5000);
        assertNull(runner.current().getFragmentManager().findFragmentByTag("insertDialog"));
        assertEquals(View.VISIBLE, runner.current().findViewById(R.id.adview_layout).getVisibility());

        // again within the config's "Interval" (4 s): no new request
        runner.current().startActivity(new Intent(runner.current(), BookReadEndActivity.class));
        runner.run(2500);
        assertEquals(shownAt, SpUtils.getInstance().getString("SP_READ_END_AD_SHOW_LAST_TIME_KEY", ""));

        // after the interval the next ad of the slot, the app's own, shows in the insert dialog
        Thread.sleep(4000);
        runner.current().startActivity(new Intent(runner.current(), BookReadEndActivity.class));
        runner.run(3500);
        DialogFragment insert = (DialogFragment) runner.current().getFragmentManager().findFragmentByTag("insertDialog");
        assertNotNull(insert);
        assertEquals(1, ((ViewGroup) insert.getView().findViewById(R.id.adview_layout)).getChildCount());
        View close = insert.getView().findViewById(R.id.adview_close_bt);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        runner.run(500);
        assertFalse(insert.isAdded());
    }
}
