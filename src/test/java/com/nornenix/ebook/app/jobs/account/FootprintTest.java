/*
 * Opens a book detail for id 1002 and waits until one Footprint row exists in the LitePal
 * database, then opens the footprint list from the drawer. Clicking the first row must start the
 * detail screen with a Book that carries the stored footprint's id and name. The toolbar item,
 * confirmed in a dialog, must then empty both the list and the table.
 */
package com.nornenix.ebook.app.jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.Footprint;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.activity.MyFootprintActivity;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.shadows.ShadowDialog;

/** J40: a viewed book leaves a footprint; the list opens its detail and is cleared after the confirmation. */
public class FootprintTest extends AccountJob {

    @Test
    public void aViewedBookIsListedOpensItsDetailAndIsClearedAfterTheConfirmation() throws Exception {
        Book book = new Book();
        book.setId("1002");
        // Only the id is set; the detail screen gets the Book as its "book" extra.
        main.startActivity(new Intent(main, BookDetailActivity.class).putExtra("book", book));
        assertTrue(runner.runUntil(BookDetailActivity.class, 3000));
        // The footprint row is polled for before the detail screen is finished, because it is not
        // there right after the screen starts.
        assertTrue(Steps.waitFor(runner, () -> DataSupport.count(Footprint.class) == 1));
        runner.current().finish();

        main.findViewById(R.id.function_navigation_myfootprint).performClick();
        assertTrue(runner.runUntil(MyFootprintActivity.class, 3000));
        Activity list = runner.current();
        RecyclerView rv = ((EasyRecyclerView) list.findViewById(R.id.easy_recyclerview)).getRecyclerView();
        // The list fills after the screen starts, so the test waits for a first item before
        // clicking it.
        assertTrue(Steps.waitFor(runner, () -> rv.getAdapter().getItemCount() > 0));
        Footprint fp = DataSupport.findAll(Footprint.class).get(0);
        assertEquals("1002", fp.getNovelId());

        // The started intent is read from the application's shadow; the detail screen it names is
        // not run.
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detail = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1002", ((Book) detail.getSerializableExtra("book")).getId());
        assertEquals(fp.getName(), ((Book) detail.getSerializableExtra("book")).getName());

        // This toolbar item clears the footprints once the dialog's ok button confirms it.
        shadowOf(list).clickMenuItem(R.id.search_activity_toolbar_search_bt);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        runner.run(500);
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals(0, DataSupport.count(Footprint.class));
    }
}
