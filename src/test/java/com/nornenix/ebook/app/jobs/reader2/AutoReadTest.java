package com.nornenix.ebook.app.jobs.reader2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.jobs.reader.ReaderSteps;
import com.nornenix.ebook.app.ui.book.GenderManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** J27: auto-read turns the pages by itself at the chosen speed; Back stops it, and so does the last page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AutoReadTest {

    private ReaderSteps steps;

    @After
    public void tearDown() {
        steps.runner.stop();
    }

    private boolean within(long millis, BooleanSupplier done) throws Exception {
        for (long t = 0; t < millis && !done.getAsBoolean(); t += 500) {
            steps.runner.run(500);
        }
        return done.getAsBoolean();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private void startAutoRead(int typeId) throws Exception {
        steps.tapCenter();
        steps.click(R.id.read_menu_setting_bt);
        steps.click(typeId);
        steps.click(R.id.book_read_menu_auto_read_bt);
    }

    @Test
    public void pagesTurnByThemselvesUntilBackOrTheLastPage() throws Exception {
        // An unpaused Choreographer of Robolectric runs each next frame at once, so the ever restarted
        // animation of auto-read would never let the looper idle: frames wait for the clock instead.
        ShadowChoreographer.setPaused(true);
        steps = new ReaderSteps();
        steps.start();
        steps.readFromDetail("1001");

        // the scroll overlay over a picture of the page, at speed 12 chosen in its menu (a tap opens it)
        startAutoRead(R.id.read_menu_auto_type_0);
        assertNotNull("the overlay shows", steps.find(R.id.roll_content_layout));
        steps.tapCenter();
        for (int i = 0; i < 5; i++) {
            steps.click(R.id.read_menu_auto_speed_up);
        }
        assertEquals(12, GenderManager.getInstance().getScrollSpeed());
        steps.tapCenter();
        assertTrue("the next page comes in a 5 s pass", within(6000, () -> "100103".equals(steps.chapterId())));
        steps.key(KeyEvent.KEYCODE_BACK);
        assertEquals(steps.reader.getString(R.string.book_auto_read_is_exit_txt), toast());
        assertNull(steps.find(R.id.roll_content_layout));
        assertFalse(steps.reader.isFinishing());

        // forced paging: page mode 1 while it runs, turned every pass, stopped on the last page
        steps.tap(5, steps.reader.getWindow().getDecorView().getHeight() / 2f);
        assertEquals("100102", steps.chapterId());
        startAutoRead(R.id.read_menu_auto_type_2);
        assertEquals(1, GenderManager.getInstance().getPageMode());
        assertTrue(within(6000, () -> "100103".equals(steps.chapterId())));
        String lastPage = steps.reader.getString(R.string.book_auto_read_stop_last_page_txt);
        assertTrue(within(6000, () -> lastPage.equals(toast())));
        assertEquals("the page mode is given back", 0, GenderManager.getInstance().getPageMode());
        assertEquals("100103", steps.chapterId());
    }
}
