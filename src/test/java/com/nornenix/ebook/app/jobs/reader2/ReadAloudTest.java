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

/** J28: read aloud hands each page's text to the speech engine's stand-in and turns the pages until the book ends; Back ends it. */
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

        // while the engine still speaks the first page, a tap opens the read-aloud panel
        SpeechSynthesizer.getInstance().pause();
        startReadAloud();
        steps.tapCenter();
        assertNotNull(steps.find(R.id.book_read_menu_readaloud_logout));
        SpeechSynthesizer.getInstance().resume();
        for (int i = 0; i < 30 && !"100103".equals(steps.chapterId()); i++) {
            steps.runner.run(500);
        }
        assertTrue(spoken(), spoken().contains(firstPage.substring(0, 4)));
        assertTrue("the next chapter is read on", spoken().contains("青云门每三年收一次弟子"));
        assertEquals("100103", steps.chapterId());
        steps.runner.run(3000);
        assertNull("read aloud ends with the book and closes its panel", steps.find(R.id.book_read_menu_readaloud_logout));

        // Back ends it too, and the reader stays
        SpeechSynthesizer.getInstance().pause();
        startReadAloud();
        steps.key(KeyEvent.KEYCODE_BACK);
        assertEquals(steps.reader.getString(R.string.book_voice_is_exit_txt), ShadowToast.getTextOfLatestToast());
        assertFalse(steps.reader.isFinishing());
    }
}
