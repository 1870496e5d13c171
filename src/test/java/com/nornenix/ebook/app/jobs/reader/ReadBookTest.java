/*
 * Two tests. One reads book 1001 from its detail page and turns chapters with right-edge and
 * left-edge taps. It leaves through the back key and its dialog, then checks that the shelf and a
 * reopen both keep chapter 100102. The other checks that in book 1007 a right-edge tap moves
 * inside a two-page chapter instead of to the next one.
 */
package com.nornenix.ebook.app.jobs.reader;

import android.view.KeyEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.model.BookShelfManager;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.GenderManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J21: read a book from its detail page, turn pages by tap, keep the progress. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ReadBookTest {

    private ReaderSteps steps;

    @After
    public void tearDown() {
        steps.runner.stop();
    }

    @Test
    public void readsFetchedChaptersTurnsPagesAndReopensWhereLeft() throws Exception {
        steps = new ReaderSteps();
        steps.start();
        BookReadActivity reader = steps.readFromDetail("1001");
        assertEquals("100101", steps.chapterId());
        // The first chapter is in the cache before any page is turned.
        assertTrue(GenderManager.getInstance().getChapterCache("1001", "100101").contains("清晨的山雾还没有散开"));

        steps.tapRightEdge();
        assertEquals("100102", steps.chapterId());
        steps.tapRightEdge();
        assertEquals("100103", steps.chapterId());
        // A tap five pixels from the left edge at mid-height turns back one page, here from 100103
        // to 100102.
        steps.tap(5, steps.runner.current().getWindow().getDecorView().getHeight() / 2f);
        assertEquals("100102", steps.chapterId());

        steps.key(KeyEvent.KEYCODE_BACK);
        // The back key raises a dialog, and its OK button ends the reader.
        steps.dialog(R.id.dialog_ok);
        assertTrue(reader.isFinishing());
        CollectBook kept = new BookShelfManager().findBook("1001");
        // BookShelfManager keeps the chapter the reader was on when it closed.
        assertEquals("100102", kept.getReadChapterId());

        steps.readFromDetail("1001");
        // Reopening from the detail page starts at the kept chapter, not at 100101.
        assertEquals("100102", steps.chapterId());
    }

    /** A turn inside a chapter of two pages stays on its page 2 while the next chapter is fetched again beside it. */
    @Test
    public void turnInsideAChapterStaysOnItsNextPage() throws Exception {
        steps = new ReaderSteps();
        steps.start();
        steps.readFromDetail("1007");
        assertEquals("100701", steps.chapterId());
        assertEquals(1, steps.page().getReadPage());
        steps.tapRightEdge();
        // The extra wait covers the fetch of the next chapter, which must not move the reader off
        // page 2.
        steps.runner.run(1500);
        assertEquals("100701", steps.chapterId());
        assertEquals(2, steps.page().getReadPage());
    }
}
