/*
 * Checks how HomePresenter turns landing and ranking JSON into one flat list of Book rows for a
 * fake BookAdView, which logs each call and keeps the list. Rows are compared through row as
 * category type:name:score, so the row kinds are told apart by their category type values.
 */
package com.nornenix.ebook.app.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.nornenix.ebook.app.ad.AdItem;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.view.BookAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomePresenterTest {
    private LocalServer server;
    private final List<String> calls = new ArrayList<>();
    private List<Book> books;

    private final BookAdView view = new BookAdView() {
        public void onBooksLoaded(List<Book> list) { calls.add("books"); books = list; }
        public void showAds(List<AdItem> adItems) { calls.add("ads"); }
        public void showEmpty() { calls.add("empty"); }
        public void onLoadFailed() { calls.add("failed"); }
        public void showLoading() { calls.add("loading"); }
        public Context getContext() { return RuntimeEnvironment.getApplication(); }
    };

    @Before
    public void start() throws Exception {
        server = new LocalServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Score is cast to int so that rows print as 0 or a rank number instead of a float.
     */
    private static String row(Book book) {
        return book.getCategoryType() + ":" + book.getName() + ":" + (int) book.getScore();
    }

    @Test
    public void homeGroupsBecomeAHeaderItsBooksAndTheBookListRow() throws Exception {
        // One group with two books and a book list yields four rows, all titled with the category:
        // a type 1 header, the two books as type 2, and the list row as type 0 named by its Title.
        server.answer(ServerUrls.getLandingPageUrl(), "{\"data\":[{\"Category\":\"热门\","
                + "\"Books\":[{\"Id\":\"1\",\"Name\":\"一\"},{\"Id\":\"2\",\"Name\":\"二\"}],"
                + "\"BookList\":{\"ListId\":\"7\",\"Title\":\"书单\"}}]}");

        new HomePresenter(view).loadHome();
        LocalServer.waitFor(() -> books != null);

        // showLoading is called before the data arrives.
        assertEquals("loading", calls.get(0));
        List<String> rows = new ArrayList<>();
        for (Book book : books) {
            rows.add(row(book) + ":" + book.getCategoryTitle());
        }
        assertEquals("[1:热门:0:热门, 2:一:0:热门, 2:二:0:热门, 0:书单:0:热门]", rows.toString());
    }

    @Test
    public void rankSectionsKeepTheFixedOrderAndNumberTheirBooks() throws Exception {
        // The server sends vote before hot, yet hot's section comes first; each section is a type
        // 1 row, then its books as type 3 numbered from 1, then a type 4 row repeating the section
        // title.
        server.answer(ServerUrls.getRankingUrl(), "{\"data\":{\"vote\":[{\"Id\":\"9\",\"Name\":\"票\"}],"
                + "\"hot\":[{\"Id\":\"1\",\"Name\":\"甲\"},{\"Id\":\"2\",\"Name\":\"乙\"}]}}");

        new HomePresenter(view).loadRanks();
        LocalServer.waitFor(() -> books != null);

        List<String> rows = new ArrayList<>();
        for (Book book : books) {
            rows.add(row(book));
        }
        assertEquals("[1:热门榜:0, 3:甲:1, 3:乙:2, 4:热门榜:0, 1:投票榜:0, 3:票:1, 4:投票榜:0]", rows.toString());
    }

    @Test
    public void aHomePageTheServerDoesNotAnswerEndsInTheErrorMethod() throws Exception {
        // No answer is set, so LocalServer returns 404, the load ends in onLoadFailed, and books
        // stays null.
        new HomePresenter(view).loadHome();
        LocalServer.waitFor(() -> calls.contains("failed"));

        assertTrue(calls.contains("failed"));
        assertNull(books);
    }
}
