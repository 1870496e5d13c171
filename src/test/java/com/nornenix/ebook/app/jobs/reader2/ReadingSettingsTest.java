/*
 * Opens book 1001 in the reader and its settings panel. It changes brightness, font size,
 * background, night mode and page mode in turn, checking each against the value GenderManager
 * stores and against the reader's window or views. Each step starts from the state the one before
 * left, so the order counts. Finally it leaves the reader through Back and its dialog, opens the
 * book again, and checks that the chosen brightness is applied again.
 */
package com.nornenix.ebook.app.jobs.reader2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.jobs.reader.ReaderSteps;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.widget.viewpager.RecyclerViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** J24: the reader's settings panel: a bigger font repaginates, a background and night restyle, page mode 1 scrolls, the brightness is kept. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingSettingsTest {

    private ReaderSteps steps;

    @After
    public void tearDown() {
        steps.runner.stop();
    }

    /**
     * Casts the reader layout's background to ColorDrawable, so it only works while the background
     * is a plain color.
     */
    private int background() {
        return ((ColorDrawable) steps.reader.findViewById(R.id.read_book_layout).getBackground()).getColor();
    }

    @Test
    public void fontBackgroundNightPageModeAndBrightnessAreAppliedAndKept() throws Exception {
        steps = new ReaderSteps();
        steps.start();
        steps.readFromDetail("1001");
        // Page text and text size are taken before any change, as the baseline for the font step.
        String firstPage = steps.pageText();
        int size = GenderManager.getInstance().getTextSize();

        steps.tapCenter();
        steps.click(R.id.read_menu_setting_bt);
        // a drag on the brightness bar sets the window's brightness
        Settings.System.putInt(steps.reader.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        // Dragging from the middle of the bar to a quarter of its width must give a dim value.
        drag(steps.find(R.id.read_menu_brightness_seekbar), 0.25f);
        int chosen = GenderManager.getInstance().getBrightness();
        assertTrue("a dim choice: " + chosen, chosen > 0 && chosen < 100);
        // The window brightness is the stored value over 255: a stored 64 gives about 0.251,
        // checked to within 0.001.
        assertEquals(chosen / 255f, steps.reader.getWindow().getAttributes().screenBrightness, 0.001f);
        steps.click(R.id.book_read_menu_font_add_bt);
        // Two taps must add 8 to the text size between them.
        steps.click(R.id.book_read_menu_font_add_bt);
        // Frames are run so the reader pages again before its text is read.
        steps.frames();
        assertEquals(size + 8, GenderManager.getInstance().getTextSize());
        String page = steps.pageText().replace("\n", "");
        // The new first page must be a start of the old one, and shorter; newlines are dropped
        // because line breaks move when letters grow.
        assertTrue("bigger letters hold less of the chapter a page: " + page,
                firstPage.replace("\n", "").startsWith(page) && page.length() < firstPage.replace("\n", "").length());

        steps.click(R.id.read_menu_bg_3);
        assertEquals("#C7EDCC", GenderManager.getInstance().getBgColor());
        // Both the stored color and the drawn background follow the choice.
        assertEquals(Color.parseColor("#C7EDCC"), background());
        steps.click(R.id.read_menu_day_night_switch_bt);
        // Night mode changes only the drawn color here; the stored background is not checked
        // again.
        assertEquals(Color.parseColor("#333333"), background());

        steps.click(R.id.read_menu_page_mode_1);
        steps.frames();
        assertEquals(1, GenderManager.getInstance().getPageMode());
        // Page mode 1 turns the pager vertical without moving off the first chapter.
        assertEquals(RecyclerViewPager.ViewPagerType.vertical, steps.pager().getViewPagerType());
        assertEquals("100101", steps.chapterId());

        // the brightness chosen above is kept for the next opening
        steps.key(KeyEvent.KEYCODE_BACK);
        // Confirms the leave dialog so the reader finishes, then the book is opened again from its
        // detail page.
        steps.dialog(R.id.dialog_ok);
        assertTrue(steps.reader.isFinishing());
        steps.readFromDetail("1001");
        assertEquals(chosen / 255f, steps.reader.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    /** A finger drag on the bar from its middle to the given part of its width. */
    private void drag(View bar, float part) throws Exception {
        // Down, move and up share one y at mid-height and are 50 ms apart, so the bar reads a
        // horizontal drag.
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() * part, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bar.getWidth() * part, y, 0));
        // Frames let the bar's listener and the window update before the caller checks them.
        steps.frames();
    }
}
