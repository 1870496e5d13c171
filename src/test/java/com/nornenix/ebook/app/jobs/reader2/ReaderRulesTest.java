/*
 * Checks three chapter-storage rules under Robolectric with native graphics. Saving a chapter
 * answer writes a cleaned text file. Paging a saved chapter covers its text exactly once, and the
 * page count grows with the text and with the font size. A local TXT file is cut into chapters
 * linked by previous and next ids, whose files are written in the background. Helpers read files
 * back as UTF-8 and flatten pages or chapter lists into one string, so a single assertEquals
 * compares the whole result. ReadStyle and ChapterCache are singletons whose state outlives each
 * call, so paginate sets the text size every time.
 */
package com.nornenix.ebook.app.jobs.reader2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.ChapterBean;
import com.nornenix.ebook.app.cache.ChapterCache;
import com.nornenix.ebook.app.ui.book.ChapterPager;
import com.nornenix.ebook.app.ui.book.ChapterSaver;
import com.nornenix.ebook.app.ui.book.ReadStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

/** The rules under J21: a chapter's text kept as its file, paged for a page size, and a local TXT cut into chapters. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderRulesTest {

    /**
     * Always passes "1" as the middle part of the path and decodes as UTF-8 whatever charset the
     * source had, so the GBK case below expects the saved file to be UTF-8.
     */
    private static String read(String bookId, String chapterId) throws Exception {
        return new String(Files.readAllBytes(new File(ChapterSaver.buildChapterFilePath(bookId, "1", chapterId)).toPath()),
                StandardCharsets.UTF_8);
    }

    /**
     * Every paragraph is the same sentence ended by "\n", so 80 paragraphs give exactly twice the
     * text of 40 with the same line shape.
     */
    private static String paragraphs(int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            text.append("第").append(i).append("段，山路弯弯，他一步一步往上走，风从谷底吹上来，吹得衣角翻飞。\n");
        }
        return text.toString();
    }

    /** The lines of every page of the chapter, paged at this text size for a 600 x 900 page. */
    private static List<Vector> paginate(String chapterId, int textSize) {
        // Set before paging because the pager takes the size from this shared singleton; without
        // it every call would page at whatever size the last test left.
        ReadStyle.getInstance().setTextSize(textSize);
        ChapterPager pager = new ChapterPager();
        // The book id is fixed at "8", so only chapters saved under book 8 can be paged here.
        pager.paginate("8", chapterId, "第一章 山路", 600, 900);
        return pager.getPages(chapterId);
    }

    /**
     * Lines are joined with no separator, so the result matches a chapter file only after its "\n"
     * are removed, as the test does first.
     */
    private static String joined(List<Vector> pages) {
        StringBuilder text = new StringBuilder();
        for (Vector page : pages) {
            for (Object line : page) {
                text.append(line);
            }
        }
        return text.toString();
    }

    @Test
    public void chapterTextKeepsOnlyChineseLinesWithoutTagsOrSpaces() throws Exception {
        // Tags, spaces, &nbsp; and the latin-only line are all dropped; each kept line gets eight
        // leading spaces and lines are joined by \r\n.
        ChapterSaver.saveChapterContent("7", "{\"data\":{\"content\":\"<p>第一段 有 空格。<br/>www.example.com<br/>&nbsp;第二段<b>加粗</b>的字。\","
                + "\"cname\":\"第一章\",\"pid\":\"-1\",\"nid\":\"-1\"}}", "701");
        assertEquals("        第一段有空格。\r\n        第二段加粗的字。", read("7", "701"));

        // Input that is not JSON still goes through the same cleaning; "only latin" holds no
        // Chinese and vanishes, leaving just the trailing \r\n.
        ChapterSaver.saveChapterContent("7", "不是JSON的正文\r\nonly latin", "702");
        assertEquals("a plain text answer is cleaned the same way", "        不是JSON的正文\r\n", read("7", "702"));

        // With no Chinese left at all, the file holds the app's tips string instead of empty text.
        ChapterSaver.saveChapterContent("7", "{\"data\":{\"content\":\"no chinese here\",\"pid\":\"-1\",\"nid\":\"-1\"}}", "703");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tips_book_input_txt), read("7", "703"));
    }

    @Test
    public void pagesHoldTheWholeChapterOnceAndGrowWithTextAndFontSize() throws Exception {
        ChapterSaver.saveRawText("8", "801", paragraphs(40));
        ChapterSaver.saveRawText("8", "802", paragraphs(80));
        String text = read("8", "801").replace("\n", "");

        List<Vector> pages = paginate("801", 40);
        // At least three pages are needed so that page 1 can be compared with a full page 2.
        assertTrue(pages.size() > 2);
        assertEquals("no text lost or doubled across pages", text, joined(pages));
        // The first page holds fewer lines because the title takes part of its height.
        assertTrue("the first page leaves room for the title", pages.get(0).size() < pages.get(1).size());

        assertTrue("more text, more pages", paginate("802", 40).size() > pages.size());
        List<Vector> bigger = paginate("801", 60);
        assertTrue("bigger letters, more pages", bigger.size() > pages.size());
        assertEquals(text, joined(bigger));
    }

    private static List<ChapterBean> split(String bookId, String text, Charset charset) throws Exception {
        File file = File.createTempFile("book", ".txt");
        Files.write(file.toPath(), text.getBytes(charset));
        List<ChapterBean> chapters = ChapterCache.getInstance().loadLocalChapters(bookId, file.getAbsolutePath(), "远山", "0");
        // the reader asks for no chapter to be written at once: all of them are written in the background
        String last = chapters.get(chapters.size() - 1).getOid();
        // Polls at most 50 times 100 ms, about 5 s; it returns even if the file never appears, so
        // a slow write surfaces later as a failing read.
        for (int i = 0; i < 50 && !ChapterSaver.isChapterCached(bookId, last); i++) {
            Thread.sleep(100);
        }
        return chapters;
    }

    private static String names(List<ChapterBean> chapters) {
        StringBuilder names = new StringBuilder();
        for (ChapterBean chapter : chapters) {
            // Each chapter reads as name(pid,oid,nid), so order and links are checked in one
            // string; -1 marks no previous or no next chapter.
            names.append(chapter.getName()).append('(').append(chapter.getPid()).append(',').append(chapter.getOid())
                    .append(',').append(chapter.getNid()).append(") ");
        }
        return names.toString().trim();
    }

    private static String repeat(String s, int times) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < times; i++) {
            text.append(s);
        }
        return text.toString();
    }

    @Test
    public void localTxtIsCutAtChapterTitlesOrIntoEqualPieces() throws Exception {
        // 2400 times 5 letters is 12000 letters, over the 10000 limit, so the chapter is cut into
        // 5000, 5000 and 2000 letters: pieces _1 to _3.
        String longText = repeat("夜色很深。", 2400);
        List<ChapterBean> chapters = split("51", "前面的几句话，说这本书的来历。\r\n第一章 出发\r\n" + longText + "\r\n第二章 山路\r\n他走上了弯弯曲曲的山路。\r\n",
                StandardCharsets.UTF_8);
        // The preface before the first title gets oid 0, the oids run 0 to 4, and each pid and nid
        // points at the neighbour.
        assertEquals("text before the first title is its own chapter, a chapter over 10000 letters is cut in pieces",
                "序章(-1,0,1) 第一章 出发_1(0,1,2) 第一章 出发_2(1,2,3) 第一章 出发_3(2,3,4) 第二章 山路(3,4,-1)", names(chapters));
        assertTrue(read("51", "0").contains("前面的几句话，说这本书的来历。"));
        // Chapter 3 is the last piece of the long chapter, so it must end with the repeated
        // sentence once spaces and newlines are removed.
        assertTrue(read("51", "3").replace(" ", "").replace("\n", "").endsWith("夜色很深。"));
        assertTrue(read("51", "4").contains("他走上了弯弯曲曲的山路。"));

        // 1200 times 9 letters is 10800 letters, cut at 5000 into 5000, 5000 and 800: three
        // chapters named after the book.
        chapters = split("52", repeat("没有标题的一段话。", 1200), Charset.forName("GBK"));
        assertEquals("a GBK file without titles is cut every 5000 letters",
                "远山_1(-1,0,1) 远山_2(0,1,2) 远山_3(1,2,-1)", names(chapters));
        // The three pieces, trimmed and joined, give back the whole text, so the cuts lose nothing
        // and the GBK bytes were decoded.
        assertEquals(repeat("没有标题的一段话。", 1200), read("52", "0") .trim() + read("52", "1").trim() + read("52", "2").trim());

        // A text too short to cut gives one chapter with no neighbours.
        chapters = split("53", "一个短篇，只有一段。", StandardCharsets.UTF_8);
        assertEquals("远山_1(-1,0,-1)", names(chapters));
    }
}
