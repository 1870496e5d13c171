package com.nornenix.ebook.app.jobs.reader2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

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

/** J24: the reader's settings panel: a bigger font repaginates, a background and night restyle, page mode 1 scrolls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingSettingsTest {

    private ReaderSteps steps;

    @After
    public void tearDown() {
        steps.runner.stop();
    }

    private int background() {
        return ((ColorDrawable) steps.reader.findViewById(R.id.read_book_layout).getBackground()).getColor();
    }

    @Test
    public void fontBackgroundNightAndPageModeAreAppliedAndKept() throws Exception {
        steps = new ReaderSteps();
        steps.start();
        steps.readFromDetail("1001");
        String firstPage = steps.pageText();
        int size = GenderManager.getInstance().getTextSize();

        steps.tapCenter();
        steps.click(R.id.read_menu_setting_bt);
        steps.click(R.id.book_read_menu_font_add_bt);
        steps.click(R.id.book_read_menu_font_add_bt);
        steps.frames();
        assertEquals(size + 8, GenderManager.getInstance().getTextSize());
        String page = steps.pageText().replace("\n", "");
        assertTrue("bigger letters hold less of the chapter a page: " + page,
                firstPage.replace("\n", "").startsWith(page) && page.length() < firstPage.replace("\n", "").length());

        steps.click(R.id.read_menu_bg_3);
        assertEquals("#C7EDCC", GenderManager.getInstance().getBgColor());
        assertEquals(Color.parseColor("#C7EDCC"), background());
        steps.click(R.id.read_menu_day_night_switch_bt);
        assertEquals(Color.parseColor("#333333"), background());

        steps.click(R.id.read_menu_page_mode_1);
        steps.frames();
        assertEquals(1, GenderManager.getInstance().getPageMode());
        assertEquals(RecyclerViewPager.ViewPagerType.vertical, steps.pager().getViewPagerType());
        assertEquals("100101", steps.chapterId());
    }
}
