/*
 * Drives the reader through its settings menu to the font screen. There it taps a server font's
 * row button once to download the font and once more to select it. It then closes the font screen
 * and checks that the reader's content paint now uses a different typeface and that the reader is
 * still on the first chapter. ReaderSteps owns the app and its clock, and tearDown stops its
 * runner after every run.
 */
package com.nornenix.ebook.app.jobs.reader2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.FontAdapter;
import com.nornenix.ebook.app.jobs.reader.ReaderSteps;
import com.nornenix.ebook.app.ui.activity.ReadFontActivity;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.ui.book.ReadStyle;
import com.nornenix.ebook.app.utils.SpUtils;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** J25: the font screen from the reader's menu downloads a server font, selects it; the reader then draws with it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingFontTest {

    private ReaderSteps steps;

    @After
    public void tearDown() {
        steps.runner.stop();
    }

    /** The download/use button of the font row with this name (server fonts show a picture of their name). */
    private View fontButton(String name) throws Exception {
        // Only attached child views are searched, so the row must already be laid out; the test
        // runs frames before calling this.
        RecyclerView list = ((EasyRecyclerView) steps.runner.current().findViewById(R.id.easy_recyclerview)).getRecyclerView();
        FontAdapter adapter = (FontAdapter) list.getAdapter();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Adapter positions count header rows, so the header count is subtracted; the range
            // check skips header and footer rows.
            int position = list.getChildAdapterPosition(row) - adapter.getHeaderCount();
            if (position >= 0 && position < adapter.getCount() && name.equals(adapter.getItem(position).getFontname())) {
                return row.findViewById(R.id.item_font_download_txt);
            }
        }
        // An AssertionError makes a missing row fail the test instead of returning null to click.
        throw new AssertionError(name + " is not listed");
    }

    @Test
    public void downloadedFontIsSelectedAndUsedByTheReader() throws Exception {
        steps = new ReaderSteps();
        steps.start();
        steps.readFromDetail("1001");
        // Kept so that assertNotSame can later show the reader switched to a different typeface
        // object.
        Typeface before = ReadStyle.getInstance().getContentPaint().getTypeface();

        steps.tapCenter();
        steps.click(R.id.read_menu_setting_bt);
        steps.click(R.id.read_menu_font_bt);
        assertTrue(steps.runner.runUntil(ReadFontActivity.class, 2000));
        steps.frames();
        steps.click(fontButton("DejaVu Serif"));
        // Polls at most 20 times 300 ms, about 6 s, while the font path is still empty, meaning
        // the download has not finished.
        for (int i = 0; i < 20 && GenderManager.getInstance().getFontPath().isEmpty(); i++) {
            steps.runner.run(300);
        }
        // The second tap on the same button, now that the file exists, selects the font.
        steps.click(fontButton("DejaVu Serif"));
        assertTrue(SpUtils.getInstance().getString("refresh_read_font_url", "").endsWith("/fonts/DejaVuSerif.ttf"));
        File font = new File(GenderManager.getInstance().getFontPath());
        // More than 10000 bytes shows that a real font file was saved, not an empty or error body.
        assertTrue(font.length() > 10000);

        // Back: the font screen finishes and the system destroys it
        Activity fonts = steps.runner.current();
        // After finish, Instrumentation calls pause, stop and destroy in the system's order, so
        // the reader gets what the font screen does on leaving.
        fonts.finish();
        Instrumentation system = new Instrumentation();
        system.callActivityOnPause(fonts);
        system.callActivityOnStop(fonts);
        system.callActivityOnDestroy(fonts);
        // 1.5 s of clock lets the reader come back and apply the font.
        steps.runner.run(1500);
        Typeface used = ReadStyle.getInstance().getContentPaint().getTypeface();
        assertNotNull(used);
        // Compared by identity, the typeface must be neither the one used before nor the platform
        // default.
        assertNotSame(before, used);
        assertNotSame(Typeface.DEFAULT, used);
        assertEquals("100101", steps.chapterId());
    }
}
