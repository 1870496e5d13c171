package com.nornenix.ebook.app.jobs.reader2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.jobs.reader.ReaderSteps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** J28: read aloud hands each page's text to the speech engine's stand-in and turns the pages until the book ends. */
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

    @Test
    public void pagesAreSpokenAndTurnedToTheEnd() throws Exception {
        steps = new ReaderSteps();
        steps.start();
        steps.readFromDetail("1001");
        String firstPage = steps.pageText().trim();

        steps.tapCenter();
        steps.click(R.id.read_menu_setting_bt);
        steps.click(R.id.book_read_menu_read_aloud_bt);
        for (int i = 0; i < 30 && !"100103".equals(steps.chapterId()); i++) {
            steps.runner.run(500);
        }
        assertTrue(spoken(), spoken().contains(firstPage.substring(0, 4)));
        assertTrue("the next chapter is read on", spoken().contains("青云门每三年收一次弟子"));
        assertEquals("100103", steps.chapterId());
    }
}
