/*
 * Logs in as "reader" through the drawer's book list entry, waits for the shelf sync, then opens
 * MyBookListActivity, whose three tabs are fragments told apart by their "type" argument. A new
 * list built from one shelf book is saved as a draft, opened again and published. Each screen's
 * result is handed back by hand with receiveResult or deliverResult. Finally the toolbar sync is
 * refused at first, and after lastActiveTime is reset it fetches the server's lists, which must
 * include the new one with an id.
 */
package com.nornenix.ebook.app.jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.ui.activity.AddBookFromShelfActivity;
import com.nornenix.ebook.app.ui.activity.CreateBookListActivity;
import com.nornenix.ebook.app.ui.activity.LoginActivity;
import com.nornenix.ebook.app.ui.activity.MyBookListActivity;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** J41: my book lists (released, drafts, collected) from the server; a new list from the shelf, saved as a draft, then published. */
public class MyBookListTest extends AccountJob {

    /**
     * Returns the list of the fragment whose "type" argument equals type, skipping fragments
     * without arguments; a missing tab fails the test.
     */
    private RecyclerView tab(Activity lists, String type) {
        for (Fragment f : ((AppCompatActivity) lists).getSupportFragmentManager().getFragments()) {
            if (f.getArguments() != null && type.equals(f.getArguments().getString("type"))) {
                return ((EasyRecyclerView) f.getView().findViewById(R.id.easy_recyclerview)).getRecyclerView();
            }
        }
        throw new AssertionError("no tab " + type);
    }

    @Test
    public void aListFromTheShelfIsSavedAsDraftThenPublished() throws Exception {
        main.findViewById(R.id.function_navigation_mybooklist).performClick();
        // With nobody logged in the entry asks for a login first; the shelf sync it starts must
        // bring book 1005 before the picker below is used.
        assertTrue("a login comes first", runner.runUntil(LoginActivity.class, 3000));
        Steps.type(runner.current(), R.id.login_account_et, "reader");
        Steps.type(runner.current(), R.id.login_password_et, "123456");
        Steps.clickAndWait(runner, R.id.login_login_bt);
        assertTrue(Steps.waitFor(runner, () -> DataSupport.where("collectId = ?", "1005").find(CollectBook.class).size() == 1));

        runner.run(600);
        main.findViewById(R.id.function_navigation_mybooklist).performClick();
        assertTrue(runner.runUntil(MyBookListActivity.class, 3000));
        Activity lists = runner.current();
        // the server's lists of "reader": 501 and 504 released, 503 collected
        assertTrue(Steps.waitFor(runner, () -> DataSupport.count(BookElement.class) == 3));
        // The rows exist before the tabs show them, so the looper runs another 500 ms before the
        // counts are read.
        runner.run(500);
        assertEquals(2, tab(lists, "my_release").getAdapter().getItemCount());
        assertEquals(1, tab(lists, "my_collect").getAdapter().getItemCount());
        assertEquals(0, tab(lists, "my_draftBox").getAdapter().getItemCount());

        lists.findViewById(R.id.my_booklist_create_bt).performClick();
        assertTrue(runner.runUntil(CreateBookListActivity.class, 3000));
        Activity create = runner.current();
        Steps.type(create, R.id.create_booklist_title_et, "我的枕边书");
        create.findViewById(R.id.create_booklist_add_shelf_bt).performClick();
        assertTrue(runner.runUntil(AddBookFromShelfActivity.class, 3000));
        RecyclerView shelf = ((EasyRecyclerView) runner.current().findViewById(R.id.easy_recyclerview)).getRecyclerView();
        assertTrue("the picker shows the shelf's books", shelf.isShown());
        // The picker shows one item per CollectBook row.
        assertEquals(DataSupport.count(CollectBook.class), shelf.getAdapter().getItemCount());
        // The first shelf book is picked, and finishing the picker returns it to the create screen
        // through deliverResult.
        shelf.findViewHolderForAdapterPosition(0).itemView.performClick();
        Steps.clickAndWait(runner, R.id.select_finish_bt);
        Steps.deliverResult(runner, create);
        RecyclerView picked = (RecyclerView) create.findViewById(R.id.create_booklist_recyclerview);
        assertEquals(1, picked.getAdapter().getItemCount());

        runner.run(600);
        create.findViewById(R.id.create_booklist_save_bt).performClick();
        // Saving finishes the screen at once; its result, handed to the lists screen with
        // receiveResult, puts the list in the drafts tab.
        assertTrue(create.isFinishing());
        shadowOf(lists).receiveResult(create.getIntent(), shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        runner.run(500);
        assertEquals(1, tab(lists, "my_draftBox").getAdapter().getItemCount());

        // the draft opens again and is published
        tab(lists, "my_draftBox").findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(runner.runUntil(CreateBookListActivity.class, 3000));
        Activity draft = runner.current();
        // The draft opens a new create screen, not the finished one, and that screen loads the
        // draft's one book.
        assertTrue(draft != create);
        assertEquals(1, ((RecyclerView) draft.findViewById(R.id.create_booklist_recyclerview)).getAdapter().getItemCount());
        Steps.clickAndWait(runner, R.id.create_booklist_publish_bt);
        assertTrue(draft.isFinishing());
        shadowOf(lists).receiveResult(draft.getIntent(), shadowOf(draft).getResultCode(), shadowOf(draft).getResultIntent());
        runner.run(500);
        // Publishing moves the list: released goes from 2 to 3 and drafts from 1 to 0.
        assertEquals(3, tab(lists, "my_release").getAdapter().getItemCount());
        assertEquals(0, tab(lists, "my_draftBox").getAdapter().getItemCount());

        // a sync within five minutes is refused; later it fetches the server's lists, the new one among them
        shadowOf(lists).clickMenuItem(R.id.search_activity_toolbar_search_bt);
        assertEquals(lists.getString(R.string.mybooklist_sync_timeout_txt), ShadowToast.getTextOfLatestToast());
        // Zeroing lastActiveTime lets the next sync run, and the toast is reset so the wait below
        // sees only the new toast.
        AppContext.getInstance().lastActiveTime = 0;
        ShadowToast.reset();
        shadowOf(lists).clickMenuItem(R.id.search_activity_toolbar_search_bt);
        // the sync deletes every row before it saves the server's: wait for its end, not for rows that the publish saved
        assertTrue(Steps.waitFor(runner, () -> lists.getString(R.string.mybooklist_sync_finish_txt).equals(ShadowToast.getTextOfLatestToast())));
        List<BookElement> mine = DataSupport.where("title = ?", "我的枕边书").find(BookElement.class);
        assertEquals(1, mine.size());
        // A non-empty list id shows that the row was saved from the server's lists.
        assertTrue(!mine.get(0).getListId().isEmpty());
    }
}
