/*
 * Launches the app to its main screen before each test. Each test then searches from the shelf
 * toolbar and opens the first result's detail page to check the book's data, the shelf button,
 * recommending and scoring, and comments. Hit and vote counts are read straight from the runner's
 * server through reflection, so a test compares them before and after an action. Reflection also
 * clears AppHelper2's refreshing flag before launch and UserManager's loggedIn flag after each
 * test. These singletons keep their state between tests, and the login in one test must not carry
 * into the next.
 */
package com.nornenix.ebook.app.jobs.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nornenix.ebook.app.AppRunner;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppLauncher;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bean.Footprint;
import com.nornenix.ebook.app.cache.AppHelper2;
import com.nornenix.ebook.app.cache.UserManager;
import com.nornenix.ebook.app.model.BookShelfManager;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.activity.BookListDetailActivity;
import com.nornenix.ebook.app.ui.activity.BookSearchActivity;
import com.nornenix.ebook.app.ui.activity.CommentWebActivity;
import com.nornenix.ebook.app.ui.activity.LoginActivity;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.widget.ExpandableTextView;
import com.nornenix.ebook.app.widget.StarBar;
import com.nornenix.ebook.app.widget.browse.ProgressBarWebView;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** J17-J20: a search result's detail page, its shelf button, recommend and score, comments. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DetailJobTest {

    /**
     * The runner owns the app and its clock; main is the shelf screen, kept to count its list;
     * search is kept so a result can be opened again.
     */
    private AppRunner runner;
    private Activity main;
    private Activity search;

    @Before
    public void setUp() throws Exception {
        // Cleared before launch because the singleton's flag can keep a value from an earlier
        // test.
        ReflectionHelpers.setField(AppHelper2.getInstance(), "refreshing", false);
        runner = new AppRunner();
        main = runner.launchToMain();
    }

    @After
    public void tearDown() {
        // Resets login so the next test starts logged out, as the recommend test expects.
        ReflectionHelpers.setField(UserManager.getInstance(), "loggedIn", false);
        runner.stop();
    }

    /** Search from the shelf's icon, tap the first result: its detail page, loaded. */
    private BookDetailActivity openDetail(String key) throws Exception {
        Toolbar toolbar = runner.current().findViewById(R.id.fragment_book_shelf_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.activity_public_toolbar_search, 0);
        // Waits up to 3 s for the search screen to become current.
        assertTrue(runner.runUntil(BookSearchActivity.class, 3000));
        search = runner.current();
        ((EditText) search.findViewById(R.id.search_input_et)).setText(key);
        search.findViewById(R.id.search_gosearch_txt).performClick();
        // Two seconds of clock for the results to arrive and be laid out.
        runner.run(2000);
        return openFirstResult(search);
    }

    private BookDetailActivity openFirstResult(Activity search) throws Exception {
        RecyclerView list = ((EasyRecyclerView) search.findViewById(R.id.easy_recyclerview)).getRecyclerView();
        // Row 0 must already be laid out, or findViewHolderForAdapterPosition returns null and the
        // click throws.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        runner.run(3000);
        return (BookDetailActivity) runner.current();
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int count(Activity a, int id) {
        RecyclerView list = a.findViewById(id);
        // A list with no adapter yet counts as empty.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private int count(String bookId, String key) {
        // Reads the server's private library field, then its books map keyed by book id; an
        // unknown id throws NullPointerException.
        Map<String, JsonObject> books = ReflectionHelpers.getField(ReflectionHelpers.getField(runner.server, "library"), "books");
        return books.get(bookId).get(key).getAsInt();
    }

    @Test
    public void detailShowsTheBookItsRelativesAndScoreStoresAFootprintAndCountsTheHitOnce() throws Exception {
        // Read before the visit so that exactly one hit can be checked afterwards.
        int hitsBefore = count("1001", "hits");
        BookDetailActivity detail = openDetail("青云剑录");
        assertEquals("青云剑录", text(detail, R.id.activity_book_detail_name_txt));
        assertTrue(text(detail, R.id.activity_book_detail_author_txt).endsWith("沈墨白"));
        assertEquals("少年林远在山门外拾得一柄断剑，从此踏上问道之路。",
                ((ExpandableTextView) detail.findViewById(R.id.book_detail_intro_text)).getText().toString());
        assertEquals(1, count(detail, R.id.book_detail_author_recyclerView));
        assertEquals(3, count(detail, R.id.book_detail_recommend_recyclerView));
        assertFalse(text(detail, R.id.activity_book_detail_newchapter_title_txt).isEmpty());
        assertTrue(text(detail, R.id.activity_book_detail_starbar_txt).startsWith("8.8"));
        // The visit also stores a footprint holding the book's id.
        assertEquals("1001", DataSupport.findAll(Footprint.class).get(0).getNovelId());
        assertEquals(hitsBefore + 1, count("1001", "hits"));

        detail.findViewById(R.id.book_detail_other_refresh).performClick();
        // Refreshing the recommendations still shows three books.
        assertEquals(3, count(detail, R.id.book_detail_recommend_recyclerView));
        detail.finish();
        // Opening the same result again gives a new detail page, yet the hit count and the
        // footprint count stay at one.
        assertTrue(openFirstResult(search) != detail);
        assertEquals("the hit counts once a day", hitsBefore + 1, count("1001", "hits"));
        assertEquals(1, DataSupport.count(Footprint.class));
    }

    @Test
    public void shelfButtonAddsAndRemovesTheBookAndTheShelfFollows() throws Exception {
        BookDetailActivity detail = openDetail("青云剑录");
        detail.findViewById(R.id.activity_book_detail_add_shelf_bt).performClick();
        runner.run(1000);
        assertNotNull(new BookShelfManager().findBook("1001"));
        // After adding, the button offers removal and the shelf list on the main screen shows the
        // book.
        assertEquals(detail.getString(R.string.txt_remove_bookshlef_txt), text(detail, R.id.activity_book_detail_add_shelf_bt));
        assertEquals(1, count(main, R.id.fragment_book_shelf_recyclerview));

        detail.findViewById(R.id.activity_book_detail_add_shelf_bt).performClick();
        runner.run(1000);
        assertNull(new BookShelfManager().findBook("1001"));
        assertEquals(0, count(main, R.id.fragment_book_shelf_recyclerview));
    }

    @Test
    public void aFullShelfTakesNoMoreBooks() throws Exception {
        List<CollectBook> books = new ArrayList<>();
        // Fills the shelf to its limit with local books, so the next add must be refused.
        for (int i = 0; i < BookShelfManager.MAX_SHELF_BOOKS; i++) {
            CollectBook b = new CollectBook();
            b.setCollectId("local" + i);
            books.add(b);
        }
        DataSupport.saveAll(books);
        BookDetailActivity detail = openDetail("青云剑录");
        detail.findViewById(R.id.activity_book_detail_add_shelf_bt).performClick();
        runner.run(500);
        assertNull(new BookShelfManager().findBook("1001"));
        // The refusal toast carries the shelf limit.
        assertEquals(detail.getString(R.string.shelf_full_txt, BookShelfManager.MAX_SHELF_BOOKS), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheReaderOffersTheShelf() throws Exception {
        BookDetailActivity detail = openDetail("青云剑录");
        detail.findViewById(R.id.activity_book_detail_read_bt).performClick();
        assertTrue(runner.runUntil(BookReadActivity.class, 3000));
        runner.run(2000);
        // Back is sent straight to the reader's onKeyDown, and its dialog's ok button must add the
        // book to the shelf.
        runner.current().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.dialog_ok).performClick();
        runner.run(500);
        assertNotNull(new BookShelfManager().findBook("1001"));
    }

    @Test
    public void recommendAndScoreAskForLoginThenSendAndShowTheServersAnswer() throws Exception {
        BookDetailActivity detail = openDetail("青云剑录");
        detail.findViewById(R.id.activity_book_detail_recommend_bt).performClick();
        // Logged out, recommending starts the login screen; getNextStartedActivity takes that
        // intent, so the next check sees only the one from the score dialog.
        assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        detail.findViewById(R.id.activity_book_detail_starbar_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_star_ok).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        ShadowDialog.getLatestDialog().dismiss();

        UserManager.getInstance().login("reader", "123456");
        // Login is asynchronous: polls at most 20 times 200 ms, then runs 1.5 s more so the detail
        // page sees the new state.
        for (int i = 0; i < 20 && !UserManager.getInstance().isLogin(); i++) {
            runner.run(200);
        }
        runner.run(1500);
        detail.findViewById(R.id.activity_book_detail_recommend_bt).performClick();
        runner.run(2000);
        // Once logged in, the server's answer to a recommendation shows as a toast with one
        // ticket.
        assertEquals(detail.getString(R.string.recommend_ticket_txt, "1"), ShadowToast.getTextOfLatestToast());

        int voters = count("1001", "VoterCount");
        detail.findViewById(R.id.activity_book_detail_starbar_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((StarBar) dialog.findViewById(R.id.dialog_star_view)).setStarMark(3.5f);
        dialog.findViewById(R.id.dialog_star_ok).performClick();
        runner.run(2000);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("7"));
        // A sent score closes its dialog, and the server counts one more voter for this book.
        assertFalse(dialog.isShowing());
        assertEquals("the vote counts for the book shown", voters + 1, count("1001", "VoterCount"));
    }

    @Test
    public void detailShowsThreeCommentsAndMoreOpensTheCommentPage() throws Exception {
        BookDetailActivity detail = openDetail("青云剑录");
        assertEquals(3, count(detail, R.id.book_detail_comment_recyclerview));
        detail.findViewById(R.id.comment_more_layout).performClick();
        assertTrue(runner.runUntil(CommentWebActivity.class, 2000));
        WebView web = ((ProgressBarWebView) runner.current().findViewById(R.id.comment_web_webview)).getWebView();
        String page = "http://www.comments-page.example/disqus.html?bookid=1001";
        // The comment page is loaded with book 1001's id in its address.
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        web.loadUrl("https://disqus.com/next/login/");
        // A login page followed by a login-success address makes the client load the comment page
        // again.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://disqus.com/next/login-success?forum=googleapp");
        assertEquals("the page comes back after the login", page, shadowOf(web).getLastLoadedUrl());

        BookElement list = new BookElement();
        list.setListId("503");
        // A book list opened by its list id, 503, shows one comment.
        AppLauncher.getInstance().startActivity(main, new Intent(main, BookListDetailActivity.class).putExtra("bookElement", list));
        runner.run(3000);
        assertEquals(1, count(runner.current(), R.id.element_detail_comment_recyclerview));
    }
}
