/*
 * Starts the app at the main screen and registers a content provider under the "media" authority
 * that answers queries from a list of files the test writes into a temp folder. The test writes a
 * 100-chapter TXT, a one-chapter TXT and a PDF copy of the large file. The smart scan must list
 * only the large TXT, and importing it must shelve it under an id derived from its path. After
 * going back to the main screen, the shelf must show the book, and opening it must split it into
 * 100 chapters.
 */
package com.nornenix.ebook.app.jobs.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import com.nornenix.ebook.app.AppRunner;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.model.BookShelfManager;
import com.nornenix.ebook.app.ui.activity.ImportFileActivity;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.ChapterSaver;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** J31: local TXT files found by the smart scan (or picked in a folder) become local books on the shelf. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ImportLocalTxtTest {

    /** The device's media store: it lists the files of the test whose path ends as the query asks. */
    public static class MediaStore extends ContentProvider {
        /**
         * Shared between the test and the provider. It is static because the provider instance is
         * created by Robolectric, and setUp clears it before each test.
         */
        static final List<File> files = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            for (File file : files) {
                // Strips the % wildcards from the first selection argument and keeps the paths
                // that end with what is left, so a pattern "%.txt" lists every file ending ".txt".
                // Each row holds the path alone.
                if (file.getPath().endsWith(args[0].replace("%", ""))) {
                    cursor.addRow(new Object[]{file.getPath()});
                }
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private AppRunner runner;
    private File dir;

    @Before
    public void setUp() throws Exception {
        runner = FilesJobs.startToMain();
        dir = Files.createTempDirectory("books").toFile();
        MediaStore.files.clear();
        // "media" is the authority of Android's MediaStore urls, so the app's media queries reach
        // this provider.
        Robolectric.setupContentProvider(MediaStore.class, "media");
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    /**
     * Writes a UTF-8 file of numbered chapter headings, each followed by 160 lines of 22
     * three-byte characters plus CRLF, 68 bytes a line. That gives 100 chapters about 1,088,000
     * bytes, above 1,048,576, while one chapter stays near 11 KB. It also adds the file to the
     * provider's list.
     */
    private File write(File parent, String name, int chapters) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= chapters; i++) {
            text.append("第").append(i).append("章 山路\r\n");
            for (int j = 0; j < 160; j++) {
                text.append("山路弯弯，他一步一步往上走，风从谷底吹上来。\r\n");
            }
        }
        File file = new File(parent, name);
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        MediaStore.files.add(file);
        return file;
    }

    /**
     * Returns the list on the given page of the import screen's pager.
     */
    private RecyclerView list(int page) {
        ImportFileActivity activity = (ImportFileActivity) runner.current();
        android.support.v4.view.ViewPager pager = activity.findViewById(R.id.scan_file_viewpager);
        EasyRecyclerView easy = (EasyRecyclerView) pager.getChildAt(page).findViewById(R.id.easy_recyclerview);
        return easy.getRecyclerView();
    }

    @Test
    public void smartScanListsLargeTxtFilesAndImportPutsThemOnTheShelf() throws Exception {
        File big = write(dir, "远山.txt", 100);
        write(dir, "短篇.txt", 1);
        File other = new File(dir, "远山.pdf");
        Files.write(other.toPath(), Files.readAllBytes(big.toPath()));
        MediaStore.files.add(other);
        assertTrue(big.length() >= 1024 * 1024);

        android.app.Activity main = runner.current();
        FilesJobs.tapShelfMore(runner, R.id.main_more_local_book);
        assertTrue(runner.runUntil(ImportFileActivity.class, 3000));
        // Starts the smart scan. The wait that follows only proves that something was found, and
        // the extra 500 ms lets the scan finish before the exact count is checked.
        runner.current().findViewById(R.id.scan_book_layout).performClick();
        RecyclerView found = list(0);
        assertTrue(FilesJobs.waitFor(runner, () -> found.getAdapter().getItemCount() > 0));
        runner.run(500);
        assertEquals("only the .txt of at least 1 MB is found", 1, found.getAdapter().getItemCount());

        FilesJobs.tapRow(found, 0);
        runner.current().findViewById(R.id.scan_file_import_bt).performClick();
        BookShelfManager shelf = new BookShelfManager();
        // The imported book is looked up by the hash code of its file path, written as a string.
        String id = String.valueOf(big.getPath().hashCode());
        assertTrue(FilesJobs.waitFor(runner, () -> shelf.findBook(id) != null));
        CollectBook book = shelf.findBook(id);
        assertEquals("远山", book.getName());
        assertEquals(1, book.getFileType());
        assertEquals(big.getAbsolutePath(), book.getIcon());
        assertEquals("the imported file leaves the list", 0, found.getAdapter().getItemCount());

        // Finishing the import screen and bringing the main screen back to the front is what lets
        // the shelf show the new book.
        FilesJobs.back(runner, main);
        RecyclerView shelfList = main.findViewById(R.id.fragment_book_shelf_recyclerview);
        assertEquals("the shelf is refreshed with the new book", 1, shelfList.getAdapter().getItemCount());
        FilesJobs.tapRow(shelfList, 0);
        assertTrue(runner.runUntil(BookReadActivity.class, 3000));
        assertTrue("the book is split into its chapters when it opens",
                FilesJobs.waitFor(runner, () -> GenderManager.getInstance().getChapterList(id).size() == 100));
        // Chapters of the split file are cached under ids starting at "0".
        assertTrue(ChapterSaver.isChapterCached(id, "0"));
    }
}
