/*
 * Drives the reader through ReaderSteps in one Robolectric test on book 1001. It adds a bookmark
 * from the menu on two chapters and checks each in ReadingRecordStore. It then checks the count on
 * the catalogue's bookmark tab, jumps back through one bookmark, and deletes both in edit mode.
 * Each step relies on the screen the step before leaves open, so the order of clicks matters.
 */
package com.nornenix.ebook.app.jobs.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.BookMark;
import com.nornenix.ebook.app.model.ReadingRecordStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** J22: the reader's catalogue opens a chapter; bookmarks added from the menu are listed and counted, jump back, and are deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ChaptersAndBookmarksTest {

    /**
     * Set in the test body; tearDown stops the runner this object created.
     */
    private ReaderSteps steps;

    @After
    public void tearDown() {
        steps.runner.stop();
    }

    @Test
    public void catalogueOpensAChapterAndABookmarkJumpsBack() throws Exception {
        steps = new ReaderSteps();
        steps.start();
        steps.readFromDetail("1001");
        // A single right-edge tap lands on 100102, so the assert holds only while chapter 100101
        // takes one page at the configured screen size.
        steps.tapRightEdge();
        assertEquals("100102", steps.chapterId());

        // A center tap opens the reader's menu. The "more" button then shows the popup that holds
        // the add-bookmark item.
        steps.tapCenter();
        steps.click(R.id.read_menu_more_bt);
        steps.click(R.id.view_readmenu_popview_add_bookmark);
        // A new ReadingRecordStore reads what the reader saved, so the bookmark is checked in
        // storage, not on screen.
        List<BookMark> marks = new ReadingRecordStore().findBookMarks("1001");
        assertEquals(1, marks.size());
        assertEquals("100102", marks.get(0).getChapterId());
        // Spaces are removed before comparing, so the check does not depend on how the page split
        // its lines.
        assertEquals("the bookmark keeps the page's lines, up to eight",
                "青云门每三年收一次弟子，山门前挤满了人。长老看了看他手里的断剑，没有说话，只点了点头。那一天，林远成了外门最年轻的弟子。",
                marks.get(0).getContent().replace(" ", ""));

        // No center tap is needed here: the menu is still open after a bookmark is added.
        steps.click(R.id.book_read_menu_novel_list_bt);
        assertNotNull("the catalogue lists the volume", steps.findText("第一卷 山门"));
        // Matching id and text together picks the chapter row, not some other view showing the
        // same title.
        steps.clickText(R.id.item_novel_chapter_name, "第三章 夜课");
        assertEquals("100103", steps.chapterId());
        steps.tapCenter();
        steps.click(R.id.read_menu_more_bt);
        steps.click(R.id.view_readmenu_popview_add_bookmark);
        assertEquals(2, new ReadingRecordStore().findBookMarks("1001").size());

        steps.click(R.id.book_read_menu_novel_list_bt);
        // The tab's label carries the count, so the expected string changes with the number of
        // bookmarks.
        assertEquals("the tab counts both", "书签2", ((TextView) steps.find(R.id.novel_dirs_tab_bookmark_layout)).getText().toString());
        steps.click(R.id.novel_dirs_tab_bookmark_layout);
        steps.clickText(R.id.item_bookmark_list_title_txt, "第二章 入门");
        assertEquals("100102", steps.chapterId());

        steps.tapCenter();
        steps.click(R.id.book_read_menu_novel_list_bt);
        steps.click(R.id.novel_dirs_tab_bookmark_layout);
        // In edit mode, a row click selects it instead of opening it. With both rows selected, the
        // click on edit_select_all_bt leaves no bookmarks stored.
        steps.click(R.id.novel_dirs_actionbar_collection);
        steps.clickText(R.id.item_bookmark_list_title_txt, "第二章 入门");
        steps.clickText(R.id.item_bookmark_list_title_txt, "第三章 夜课");
        steps.click(R.id.edit_select_all_bt);
        assertEquals(0, new ReadingRecordStore().findBookMarks("1001").size());
        // find skips views that are not shown, so null means no bookmark row is visible in any
        // window.
        assertNull(steps.find(R.id.item_bookmark_list_title_txt));
    }
}
