/*
 * Covers three reader-menu actions on book 1001. Reload replaces a locally spoilt chapter file
 * with fetched text. Report-failed shows the server's answer in a dialog, but a second report on
 * the same chapter, or a report within the cooldown, only shows a toast. Change source opens
 * ChangeSourceActivity, whose pick rewrites the chapter cache. The steps share GenderManager's
 * chapter cache and AppHelper's static lastReportTime, which the test zeroes by reflection instead
 * of waiting.
 */
package com.nornenix.ebook.app.jobs.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.cache.AppHelper;
import com.nornenix.ebook.app.ui.activity.ChangeSourceActivity;
import com.nornenix.ebook.app.ui.book.ChapterSaver;
import com.nornenix.ebook.app.ui.book.GenderManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J23: reload a bad chapter, report it (once per chapter, then a cooldown), and take its text from another source. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class FixChapterTest {

    private ReaderSteps steps;

    @After
    public void tearDown() {
        steps.runner.stop();
    }

    @Test
    public void reportsOncePerChapterWithCooldownAndChangesSource() throws Exception {
        steps = new ReaderSteps();
        steps.start();
        steps.readFromDetail("1001");

        // reload: a spoilt file of the chapter is fetched again
        ChapterSaver.saveRawText("1001", "100101", "第一章 断剑\n坏掉的文字");
        steps.tapCenter();
        steps.click(R.id.read_menu_reload_chapter);
        // The reload fetches the chapter again, so the runner runs three seconds before the cache
        // is read.
        steps.runner.run(3000);
        // The assert's message is the cached text, so a failure prints what was actually stored.
        String reloaded = GenderManager.getInstance().getChapterCache("1001", "100101");
        assertTrue(reloaded, reloaded.contains("清晨的山雾还没有散开"));

        steps.tapCenter();
        steps.click(R.id.read_menu_report_failed);
        assertNotNull("the server's answer is shown", steps.findText("已收到反馈，我们会尽快处理"));
        // dialog_ok closes the answer dialog so that the next center tap reaches the page.
        steps.dialog(R.id.dialog_ok);
        steps.tapCenter();
        steps.click(R.id.read_menu_report_failed);
        // The same chapter reported again is refused with this toast, not a dialog.
        assertEquals(steps.runner.current().getString(R.string.book_chapter_faild_back_in_txt), ShadowToast.getTextOfLatestToast());

        steps.tapCenter();
        steps.tapRightEdge();
        assertEquals("100102", steps.chapterId());
        steps.tapCenter();
        steps.click(R.id.read_menu_report_failed);
        // A different chapter reported within the cooldown gets a different toast,
        // tips_couple_back_txt.
        assertEquals(steps.runner.current().getString(R.string.tips_couple_back_txt), ShadowToast.getTextOfLatestToast());
        // after the cooldown the refused chapter is reported: only an accepted report counts
        ReflectionHelpers.setStaticField(AppHelper.class, "lastReportTime", 0L);
        steps.tapCenter();
        steps.click(R.id.read_menu_report_failed);
        assertNotNull(steps.findText("已收到反馈，我们会尽快处理"));
        steps.dialog(R.id.dialog_ok);

        steps.tapCenter();
        steps.click(R.id.read_menu_chang_source);
        // runUntil returns false if ChangeSourceActivity is not on top within three seconds.
        assertTrue(steps.runner.runUntil(ChangeSourceActivity.class, 3000));
        steps.runner.run(1500);
        steps.clickText("2. 推荐源");
        // Picking a source row finishes the activity at once. The wait after it lets the new text
        // be fetched and shown.
        assertTrue(steps.runner.current().isFinishing());
        steps.runner.run(1500);
        String text = GenderManager.getInstance().getChapterCache("1001", "100102");
        // The new source's text starts with the chapter title, and the reader stays on 100102 and
        // shows it.
        assertTrue(text, text.startsWith("第二章 入门"));
        assertEquals("100102", steps.chapterId());
        assertTrue(steps.pageText(), steps.pageText().contains("第二章 入门"));
    }
}
