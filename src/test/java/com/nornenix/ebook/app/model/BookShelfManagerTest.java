/*
 * Exercises the bookshelf store under Robolectric. Books go in through BookShelfManager and are
 * read back with findBook, loadBooks and loadReadBooks, while GenderManager writes read records
 * and counts chapters in the same store. Each book comes from the book helper, so an id such as
 * "7" gives the name "book 7" and the first chapter "701".
 */
package com.nornenix.ebook.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.ui.book.GenderManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookShelfManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final BookShelfManager shelf = new BookShelfManager();

    /**
     * Builds a Book whose name and first chapter id are derived from the id, so assertions can
     * predict both; for id "1" that is "book 1" and "101".
     */
    private Book book(String id) {
        Book book = new Book();
        book.setId(id);
        book.setName("book " + id);
        book.setFirstChapterId(id + "01");
        return book;
    }

    @Test
    public void addedBookIsFoundOnceAndOpensAtItsFirstChapter() {
        // Adding the same id twice, with the flag false and then true, must still leave a single
        // shelf entry.
        shelf.addBook(context, book("7"), false);
        shelf.addBook(context, book("7"), true);

        assertEquals(1, shelf.loadBooks().size());
        CollectBook found = shelf.findBook("7");
        assertEquals("book 7", found.getName());
        // A freshly added book's read position starts at its first chapter id.
        assertEquals("701", found.getReadChapterId());
    }

    @Test
    public void readRecordMovesTheShelfPositionAndReadBooksSkipUnreadOnes() {
        shelf.addBook(context, book("1"), false);
        // Book 2 goes on the shelf through addToShelf with empty chapter strings and is never
        // read, so it is the one loadReadBooks leaves out.
        shelf.addToShelf(context, book("2"), "", "", 1, false);

        // The read record for book 1 is written through GenderManager, not the shelf manager, yet
        // findBook must see chapter 105 and page 3.
        GenderManager.getInstance().saveReadRecord("1", "105", "chapter 5", 3);

        CollectBook read = shelf.findBook("1");
        assertEquals("105", read.getReadChapterId());
        assertEquals(3, read.getReadPage());
        assertEquals(1, shelf.loadReadBooks().size());
    }

    @Test
    public void deleteBooksDropsTheChaptersButRemoveBooksKeepsThem() {
        for (String id : new String[]{"1", "2"}) {
            shelf.addBook(context, book(id), false);
            ChapterBean chapter = new ChapterBean();
            chapter.setNovelId(id);
            chapter.setOid(id + "01");
            // Each book gets one saved chapter row keyed by its novel id, so chapter counts start
            // at one per book.
            chapter.save();
        }

        // deleteBooks takes the book's chapters with it, while removeBooks only takes the shelf
        // entry; the final chapter counts of 0 and 1 tell the two apart.
        shelf.deleteBooks(context, new String[]{"1"});
        shelf.removeBooks(new String[]{"2"});

        assertNull(shelf.findBook("1"));
        assertNull(shelf.findBook("2"));
        assertEquals(0, GenderManager.getInstance().getChapterCount("1", null));
        assertEquals(1, GenderManager.getInstance().getChapterCount("2", null));
    }
}
