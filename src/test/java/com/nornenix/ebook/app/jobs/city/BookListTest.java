/*
 * Checks the public book lists on the book city's fourth tab and one list's detail screen through
 * the City helper. openNewestLists waits until the list adapter has stopped loading more, so
 * titles reads the full set. One test opens a list and finds that creating a list from the menu
 * leads to the login screen. The other reads a list's books and comments, fails to collect it
 * while logged out, then collects it after a login, stores it in the database and recommends it.
 */
package com.nornenix.ebook.app.jobs.city;

import static com.nornenix.ebook.app.jobs.city.BookCityTest.rows;
import static com.nornenix.ebook.app.jobs.city.City.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.cache.UserManager;
import com.nornenix.ebook.app.ui.activity.BookListDetailActivity;
import com.nornenix.ebook.app.ui.activity.LoginActivity;
import com.nornenix.ebook.app.ui.fragment.BookListRecommendFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J13 and J14: the public book lists and one list's detail, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class BookListTest {
    private City city;

    /**
     * Logs out before stopping, so the logged-in state in UserManager's singleton does not carry
     * into the next test; city must have been set by the test.
     */
    @After
    public void tearDown() {
        UserManager.getInstance().logout(city.main);
        city.runner.stop();
    }

    @SuppressWarnings("unchecked")
    private RecyclerView openNewestLists() throws Exception {
        city.tap(R.id.main_book_city_bt);
        ((TabLayout) city.main.findViewById(R.id.fragment_city_tablayout)).getTabAt(3).select();
        city.runner.run(300);
        RecyclerView lists = City.list(city.fragment(BookListRecommendFragment.class).getView());
        // isStopMore marks that no more pages will load, so the list is complete when it is read.
        city.until(() -> lists.getAdapter() != null && ((BaseListAdapter<BookElement>) lists.getAdapter()).isStopMore());
        return lists;
    }

    @SuppressWarnings("unchecked")
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (BookElement e : ((BaseListAdapter<BookElement>) list.getAdapter()).getAllData()) {
            titles.add(e.getTitle());
        }
        return titles;
    }

    @Test
    public void theNewestListsOfTheChannelOpenTheirDetailAndTheMenuAsksForALogin() throws Exception {
        city = new City(true);
        RecyclerView lists = openNewestLists();
        // The two titles come in the server's order; row 1 is list 501.
        assertEquals(Arrays.asList("慢慢读的人间烟火", "熬夜也要看完的仙侠"), titles(lists));

        city.tapRow(lists, 1);
        assertTrue(city.current() instanceof BookListDetailActivity);
        assertEquals("501", ((BookElement) city.current().getIntent().getSerializableExtra("bookElement")).getListId());

        // Without a login, the menu's create button leads to the login screen.
        city.tap(R.id.fragment_element_menu_bt);
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.dialog_element_create_bt).performClick();
        city.runner.run(300);
        assertEquals(LoginActivity.class, city.current().getClass());
    }

    @Test
    public void aListShowsItsBooksAndCommentsAndIsCollectedOnceLoggedIn() throws Exception {
        city = new City(false);
        city.tapRow(openNewestLists(), 0);
        BookListDetailActivity detail = (BookListDetailActivity) city.current();
        RecyclerView books = City.list(detail.getWindow().getDecorView());
        city.until(() -> books.getAdapter() != null && rows(books).size() == 2);
        assertEquals(Arrays.asList("春风十里不如你", "晚自习的约定"), names(rows(books)));
        assertEquals("甜到心里的恋爱故事", ((TextView) detail.findViewById(R.id.act_element_detail_book_name_txt)).getText().toString());
        RecyclerView comments = detail.findViewById(R.id.element_detail_comment_recyclerview);
        city.until(() -> comments.getAdapter() != null && comments.getAdapter().getItemCount() > 0);

        detail.findViewById(R.id.act_booklist_collect_bt).performClick();
        // Collecting while logged out shows the request-failed toast and stores no my_collect row.
        city.until(() -> "请求失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, DataSupport.where("type = ?", "my_collect").find(BookElement.class).size());

        UserManager.getInstance().login("bookworm", "654321");
        city.until(UserManager.getInstance()::isLoggedIn);
        // Waits past the click guard, as Steps.clickAndWait does, before clicking again.
        city.runner.run(600);
        detail.findViewById(R.id.act_booklist_collect_bt).performClick();
        city.until(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one my_collect row is stored, for list 503, the list row 0 opened.
        List<BookElement> stored = DataSupport.where("type = ?", "my_collect").find(BookElement.class);
        assertEquals(1, stored.size());
        assertEquals("503", stored.get(0).getListId());
        assertEquals("甜到心里的恋爱故事", stored.get(0).getTitle());

        city.runner.run(600);
        detail.findViewById(R.id.act_booklist_recommend_bt).performClick();
        // Waits for the toast to change from the collect one, then expects the recommend answer.
        city.until(() -> !"收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("推荐"));
    }
}
