/*
 * Checks the rules the browsing screens depend on, each test against a LocalServer that is started
 * before it and stopped after it. The first test builds the content urls for both channels. The
 * second test drives HomePresenter.loadRanks against a cached page of varying age. The third test
 * builds BookListCategoryActivity and follows its paging through a missing page and a retry. The
 * channel is global GenderManager state, so each test that needs one sets it first.
 */
package com.nornenix.ebook.app.jobs.city;

import static com.nornenix.ebook.app.jobs.city.BookCityTest.rows;
import static com.nornenix.ebook.app.jobs.city.City.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.nornenix.ebook.app.ad.AdItem;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.presenter.HomePresenter;
import com.nornenix.ebook.app.presenter.LocalServer;
import com.nornenix.ebook.app.ui.activity.BookListCategoryActivity;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.view.BookAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** The rules the browsing jobs rest on: gender urls, the 7-day page cache, paging with its end and its failed pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CityRulesTest {
    /**
     * One day in milliseconds, 86,400,000, kept as a long so that cache times such as 6 * DAY =
     * 518,400,000 are computed in long arithmetic.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private LocalServer server;

    @Before
    public void start() throws Exception {
        server = new LocalServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theChosenChannelSwitchesEveryContentUrl() {
        GenderManager.getInstance().setMale(true);
        // Joins the five channel-dependent urls into one string per channel, so that a single
        // comparison covers all of them.
        String man = ServerUrls.getLandingPageUrl() + ServerUrls.getBannerPageUrl() + ServerUrls.getRankingUrl()
                + ServerUrls.getBookListUrl("hot", "1") + ServerUrls.getRecommendUrl();
        GenderManager.getInstance().setMale(false);
        String lady = ServerUrls.getLandingPageUrl() + ServerUrls.getBannerPageUrl() + ServerUrls.getRankingUrl()
                + ServerUrls.getBookListUrl("hot", "1") + ServerUrls.getRecommendUrl();
        String base = ServerUrls.getBaseUrl();
        assertEquals(base + "/v4/kssqgoogle/man.html" + base + "/v4/kssqgoogle/banner_man.html" + base + "/top/man/index.html"
                + base + "/shudan/man/all/hot/1.html" + base + "/v4/kssqgoogle/mantuijian.html", man);
        // Every "man" in the joined string must become "lady", for example "/top/man/index.html"
        // becomes "/top/lady/index.html" and "mantuijian.html" becomes "ladytuijian.html".
        assertEquals(man.replace("man", "lady"), lady);
    }

    @Test
    public void aRankPageIsTakenFromTheCacheForSevenDaysThenAskedAgain() throws Exception {
        GenderManager.getInstance().setMale(true);
        String url = ServerUrls.getRankingUrl();
        // The server and the cache hold different names, so the name that comes back shows which
        // of the two supplied the page.
        server.answer(url, "{\"data\":{\"hot\":[{\"Id\":\"2\",\"Name\":\"新\"}]}}");
        CacheBean cached = new CacheBean();
        cached.setUrl(url);
        cached.setData("{\"data\":{\"hot\":[{\"Id\":\"1\",\"Name\":\"旧\"}]}}");
        // Six days old is inside the seven-day window, so the cached name must win. Saving the
        // same object again at eight days old pushes it past the window, so the server's answer
        // must win.
        cached.setTime(System.currentTimeMillis() - 6 * DAY);
        cached.save();
        assertEquals("旧", loadRanks().get(1).getName());

        cached.setTime(System.currentTimeMillis() - 8 * DAY);
        cached.save();
        assertEquals("新", loadRanks().get(1).getName());
    }

    /**
     * Runs the presenter against a minimal view and returns the list it delivers. A one-element
     * array lets the anonymous callback hand the list back. Only onBooksLoaded fills it, so the
     * wait ends only when books arrive.
     */
    private List<Book> loadRanks() throws Exception {
        final List<Book>[] books = new List[1];
        new HomePresenter(new BookAdView() {
            public void onBooksLoaded(List<Book> list) { books[0] = list; }
            public void showAds(List<AdItem> adItems) { }
            public void showEmpty() { }
            public void onLoadFailed() { }
            public void showLoading() { }
            public Context getContext() { return RuntimeEnvironment.getApplication(); }
        }).loadRanks();
        LocalServer.waitFor(() -> books[0] != null);
        return books[0];
    }

    @Test
    @SuppressWarnings("unchecked")
    public void categoryBooksPageOnUntilTheLastPageAndAFailedPageIsAskedAgain() throws Exception {
        // Page 1 says HasNext is true, and page 2 is not answered yet, so the activity's attempt
        // to load page 2 cannot succeed.
        server.answer(ServerUrls.getCategoryListUrl("9", "hot", "1"),
                "{\"data\":{\"HasNext\":true,\"BookList\":[{\"Id\":\"1\",\"Name\":\"甲\"},{\"Id\":\"2\",\"Name\":\"乙\"}]}}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookListCategoryActivity.class)
                .putExtra("categoryId", "9").putExtra("title", "测试");
        BookListCategoryActivity activity = Robolectric.buildActivity(BookListCategoryActivity.class, intent).setup().get();
        RecyclerView list = City.list(activity.getWindow().getDecorView());
        // Array holder so the lambda below can store the adapter it reads.
        BaseListAdapter<Book>[] adapter = new BaseListAdapter[1];
        LocalServer.waitFor(() -> (adapter[0] = (BaseListAdapter<Book>) list.getAdapter()) != null
                && adapter[0].getCount() == 2);
        // Idles the main looper in 50 ms steps: at least 10 rounds, so the page 2 request is made,
        // then on while the adapter is still in load-more state, up to 100 rounds, which is 5 s.
        for (int i = 0; i < 100 && (i < 10 || adapter[0].isLoadMoreState()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // page 2 is not there yet: the list keeps page 1 and waits for a retry
        assertEquals(Arrays.asList("甲", "乙"), names(rows(list)));
        assertTrue(!adapter[0].isStopMore());

        server.answer(ServerUrls.getCategoryListUrl("9", "hot", "2"),
                "{\"data\":{\"HasNext\":false,\"BookList\":[{\"Id\":\"3\",\"Name\":\"丙\"}]}}");
        // Once page 2 is answered with HasNext false, resumeMore retries it, and the list must
        // grow to three and stop paging.
        adapter[0].resumeMore();
        LocalServer.waitFor(() -> adapter[0].isStopMore());
        assertEquals(Arrays.asList("甲", "乙", "丙"), names(rows(list)));
    }
}
