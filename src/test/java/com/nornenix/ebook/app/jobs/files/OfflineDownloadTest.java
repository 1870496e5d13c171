/*
 * Drives the app through one Robolectric test: it opens a book's detail screen, taps the cache
 * button, polls the shelf until the book appears, then checks that each of three chapters is
 * cached and reads the shelf record's progress and state. It then returns to the main screen and
 * opens the download manager from the navigation, where the book's row must report all three
 * chapters. The runner is created and launched to the main screen before the test and stopped
 * after it, so the test starts on the main activity.
 */
package com.nornenix.ebook.app.jobs.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.nornenix.ebook.app.AppRunner;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.model.BookShelfManager;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.activity.DownloadManagerActivity;
import com.nornenix.ebook.app.ui.book.ChapterSaver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J30: a book's chapters downloaded for offline reading from its detail page, then seen in the download manager. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class OfflineDownloadTest {

    private AppRunner runner;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        runner.launchToMain();
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    @Test
    public void detailDownloadSavesEveryChapterShelvesTheBookAndTheManagerShowsIt() throws Exception {
        Activity main = runner.current();
        Book book = new Book();
        book.setId("1001");
        book.setName("青云剑录");
        main.startActivity(new Intent(main, BookDetailActivity.class).putExtra("book", book));
        // runUntil returns true once the detail activity is current within 3000 ms; the extra 1000
        // ms of run time comes before the cache button is tapped.
        assertTrue(runner.runUntil(BookDetailActivity.class, 3000));
        runner.run(1000);
        runner.current().findViewById(R.id.activity_book_detail_cache_bt).performClick();
        BookShelfManager shelf = new BookShelfManager();
        // Polls in 250 ms steps, at most 40 times (about 10 s of run time), and stops as soon as
        // findBook returns a record; the assertNotNull below reports a download that never
        // finished.
        for (int i = 0; i < 40 && shelf.findBook("1001") == null; i++) {
            runner.run(250);
        }
        CollectBook shelved = shelf.findBook("1001");
        assertNotNull("a finished download puts the book on the shelf", shelved);
        // The chapter ids are the book id followed by a two-digit number, 100101 to 100103.
        for (String chapter : new String[]{"100101", "100102", "100103"}) {
            assertTrue(chapter, ChapterSaver.isChapterCached("1001", chapter));
        }
        // The expected progress of 3 equals the number of chapters checked above.
        assertEquals(3, shelved.getProgress());
        assertEquals(2, shelved.getState());

        // Goes back to main, the activity kept from the start, so the next click uses that
        // activity's view rather than runner.current().
        FilesJobs.back(runner, main);
        main.findViewById(R.id.function_navigation_cache_manager).performClick();
        assertTrue(runner.runUntil(DownloadManagerActivity.class, 3000));
        runner.run(500);
        // describe() returns the current screen as text; it is also the assertion message, so a
        // failure prints what was on screen.
        String screen = runner.describe();
        assertTrue(screen, screen.contains("青云剑录") && screen.contains("已缓存 3 / 3 章"));
    }
}
