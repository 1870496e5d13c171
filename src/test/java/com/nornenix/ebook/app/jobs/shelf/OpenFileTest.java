package com.nornenix.ebook.app.jobs.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.nornenix.ebook.app.AppRunner;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfigManager;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.cache.ChapterCache;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.utils.SpUtils;
import com.nornenix.ebook.app.widget.BookTitleTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** J2: another app opens a .txt file with the reader. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class OpenFileTest {

    private AppRunner runner;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AdConfigManager.getInstance().requested = false;
        SpUtils.getInstance().putBoolean("SP_SELECT_GENDER_KEY", true);
        GenderManager.getInstance().saveGender(true);
        runner = new AppRunner();
    }

    @After
    public void tearDown() {
        // The opened book stays in the ChapterCache singleton, which outlives this test's app.
        ChapterCache.getInstance().setCollectBook(null);
        runner.stop();
    }

    /** Sends a VIEW intent for the file to the activity the manifest picks, as another app would. */
    private void open(File file) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(Uri.fromFile(file), "text/plain");
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        view.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(view);
        runner.run(100);
    }

    @Test
    public void aTxtFileOpensInTheReaderAndLandsOnTheShelfOnce() throws Exception {
        File file = new File(app.getFilesDir(), "novel.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("第一章 开始\r\n山高水长，一路向前。\r\n第二章 远行\r\n风起云涌，万里无云。\r\n".getBytes(StandardCharsets.UTF_8));
        }
        for (int i = 0; i < 2; i++) {
            open(file);
            for (int t = 0; t < 100 && !(runner.current() instanceof BookReadActivity); t++) {
                runner.run(100);
            }
            assertTrue(runner.current() instanceof BookReadActivity);
            // The splash started the main screen first and the reader on top of it; AppRunner takes the last
            // started first, so the main screen's intent is still pending: drop it to stay in the reader.
            assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            runner.run(3000);
            BookTitleTextView title = runner.current().findViewById(R.id.book_read_chapter_name_txt);
            assertEquals("第一章 开始", title.getText());
            runner.current().finish();
        }
        List<CollectBook> books = DataSupport.findAll(CollectBook.class);
        assertEquals(1, books.size());
        assertEquals("novel", books.get(0).getName());
        assertEquals(1, books.get(0).getFileType());
        assertEquals(file.getAbsolutePath(), books.get(0).getIcon());
    }
}
