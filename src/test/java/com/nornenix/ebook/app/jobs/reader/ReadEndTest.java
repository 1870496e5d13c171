/*
 * Reads book 1002 until the right-edge tap after chapter 100202 opens BookReadEndActivity. One
 * recommended title from the server is checked on that screen. The to-shelf button then opens
 * MainActivity with a type extra of 1001.
 */
package com.nornenix.ebook.app.jobs.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.book.BookReadEndActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J29: turning past the last page opens the end page, filled from the server; "to shelf" goes to the shelf tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ReadEndTest {

    private ReaderSteps steps;

    @After
    public void tearDown() {
        steps.runner.stop();
    }

    @Test
    public void lastPageOpensTheEndPageWithRecommendations() throws Exception {
        steps = new ReaderSteps();
        steps.start();
        steps.readFromDetail("1002");
        assertEquals("100201", steps.chapterId());
        steps.tapRightEdge();
        assertEquals("100202", steps.chapterId());
        steps.tapRightEdge();
        // This tap goes past the last page, so instead of a chapter change the end screen must
        // appear within three seconds.
        assertTrue(steps.runner.runUntil(BookReadEndActivity.class, 3000));
        // The two extra seconds let the recommendation request answer before its title is looked
        // up.
        steps.runner.run(2000);
        assertNotNull("the recommended list from the server", steps.findText("青云剑录"));

        steps.click(R.id.book_readend_to_bookshelf_bt);
        assertTrue(steps.runner.runUntil(MainActivity.class, 2000));
        // The default 0 stands for a missing extra, so 1001 shows the button passed this type.
        assertEquals(1001, steps.runner.current().getIntent().getIntExtra("type", 0));
    }
}
