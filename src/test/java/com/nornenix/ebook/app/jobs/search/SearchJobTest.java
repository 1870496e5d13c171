/*
 * Drives the book search screen end to end under Robolectric through AppRunner. Each test launches
 * to the main screen, opens search from the shelf toolbar, then types or taps and lets the runner
 * advance before reading adapters and toasts. The helpers searchFor and results use the activity
 * captured in setUp, so they only work once setUp has reached the search screen. The tests cover
 * the empty-key toast, author results with history and shelving, history order, hot-word chips and
 * unmatched keywords, and switching the search platform with paging on scroll.
 */
package com.nornenix.ebook.app.jobs.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nornenix.ebook.app.AppRunner;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.BookSelectAdapter;
import com.nornenix.ebook.app.adapter.TextItemAdapter;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.cache.AppHelper2;
import com.nornenix.ebook.app.model.BookShelfManager;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.activity.BookSearchActivity;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J16: search books from the shelf's search icon, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SearchJobTest {

    /**
     * Created per test in setUp and stopped in tearDown.
     */
    private AppRunner runner;
    /**
     * The search screen reached in setUp; every helper and test looks up views through it.
     */
    private BookSearchActivity search;

    @Before
    public void setUp() throws Exception {
        // the hot books are fetched once a process; each test is a new start
        ReflectionHelpers.setField(AppHelper2.getInstance(), "refreshing", false);
        runner = new AppRunner();
        // Search is opened through the shelf toolbar's menu item, the path a user taps, rather
        // than by starting the activity directly.
        Toolbar toolbar = runner.launchToMain().findViewById(R.id.fragment_book_shelf_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.activity_public_toolbar_search, 0);
        // Waits up to 3000 ms for the search activity; if it never comes, every test fails here
        // before acting.
        assertTrue(runner.runUntil(BookSearchActivity.class, 3000));
        search = (BookSearchActivity) runner.current();
        // The extra 2000 ms lets the screen's first loads finish, such as the hot words the chip
        // test reads.
        runner.run(2000);
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    /**
     * The results adapter sits inside the EasyRecyclerView wrapper, so it is reached through
     * getRecyclerView; the cast fails if the list holds another adapter type.
     */
    private BookSelectAdapter results() {
        return (BookSelectAdapter) ((EasyRecyclerView) search.findViewById(R.id.easy_recyclerview)).getRecyclerView().getAdapter();
    }

    /**
     * Types the keyword and presses the go button, then waits 2000 ms so the search and list
     * update finish before the caller asserts.
     */
    private void searchFor(String key) throws Exception {
        ((EditText) search.findViewById(R.id.search_input_et)).setText(key);
        search.findViewById(R.id.search_gosearch_txt).performClick();
        runner.run(2000);
    }

    @Test
    public void typedKeywordFindsTheAuthorsBooksKeepsHistoryAndOpensAndShelvesResults() throws Exception {
        // An empty keyword is rejected with a toast instead of running a search.
        searchFor("");
        assertEquals(search.getString(R.string.search_please_input_key_txt), ShadowToast.getTextOfLatestToast());

        searchFor("沈墨白");
        BookSelectAdapter adapter = results();
        // The author keyword matches exactly two books, and the loop checks both carry that
        // author.
        assertEquals(2, adapter.getCount());
        for (int i = 0; i < 2; i++) {
            assertEquals("沈墨白", adapter.getItem(i).getAuthor());
        }
        // The keyword just searched becomes the first entry of the history list.
        assertEquals("沈墨白", ((TextItemAdapter) ((RecyclerView) search.findViewById(R.id.search_history_recycler_view))
                .getAdapter()).getItem(0));

        RecyclerView list = ((EasyRecyclerView) search.findViewById(R.id.easy_recyclerview)).getRecyclerView();
        String firstId = adapter.getItem(0).getId();
        // Tapping a row's shelf icon puts that book on the shelf; the 500 ms run gives the write
        // time before BookShelfManager reads it back.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_book_shelf_edit_image).performClick();
        runner.run(500);
        assertNotNull("the shelf icon puts the result on the shelf", new BookShelfManager().findBook(firstId));

        // Tapping the row body instead opens the detail page, which receives the book as a
        // serializable extra named book.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(runner.runUntil(BookDetailActivity.class, 2000));
        assertEquals(adapter.getItem(1).getId(), ((Book) runner.current().getIntent().getSerializableExtra("book")).getId());
    }

    @Test
    public void historyKeepsTheFiveNewestWordsAndMovesARepeatedOneToTheFront() throws Exception {
        // Traced with letters A to E for the five distinct words: newest first the history reads
        // E, D, C, B, A, and repeating B moves it to the front as B, E, D, C, A, so the count
        // stays 5 and A is last.
        for (String word : new String[]{"青云", "星海", "长街", "大唐", "凤栖", "星海"}) {
            searchFor(word);
        }
        TextItemAdapter history = (TextItemAdapter) ((RecyclerView) search.findViewById(R.id.search_history_recycler_view)).getAdapter();
        assertEquals(5, history.getItemCount());
        assertEquals("星海", history.getItem(0));
        assertEquals("青云", history.getItem(4));
    }

    @Test
    public void hotWordChipSearchesItsWordAndAnUnknownWordShowsNothing() throws Exception {
        // The hot-word chips are built into this flexbox layout during the initial load.
        ViewGroup chips = search.findViewById(R.id.search_flexbox_layout);
        assertTrue("hot words come from the server's hot books", chips.getChildCount() > 0);
        TextView chip = chips.getChildAt(0).findViewById(R.id.item_search_recommend_name_txt);
        String word = chip.getText().toString();
        chip.performClick();
        runner.run(2000);
        // A chip searches its own text, so the first result's name equals the chip word.
        assertEquals(word, results().getItem(0).getName());

        // A keyword that matches no book leaves the list empty and shows the not-found toast.
        searchFor("无此书名");
        assertEquals(0, results().getCount());
        assertEquals(search.getString(R.string.search_not_find_book_txt), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theChosenPlatformSearchesItsOwnWayAndPagesLoadOnScroll() throws Exception {
        // With the default platform a one-character keyword finds nothing.
        searchFor("一");
        assertEquals("the site's own search looks at names and authors only", 0, results().getCount());

        search.findViewById(R.id.search_platform_spinner).performClick();
        // The platform picker is a PopupWindow kept in a private field, read here through
        // reflection.
        PopupWindow popup = ReflectionHelpers.getField(search, "platformDialog");
        RecyclerView platforms = popup.getContentView().findViewById(R.id.search_platform_recyclerview);
        // The short run lets the popup's list lay out so a view holder exists at position 1.
        runner.run(200);
        platforms.findViewHolderForAdapterPosition(1).itemView.performClick();
        runner.run(2000);
        assertEquals("全文", ((TextView) search.findViewById(R.id.search_platform_spinner)).getText().toString());
        BookSelectAdapter adapter = results();
        // Full-text search returns a first page of 5 books, each carrying a description and a
        // cover path under the book images folder.
        assertEquals(5, adapter.getCount());
        assertEquals("少年林远在山门外拾得一柄断剑，从此踏上问道之路。", adapter.getItem(0).getDesc());
        assertTrue(adapter.getItem(0).getImg().endsWith("/BookFiles/BookImages/1001.png"));

        RecyclerView list = ((EasyRecyclerView) search.findViewById(R.id.easy_recyclerview)).getRecyclerView();
        // Scrolling to the last row loads the next page, which adds 2 books and takes the count
        // from 5 to 7.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        runner.run(2000);
        assertEquals("the second page follows the first", 7, adapter.getCount());
    }
}
