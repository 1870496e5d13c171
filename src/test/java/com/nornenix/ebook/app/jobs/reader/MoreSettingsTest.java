/*
 * Shows that the reader leaves volume keys alone until the more-settings screen turns volume
 * paging on. After that, volume down moves to the next chapter and volume up moves back. The
 * switch is checked through GenderManager's flag.
 */
package com.nornenix.ebook.app.jobs.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ui.book.BookMoreSetActivity;
import com.nornenix.ebook.app.ui.book.GenderManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J26: "more settings" from the reader's menu turns volume-key paging on; the volume keys then turn pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MoreSettingsTest {

    private ReaderSteps steps;

    @After
    public void tearDown() {
        steps.runner.stop();
    }

    @Test
    public void volumeKeyPagingIsKeptAndTurnsPages() throws Exception {
        steps = new ReaderSteps();
        steps.start();
        steps.readFromDetail("1001");
        // key calls the reader's onKeyDown and onKeyUp directly, so staying on 100101 means the
        // reader did not turn the page.
        steps.key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("off by default: the key is the system's", "100101", steps.chapterId());

        steps.tapCenter();
        steps.click(R.id.read_menu_setting_bt);
        steps.click(R.id.read_menu_more_set_bt);
        assertTrue(steps.runner.runUntil(BookMoreSetActivity.class, 2000));
        steps.click(R.id.activity_volume_flip_page_layout);
        assertTrue(GenderManager.getInstance().isVolumeKeyPage());
        // Finishing the settings screen uncovers the reader, which key still targets through the
        // kept reader reference.
        steps.runner.current().finish();

        steps.key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("100102", steps.chapterId());
        steps.key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("100101", steps.chapterId());
    }
}
