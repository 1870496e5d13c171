/*
 * Drives the app from its main screen through the book city's category and rank tabs and the
 * rankings tab, using City to tap views, wait on conditions and find fragments and lists on the
 * current screen. Each test checks which activity a tap opened, the extras of its intent and the
 * book names its list shows once loading ends. Every test builds its own City on the male channel,
 * and tearDown stops that City's runner.
 */
package com.nornenix.ebook.app.jobs.city;

import static com.nornenix.ebook.app.jobs.city.BookCityTest.rows;
import static com.nornenix.ebook.app.jobs.city.City.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.RankAdapter;
import com.nornenix.ebook.app.adapter.TabPagerAdapter;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.Classify;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.activity.BookListCategoryActivity;
import com.nornenix.ebook.app.ui.activity.BookRankListActivity;
import com.nornenix.ebook.app.ui.activity.RankListWeekActivity;
import com.nornenix.ebook.app.ui.fragment.BookCategoryFragment;
import com.nornenix.ebook.app.ui.fragment.BookCityRankFragment;
import com.nornenix.ebook.app.ui.fragment.BookListRecommendFragment2;
import com.nornenix.ebook.app.ui.fragment.ClassifyFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

/** J10-J12: categories and rankings, from the main screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class BrowseTest {
    /**
     * Each test assigns a new City here, and tearDown stops the runner of the City the test just
     * used.
     */
    private City city;

    @After
    public void tearDown() {
        city.runner.stop();
    }

    /**
     * Taps the book city button, selects the tab at that index, then runs 300 ms so the tab's
     * fragment can build and start loading. The tests use index 1 for ClassifyFragment and index 2
     * for BookCityRankFragment.
     */
    private void openCityTab(int tab) throws Exception {
        city.tap(R.id.main_book_city_bt);
        ((TabLayout) city.main.findViewById(R.id.fragment_city_tablayout)).getTabAt(tab).select();
        city.runner.run(300);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aCategoryOpensItsHotBooksToTheEndAndABookOpensItsDetail() throws Exception {
        // Waits for at least six categories, opens the first one, waits until its book list has
        // paged to the end, and checks that the second book opens its detail screen.
        city = new City(true);
        openCityTab(1);
        RecyclerView grid = City.list(city.fragment(ClassifyFragment.class).getView());
        // The adapter stays null until the first answer arrives, so it is checked before its
        // count.
        city.until(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() >= 6);
        Classify first = ((BaseListAdapter<Classify>) grid.getAdapter()).getItem(0);
        assertEquals("玄幻", first.getName());

        city.tapRow(grid, 0);
        assertTrue(city.current() instanceof BookListCategoryActivity);
        assertEquals("1", city.current().getIntent().getStringExtra("categoryId"));
        RecyclerView books = City.list(city.fragment(BookCategoryFragment.class).getView());
        // isStopMore only turns true once the last page is in, so the next check sees the whole
        // list rather than page 1 alone.
        city.until(() -> ((BaseListAdapter<Book>) books.getAdapter()).isStopMore());
        assertEquals(Arrays.asList("青云剑录", "星海归途"), names(rows(books)));

        city.tapRow(books, 1);
        assertTrue(city.current() instanceof BookDetailActivity);
        assertEquals("1002", ((Book) city.current().getIntent().getSerializableExtra("book")).getId());
    }

    @Test
    public void theCityRankTabOpensABookAndItsMoreRowOpensTheRanking() throws Exception {
        city = new City(true);
        // Rank list layout at this point: row 0 is the section title, rows 1 to 4 are books, row 5
        // is the "more" row. Tapping row 2 therefore opens the second book, id 1002.
        openCityTab(2);
        RecyclerView ranks = City.list(city.fragment(BookCityRankFragment.class).getView());
        // More than five rows are needed so that row 5, the "more" row, exists.
        city.until(() -> ranks.getAdapter() != null && rows(ranks).size() > 5);
        // the hot section: its title row, the four man books by hits, its "more" row
        assertEquals(Arrays.asList("青云剑录", "星海归途", "大唐驿使", "长街旧事"), names(rows(ranks)).subList(1, 5));
        assertEquals(4, rows(ranks).get(5).getCategoryType());

        city.tapRow(ranks, 2);
        assertTrue(city.current() instanceof BookDetailActivity);
        assertEquals("1002", ((Book) city.current().getIntent().getSerializableExtra("book")).getId());

        // A view holder exists only for rows that are laid out, so the list scrolls and runs 200
        // ms before row 5's holder is looked up.
        ranks.scrollToPosition(5);
        city.runner.run(200);
        // This taps the more button inside the row, not the row itself, and the ranking screen
        // opened by it must get type "hot".
        ranks.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.item_more_bt).performClick();
        city.runner.run(300);
        assertTrue(city.current() instanceof RankListWeekActivity);
        assertEquals("hot", city.current().getIntent().getStringExtra("type"));
        RecyclerView list = City.list(city.fragment(BookListRecommendFragment2.class).getView());
        city.until(() -> rows(list).size() == 4);
        assertEquals("青云剑录", rows(list).get(0).getName());
    }

    @Test
    public void aRankPageThatItsPagerShowsFirstLoadsItsRanks() throws Exception {
        // Shows only the rank fragment inside a bare ViewPager on the main screen and checks that
        // it still finishes its refresh and fills its list.
        city = new City(true);
        // a pager gives the page it shows first its visible hint before the page has a view
        ViewPager pager = new ViewPager(city.main);
        // The fragment manager puts pager pages into the container with this id, so the pager
        // needs one before its adapter is set.
        pager.setId(View.generateViewId());
        ((ViewGroup) city.main.findViewById(android.R.id.content)).addView(pager);
        BookCityRankFragment rank = new BookCityRankFragment();
        pager.setAdapter(new TabPagerAdapter(((FragmentActivity) city.main).getSupportFragmentManager(), null,
                new String[]{"rank"}, Collections.<Fragment>singletonList(rank)));
        city.until(rank::isRefreshComplete);
        assertTrue(rows(City.list(rank.getView())).size() > 5);
    }

    @Test
    public void theRankingsTabOpensTheLadyHotRanking() throws Exception {
        // Runs on the male channel, yet the women's hot button must still open the ranking with
        // category "lady" and exactly three books.
        city = new City(true);
        city.tap(R.id.main_book_list_bt);
        city.tap(R.id.fragment_top_woman_hot);
        assertTrue(city.current() instanceof RankListWeekActivity);
        assertEquals("lady", city.current().getIntent().getStringExtra("category"));
        RecyclerView list = City.list(city.fragment(BookListRecommendFragment2.class).getView());
        city.until(() -> rows(list).size() == 3);
        assertEquals(Arrays.asList("春风十里不如你", "凤栖梧桐", "晚自习的约定"), names(rows(list)));
    }

    @Test
    public void aMoreRankOfTheRankingsTabOpensItsPagedBooks() throws Exception {
        city = new City(true);
        city.tap(R.id.main_book_list_bt);
        city.tap(R.id.fragment_top_man_more);
        RecyclerView more = city.main.findViewById(R.id.fragment_top_man_recyclerview);
        city.until(() -> more.getAdapter().getItemCount() >= 6);
        RankAdapter adapter = (RankAdapter) more.getAdapter();
        // Finds the row whose item id is "commend" instead of using a fixed position, so the test
        // does not depend on the order of the ranks.
        int commend = 0;
        while (!"commend".equals(adapter.getItem(commend).getId())) {
            commend++;
        }
        city.tapRow(more, commend);
        assertTrue(city.current() instanceof BookRankListActivity);
        assertEquals(19, ((Classify) city.current().getIntent().getSerializableExtra("Classify")).getCategoryType());
        // The list is searched in the whole window of the opened screen, not in a fragment found
        // by City.
        RecyclerView books = City.list(city.current().getWindow().getDecorView());
        city.until(() -> books.getAdapter() != null && rows(books).size() == 4);
        assertEquals(Arrays.asList("长街旧事", "青云剑录", "星海归途", "大唐驿使"), names(rows(books)));
    }
}
