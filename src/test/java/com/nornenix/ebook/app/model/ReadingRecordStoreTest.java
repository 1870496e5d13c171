/*
 * Checks ReadingRecordStore's footprints, bookmarks and search history, and its selected index,
 * which follows the gender saved through GenderManager, each against the limits its assertions pin
 * down.
 */
package com.nornenix.ebook.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookMark;
import com.nornenix.ebook.app.bean.Footprint;
import com.nornenix.ebook.app.ui.book.GenderManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReadingRecordStoreTest {

    private final ReadingRecordStore store = new ReadingRecordStore();

    @Test
    public void footprintsKeepOnePerBookAndTheNewestThirty() throws Exception {
        // 32 adds over ids i % 31 give id 0 twice (i = 0 and i = 31), so 31 distinct books;
        // keeping one per book and the newest thirty drops id 1, leaving "book 31" first and "book
        // 2" last.
        for (int i = 0; i < 32; i++) {
            Book book = new Book();
            book.setId(String.valueOf(i % 31));
            book.setName("book " + i);
            store.addFootprint(book);
            // Spaces the adds apart in time so their newest-first order does not tie.
            Thread.sleep(2);
        }

        List<Footprint> footprints = store.getFootprints();
        assertEquals(30, footprints.size());
        assertEquals("book 31", footprints.get(0).getName());
        assertEquals("book 2", footprints.get(29).getName());
    }

    @Test
    public void bookmarkIsFoundByNovelChapterAndPageUntilDeleted() {
        BookMark mark = new BookMark();
        mark.setNovelId("9");
        mark.setChapterId("901");
        mark.setReadPage("4");
        store.saveBookMark(mark);

        assertTrue(store.hasBookMark("9", "901", "4"));
        // A bookmark matches only on all three of novel, chapter and page; page "5" of the same
        // chapter is not found.
        assertFalse(store.hasBookMark("9", "901", "5"));
        store.deleteBookMark("9", "901", "4");
        assertFalse(store.hasBookMark("9", "901", "4"));
    }

    @Test
    public void searchHistoryMovesARepeatToTheFrontAndKeepsFive() {
        // Repeating "b" moves it to the front instead of adding a second entry, and with seven
        // adds of six distinct terms only the five newest remain, so "a" drops out.
        for (String s : new String[]{"a", "b", "c", "d", "e", "b", "f"}) {
            store.addSearchHistory(s);
        }

        assertEquals(Arrays.asList("f", "b", "e", "d", "c"), store.getSearchHistory());
    }

    @Test
    public void selectedIndexFollowsTheChosenGender() {
        // Before any gender is saved the index is 0; saving false, which isMale then reports,
        // moves it to 1.
        assertEquals(0, store.getSelectedIndex());
        GenderManager.getInstance().saveGender(false);
        assertEquals(1, store.getSelectedIndex());
        assertFalse(GenderManager.getInstance().isMale());
    }
}
