package com.nornenix.ebook.app.jobs.reader2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.baidu.tts.client.SpeechSynthesizer;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.jobs.reader.ReaderSteps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** J28: read aloud hands each page's text to the speech engine's stand-in and turns the pages until the book ends; its panel switches the voice and ends it, as Back does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ReadAloudTest {

    private ReaderSteps steps;

    @After
    public void tearDown() {
        steps.runner.stop();
    }

    private String spoken() {
        List<String> texts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SpeechSynthesizer")) {
            texts.add(item.msg);
        }
        return String.join("\n", texts);
    }

    private void startReadAloud() throws Exception {
        steps.tapCenter();
        steps.click(R.id.read_menu_setting_bt);
        steps.click(R.id.book_read_menu_read_aloud_bt);
    }

    @Test
    public void pagesAreSpokenAndTurnedToTheEnd() throws Exception {
        steps = new ReaderSteps();
        steps.start();
        steps.readFromDetail("1001");
        String firstPage = steps.pageText().trim();

        // while the engine speaks the first page, a tap opens the read-aloud panel: the other voice, then its exit
        startReadAloud();
        steps.tapCenter();
        assertNotNull("the panel opens while a page is read", steps.find(R.id.book_read_menu_readaloud_logout));
        steps.click(R.id.book_read_menu_readaloud_women);
        for (int i = 0; i < 20 && !spoken().contains("speaker 0"); i++) {
            steps.runner.run(200);
        }
        assertTrue(spoken(), spoken().contains("speaker 0"));
        steps.click(R.id.book_read_menu_readaloud_logout);
        assertEquals(steps.reader.getString(R.string.book_voice_is_exit_txt), ShadowToast.getTextOfLatestToast());
        String chapter = steps.chapterId();
        int lines = ShadowLog.getLogsForTag("SpeechSynthesizer").size();
        steps.runner.run(3000);
        assertEquals("nothing more is spoken", lines, ShadowLog.getLogsForTag("SpeechSynthesizer").size());
        assertEquals(chapter, steps.chapterId());

        // started again, it reads on to the book's end, where it ends and closes its panel
        startReadAloud();
        steps.tapCenter();
        assertNotNull(steps.find(R.id.book_read_menu_readaloud_logout));
        for (int i = 0; i < 60 && steps.find(R.id.book_read_menu_readaloud_logout) != null; i++) {
            steps.runner.run(500);
        }
        assertTrue(spoken(), spoken().contains(firstPage.substring(0, 4)));
        assertTrue("the next chapter is read on", spoken().contains("青云门每三年收一次弟子"));
        assertEquals("100103", steps.chapterId());
        assertNull(steps.find(R.id.book_read_menu_readaloud_logout));

        // Back ends it too, and the reader stays
        SpeechSynthesizer.getInstance().pause();
        startReadAloud();
        steps.key(KeyEvent.KEYCODE_BACK);
        assertEquals(steps.reader.getString(R.string.book_voice_is_exit_txt), ShadowToast.getTextOfLatestToast());
        assertFalse(steps.reader.isFinishing());
    }
}
