/*
 * Checks the book city's home page and its man/woman switch through the City helper, which holds
 * the runner and the main screen. Each test builds its City and opens the home list with openHome.
 * The first test taps the woman tab and checks that the list, the category buttons and the rank
 * page follow the channel. The second checks the home blocks and where banner pages and the
 * recommend tab lead.
 */
package com.nornenix.ebook.app.jobs.city;

import static com.nornenix.ebook.app.jobs.city.City.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.BookStoreAdapter;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.activity.BookListDetailActivity;
import com.nornenix.ebook.app.ui.activity.RankListWeekActivity;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.ui.fragment.BookCityFragment2;
import com.nornenix.ebook.app.ui.fragment.BookCityRankFragment;
import com.nornenix.ebook.app.ui.fragment.BookListRecommendFragment2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** J8 and J9: the book city's home page and its man/woman switch, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class BookCityTest {
    private City city;

    @After
    public void tearDown() {
        city.runner.stop();
    }

    /**
     * Returns the home list's adapter once it holds at least one item; the items may still change
     * after this, so callers wait again for specific names.
     */
    private BookStoreAdapter openHome() throws Exception {
        city.tap(R.id.main_book_city_bt);
        RecyclerView home = city.main.findViewById(R.id.fragment_city_main_recyclerview);
        city.until(() -> home.getAdapter().getItemCount() > 0);
        return (BookStoreAdapter) home.getAdapter();
    }

    @Test
    public void womanSwitchKeepsTheChoiceAndReloadsTheCityWithLadyBooks() throws Exception {
        city = new City(true);
        BookStoreAdapter home = openHome();
        assertTrue(names(home.getData()).contains("青云剑录"));
        city.until(() -> "玄幻".equals(categoryButton()));
        assertTrue("the page's end shows the home list's last row", lastRowShown());
        // Waits until the fragment reports it is ready to refresh before the woman tab is tapped.
        city.until(city.fragment(BookCityFragment2.class)::isReadyToRefresh);

        city.tap(R.id.fragment_city_tab_woman);
        city.until(() -> names(home.getData()).contains("春风十里不如你"));

        // Selecting the woman tab stores gender 1 in GenderManager.
        assertEquals(1, GenderManager.getInstance().getGender());
        assertTrue(city.main.findViewById(R.id.fragment_city_tab_woman).isSelected());
        assertFalse(names(home.getData()).contains("青云剑录"));
        // the category buttons follow the channel
        city.until(() -> "言情".equals(categoryButton()));
        ((ViewPager) city.main.findViewById(R.id.fragment_city_viewPager)).setCurrentItem(2);
        BookCityRankFragment ranks = city.fragment(BookCityRankFragment.class);
        city.until(() -> ranks.getView() != null && City.list(ranks.getView()).getAdapter() != null
                && names(rows(City.list(ranks.getView()))).contains("凤栖梧桐"));
        assertFalse(names(rows(City.list(ranks.getView()))).contains("青云剑录"));
    }

    /** The first category button's name, read from the page's own layout after it is scrolled to its end. */
    private String categoryButton() {
        ScrollView page = city.main.findViewById(R.id.fragment_book_city_main_scrollview);
        // Scrolling by the content's full height takes the page to its end, since ScrollView
        // clamps the offset.
        page.scrollTo(0, page.getChildAt(0).getHeight());
        TextView first = page.findViewById(R.id.item_view_category_tab_one);
        // A null answer makes the caller's equals check false, so its wait goes on.
        return first == null ? null : first.getText().toString();
    }

    /** Whether the home list's last row is laid out and on screen. */
    private boolean lastRowShown() {
        RecyclerView list = city.main.findViewById(R.id.fragment_city_main_recyclerview);
        View last = list.getLayoutManager().findViewByPosition(list.getAdapter().getItemCount() - 1);
        // findViewByPosition gives null for a row that is not laid out, and getGlobalVisibleRect
        // gives false for one that is off screen.
        return last != null && last.getGlobalVisibleRect(new Rect());
    }

    @SuppressWarnings("unchecked")
    static java.util.List<Book> rows(RecyclerView list) {
        // Unchecked: the list's adapter must be a BaseListAdapter of Book, or the cast throws
        // ClassCastException.
        return ((BaseListAdapter<Book>) list.getAdapter()).getAllData();
    }

    @Test
    public void homeShowsTheServersBlocksAndItsTapsOpenDetailBookListAndRank() throws Exception {
        city = new City(true);
        BookStoreAdapter home = openHome();
        // the hot-new block: its title row, then the man books, newest first
        assertEquals("热门新书", home.getItem(0).getName());
        assertEquals(Arrays.asList("青云剑录", "长街旧事", "星海归途", "大唐驿使"), names(home.getData()).subList(1, 5));
        assertEquals("重磅推荐", ((TextView) city.main.findViewById(R.id.item_simple_book_title_title_txt)).getText().toString());

        ViewPager banner = firstPager((ViewGroup) city.main.findViewById(R.id.fragment_city_banner));
        ((View) banner.getAdapter().instantiateItem(banner, 0)).performClick();
        city.runner.run(300);
        assertTrue(city.current() instanceof BookDetailActivity);
        assertEquals("1003", ((Book) city.current().getIntent().getSerializableExtra("book")).getId());

        ((View) banner.getAdapter().instantiateItem(banner, 2)).performClick();
        city.runner.run(300);
        assertTrue(city.current() instanceof BookListDetailActivity);
        assertEquals("501", ((BookElement) city.current().getIntent().getSerializableExtra("bookElement")).getListId());

        city.tap(R.id.item_book_city_tab_recommend_txt);
        Activity rank = city.current();
        assertTrue(rank instanceof RankListWeekActivity);
        assertEquals("推荐榜", rank.getIntent().getStringExtra("title"));
        BookListRecommendFragment2 books = city.fragment(BookListRecommendFragment2.class);
        // The rank list orders the same four books differently from the home block.
        city.until(() -> rows(City.list(books.getView())).size() == 4);
        assertEquals(Arrays.asList("长街旧事", "青云剑录", "星海归途", "大唐驿使"), names(rows(City.list(books.getView()))));
    }

    /**
     * Depth-first: returns the first ViewPager found in child order at any depth, or null. A
     * nested hit is searched twice, once to test it and once to return it.
     */
    private static ViewPager firstPager(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewPager) {
                return (ViewPager) child;
            }
            if (child instanceof ViewGroup && firstPager((ViewGroup) child) != null) {
                return firstPager((ViewGroup) child);
            }
        }
        return null;
    }
}
