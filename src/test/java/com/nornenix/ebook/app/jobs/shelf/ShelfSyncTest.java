/*
 * Checks that shelf contents and reading positions follow the logged-in account, reading the local
 * database through BookShelfManager and LitePal queries on CollectBook. setUp stores one guest
 * book before launch; each test then logs in through UserManager and drives the shelf's overflow
 * menu to upload or download progress, reading outcomes from dialogs, toasts and the shelf.
 * restart builds a new MainActivity so its start-up work runs again, and tearDown logs out before
 * stopping the runner.
 */
package com.nornenix.ebook.app.jobs.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.nornenix.ebook.app.AppRunner;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfigManager;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.cache.UserManager;
import com.nornenix.ebook.app.model.BookShelfManager;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.utils.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J7: the shelf follows the account; reading positions go up to the server and come back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ShelfSyncTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Seeds books before launch and reads the shelf back after each step.
     */
    private final BookShelfManager shelf = new BookShelfManager();
    private AppRunner runner;
    private Activity main;

    /** A guest has read 1003 to its second chapter, then starts the app. */
    @Before
    public void startAsAGuest() throws Exception {
        AdConfigManager.getInstance().requested = false;
        SpUtils.getInstance().putBoolean("SP_SELECT_GENDER_KEY", true);
        GenderManager.getInstance().saveGender(true);
        Book book = new Book();
        book.setId("1003");
        book.setName("长街旧事");
        book.setFirstChapterId("100301");
        book.setLastChapterId("100302");
        // The book is shelved before the app starts and with no account, so it is stored under the
        // empty login name that ownedBy checks.
        shelf.addToShelf(app, book, "100302", "第二章 旧怀表", 1, false);
        runner = new AppRunner();
        runner.launch();
        // The launch passes through other screens first, so it waits up to 10000 ms for the main
        // screen.
        assertTrue(runner.runUntil(MainActivity.class, 10000));
        main = runner.current();
        runner.run(2000);
    }

    @After
    public void tearDown() {
        // Logging out first keeps the account state held by the UserManager singleton out of the
        // next test.
        UserManager.getInstance().logout(app);
        runner.stop();
    }

    /**
     * True when at least one stored CollectBook has this id and login name; an empty login name
     * marks a guest's book.
     */
    private static boolean ownedBy(String id, String loginName) {
        return !DataSupport.where("collectId = ? and loginName = ?", id, loginName).find(CollectBook.class).isEmpty();
    }

    private void login(String name, String password) throws Exception {
        UserManager.getInstance().login(name, password);
        // Polls in 100 ms steps, at most 50 times, until the login completes, then runs 3000 ms
        // more for the work that follows it.
        for (int i = 0; i < 50 && !UserManager.getInstance().isLogin(); i++) {
            runner.run(100);
        }
        runner.run(3000);
    }

    private void overflow(int item) throws Exception {
        Toolbar toolbar = main.findViewById(R.id.fragment_book_shelf_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.fragment_book_shelf_more, 0);
        // The menu item is looked up in the popup shown last, which the overflow action just
        // opened.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        runner.run(3000);
    }

    private String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString();
    }

    private void restart() throws Exception {
        // A new MainActivity instance repeats the screen's start-up work, including the sync the
        // ownership check waits for.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runner.run(3000);
    }

    @Test
    public void loginMergesTheServerShelfAndPositionsGoUpAndComeBack() throws Exception {
        assertTrue("a guest's book stays on the shelf", ownedBy("1003", ""));
        // The guest's 1003 merged with the server's 1001 and 1005 gives 3 books, with 1005 at its
        // first chapter 100501.
        login("reader", "123456");
        // reader's server shelf: 1001 read to 100102, 1005 unread
        assertEquals(3, shelf.loadBooks().size());
        assertEquals("100501", shelf.findBook("1005").getReadChapterId());
        restart();
        assertTrue("the next sync gives the guest's book to the account", ownedBy("1003", "reader"));

        overflow(R.id.main_more_upload_progress);
        assertEquals(app.getString(R.string.upload_progress_success), dialogMessage());

        // 1003 is deleted locally and 1001 moved on to a later chapter; the restart then brings
        // 1003 back from the server.
        shelf.deleteBook(app, "1003");
        GenderManager.getInstance().saveReadRecord("1001", "100103", "第三章 夜课", 4);
        restart();
        assertNotNull("the server returns the book it was sent", shelf.findBook("1003"));
        // Download asks for confirmation, after which the server's positions replace the local
        // ones, including the newer local position of 1001.
        overflow(R.id.main_more_download_progress);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        runner.run(3000);
        assertEquals(app.getString(R.string.download_progress_success_txt), ShadowToast.getTextOfLatestToast());
        assertEquals("100302", shelf.findBook("1003").getReadChapterId());
        assertEquals("100101", shelf.findBook("1001").getReadChapterId());
    }

    @Test
    public void uploadsStopAtTheServerShelfQuota() throws Exception {
        // Two more books join the guest's 1003, giving three to upload.
        for (String id : new String[]{"1001", "1002"}) {
            Book book = new Book();
            book.setId(id);
            book.setFirstChapterId(id + "01");
            shelf.addBook(app, book, false);
        }
        login("bookworm", "654321");
        // bookworm's server shelf takes 2 books
        overflow(R.id.main_more_upload_progress);
        assertEquals(app.getString(R.string.upload_progress_finish_error_count), dialogMessage());
        overflow(R.id.main_more_upload_progress);
        assertEquals(app.getString(R.string.upload_progress_max), ShadowToast.getTextOfLatestToast());
    }
}
