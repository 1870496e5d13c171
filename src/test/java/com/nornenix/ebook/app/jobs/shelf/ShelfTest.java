/*
 * Drives the shelf tab of the main screen: opening a book at its saved chapter, the new-chapter
 * flag, edit mode with select all and delete, the list or grid mode kept across restarts, and the
 * long-press book menu for online and local books. setUp writes two books and a read record before
 * launch, so the shelf starts with known content. Helpers find rows by title among the
 * RecyclerView's attached children, open the overflow popup, click bottom sheet entries and
 * confirm dialogs, and each then runs the app briefly so the effect lands before asserts.
 */
package com.nornenix.ebook.app.jobs.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.nornenix.ebook.app.AppRunner;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfigManager;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.model.BookShelfManager;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.ui.fragment.BookShelfFragment;
import com.nornenix.ebook.app.utils.SpUtils;
import com.nornenix.ebook.app.widget.BookTitleTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** J4-J6: the shelf tab: open a book, edit the shelf and its mode, the per-book menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ShelfTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Writes books into the shelf storage before launch and checks it directly afterwards.
     */
    private final BookShelfManager shelf = new BookShelfManager();
    private AppRunner runner;
    private Activity main;

    /**
     * The first chapter id is the book id plus 01, so book 1001 starts at 100101.
     */
    private static Book book(String id, String name, String lastChapterId) {
        Book book = new Book();
        book.setId(id);
        book.setName(name);
        book.setFirstChapterId(id + "01");
        book.setLastChapterId(lastChapterId);
        return book;
    }

    /** A guest's shelf: 1001 read up to its 2nd chapter, page 2; 1002 stored before its last chapter came out. */
    @Before
    public void startWithAShelf() throws Exception {
        AdConfigManager.getInstance().requested = false;
        SpUtils.getInstance().putBoolean("SP_SELECT_GENDER_KEY", true);
        GenderManager.getInstance().saveGender(true);
        // Adding 1002 before 1001 makes 1001 the newest, which the menu test expects at the top.
        shelf.addBook(app, book("1002", "星海归途", "100201"), false);
        shelf.addBook(app, book("1001", "青云剑录", "100103"), false);
        // The tap test expects the reader to open on this chapter name.
        GenderManager.getInstance().saveReadRecord("1001", "100102", "第二章 入门", 2);
        runner = new AppRunner();
        runner.launch();
        // The launch passes through other screens first, so it waits up to 10000 ms for the main
        // screen.
        assertTrue(runner.runUntil(MainActivity.class, 10000));
        main = runner.current();
        runner.run(3000);
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    private RecyclerView books() {
        return main.findViewById(R.id.fragment_book_shelf_recyclerview);
    }

    /**
     * Searches only rows currently attached to the RecyclerView, so a book scrolled off screen
     * gives null; contentEquals compares the title's CharSequence without converting it.
     */
    private View row(String name) {
        RecyclerView list = books();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.item_book_shlef_grid_name);
            if (title != null && name.contentEquals(title.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Reads the first attached child, which is the top row while the list sits at its start.
     */
    private String firstRowName() {
        return ((TextView) books().getChildAt(0).findViewById(R.id.item_book_shlef_grid_name)).getText().toString();
    }

    private void overflow(int item) throws Exception {
        Toolbar toolbar = main.findViewById(R.id.fragment_book_shelf_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.fragment_book_shelf_more, 0);
        // The item is looked up in the popup shown last, which the overflow action just opened.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        runner.run(600);
    }

    /** Clicks an entry of the bottom sheet shown last (book menu, shelf mode). */
    private void sheetItem(int listId, int position) throws Exception {
        // Measuring and laying out the sheet's list by hand gives it view holders, which
        // findViewHolderForAdapterPosition needs; 1080 is an exact width and 1920 a height cap.
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView list = sheet.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        runner.run(600);
    }

    private void confirm() throws Exception {
        // Presses OK on the newest dialog; the 600 ms run lets the confirmed action finish.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        runner.run(600);
    }

    @Test
    public void aTapOpensTheBookAtItsSavedChapterAndNewChaptersAreMarked() throws Exception {
        assertEquals(2, books().getAdapter().getItemCount());
        // Only 1002 carries the new-chapter flag; 1001's flag is hidden.
        assertEquals(View.VISIBLE, row("星海归途").findViewById(R.id.item_book_shelf_new_flag_view).getVisibility());
        assertEquals(View.GONE, row("青云剑录").findViewById(R.id.item_book_shelf_new_flag_view).getVisibility());

        row("青云剑录").performClick();
        assertTrue(runner.runUntil(BookReadActivity.class, 5000));
        runner.run(3000);
        BookTitleTextView title = runner.current().findViewById(R.id.book_read_chapter_name_txt);
        assertEquals("第二章 入门", title.getText());
    }

    @Test
    public void editModeDeletesTheSelectedBookWithItsCacheAndTheModeIsKept() throws Exception {
        // A cached chapter row for 1002 is saved so the test can check that deleting the book also
        // clears its chapter cache.
        ChapterBean cached = new ChapterBean();
        cached.setNovelId("1002");
        cached.setOid("100201");
        cached.save();

        overflow(R.id.main_more_menu_edit);
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        TextView selectAll = popup.findViewById(R.id.edit_select_all_bt);
        // The first tap selects every book and relabels the button to cancel; the second clears
        // the selection, leaving the delete button with its plain label.
        selectAll.performClick();
        runner.run(600);
        assertEquals(app.getString(R.string.main_cancel_select_all), selectAll.getText().toString());
        selectAll.performClick();
        runner.run(600);
        assertEquals("a second select-all clears the selection", app.getString(R.string.main_delete),
                ((TextView) popup.findViewById(R.id.edit_delete_bt)).getText().toString());
        // Only 1002 is then selected by tapping its row, deleted and confirmed: its shelf entry
        // and cached chapters go, one book remains and edit mode ends.
        row("星海归途").performClick();
        popup.findViewById(R.id.edit_delete_bt).performClick();
        confirm();
        assertNull(shelf.findBook("1002"));
        assertEquals(0, GenderManager.getInstance().getChapterCount("1002", null));
        assertEquals(1, books().getAdapter().getItemCount());
        assertFalse(((BookShelfFragment) ((MainActivity) main).getSupportFragmentManager()
                .findFragmentByTag(BookShelfFragment.class.getName())).isEditMode());

        overflow(R.id.main_more_menu_mode);
        // Entry 2 of the shelf-mode sheet switches the list to a grid, with 1001 still first.
        sheetItem(R.id.dialog_select_shelf_list_mode_rv, 2);
        assertTrue(books().getLayoutManager() instanceof GridLayoutManager);
        runner.run(500);
        assertEquals("青云剑录", firstRowName());

        // A new MainActivity shows the chosen mode is stored, not just held by the old screen.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runner.run(1000);
        assertTrue("the grid is kept after a restart", books().getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void theBookMenuPinsSharesOpensDetailAndLocalBooksGetTheirOwnItems() throws Exception {
        assertEquals("the last added comes first", "青云剑录", firstRowName());
        // A long press on an online book opens an 8-entry menu; entry 4 pins the book, moving it
        // above the newer 1001 and showing its pin mark.
        row("星海归途").performLongClick();
        assertEquals(8, ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_menu_book_recyclerview)).getAdapter().getItemCount());
        sheetItem(R.id.dialog_menu_book_recyclerview, 4);
        assertEquals("pinned books come first", "星海归途", firstRowName());
        assertEquals(View.VISIBLE, row("星海归途").findViewById(R.id.item_book_shelf_stick_view).getVisibility());

        row("星海归途").performLongClick();
        // Entry 7 shares the book: once confirmed, share text containing the title in book-title
        // marks is on the clipboard.
        sheetItem(R.id.dialog_menu_book_recyclerview, 7);
        runner.run(1000);
        confirm();
        CharSequence copied = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText();
        assertTrue("the book's share text: " + copied, copied.toString().contains("《星海归途》"));

        row("青云剑录").performLongClick();
        // Entry 0 opens the detail page with the book passed as the book extra.
        sheetItem(R.id.dialog_menu_book_recyclerview, 0);
        assertTrue(runner.current() instanceof BookDetailActivity);
        assertEquals("1001", ((Book) runner.current().getIntent().getSerializableExtra("book")).getId());

        // A local text-file book with fileType 1, an empty stick time and the current time as save
        // time is inserted directly, then a new MainActivity is built so the shelf shows it.
        CollectBook local = new CollectBook();
        local.setCollectId("42");
        local.setName("本地书");
        local.setIcon(app.getFilesDir() + "/本地书.txt");
        local.setFileType(1);
        local.setStickTime("");
        local.setSaveTime(String.valueOf(System.currentTimeMillis()));
        shelf.insertBook(app, local);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runner.run(1000);
        row("本地书").performLongClick();
        // Local books get a 4-entry menu; entry 2 removes the book after confirmation, leaving the
        // two online books.
        assertEquals(4, ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_menu_book_recyclerview)).getAdapter().getItemCount());
        sheetItem(R.id.dialog_menu_book_recyclerview, 2);
        confirm();
        assertNull(shelf.findBook("42"));
        assertEquals(2, books().getAdapter().getItemCount());
    }
}
