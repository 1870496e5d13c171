/*
 * Serves the chapter directory of book "9" with four chapters, ids 901 to 904, and serves content
 * for all of them except 903. The test downloads starting from 902, which fails on 903 and leaves
 * one failure record. It then serves 903 and downloads again from 904, and the failed chapter must
 * now be fetched through that record, even though 903 comes before the new starting chapter.
 */
package com.nornenix.ebook.app.jobs.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.CacheFailedBean;
import com.nornenix.ebook.app.cache.CacheDownloader;
import com.nornenix.ebook.app.presenter.LocalServer;
import com.nornenix.ebook.app.ui.book.ChapterSaver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** The rules under J30: a download from a chapter on leaves the ones before it, and a failed chapter is tried again. */
@RunWith(RobolectricTestRunner.class)
public class ChapterDownloadRulesTest {

    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // Builds the chapter list as JSON, ids "90" + i giving 901 to 904, with a comma before
        // every entry except the first.
        StringBuilder list = new StringBuilder();
        for (int i = 1; i <= 4; i++) {
            list.append(i > 1 ? "," : "").append("{\"id\":\"90").append(i).append("\",\"name\":\"第").append(i)
                    .append("章\",\"hasContent\":1}");
        }
        server.answer(ServerUrls.getBookChapterDirUrl("9"),
                "{\"status\":1,\"data\":{\"list\":[{\"name\":\"正文\",\"list\":[" + list + "]}]}}");
        // Chapter 3 is left unanswered on purpose, so its download fails.
        for (int i : new int[]{1, 2, 4}) {
            answerChapter(i);
        }
    }

    private void answerChapter(int i) {
        server.answer(ServerUrls.getBookChapterUrl("9", "90" + i), "{\"status\":1,\"data\":{\"content\":\"第" + i
                + "章的正文写在这里，一共有好几句话。<br/>第二段也是中文的句子。\",\"hasContent\":1,\"cname\":\"第" + i
                + "章\",\"pid\":\"-1\",\"nid\":\"-1\"}}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Starts a download of book "9" from the given chapter and waits for the callback. The
     * AtomicReference stays null until the callback sets the result, and the result is returned.
     */
    private Boolean download(String fromChapterId) throws Exception {
        AtomicReference<Boolean> result = new AtomicReference<>();
        CacheDownloader.getInstance().download(RuntimeEnvironment.getApplication(), "9", "九", fromChapterId, false,
                result::set);
        LocalServer.waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void fromAChapterOnAndFailuresRetriedByTheNextDownload() throws Exception {
        assertFalse("chapter 3 is not served", download("902"));
        assertFalse("chapters before the start are left", ChapterSaver.isChapterCached("9", "901"));
        assertTrue(ChapterSaver.isChapterCached("9", "902"));
        assertTrue(ChapterSaver.isChapterCached("9", "904"));
        // One failure record is expected for the book, the record for chapter 903.
        assertEquals(1, DataSupport.where("novelId = ?", "9").find(CacheFailedBean.class).size());

        answerChapter(3);
        assertTrue("the failed chapter is fetched though the download starts after it", download("904"));
        assertTrue(ChapterSaver.isChapterCached("9", "903"));
        assertFalse(ChapterSaver.isChapterCached("9", "901"));
        assertEquals(0, DataSupport.where("novelId = ?", "9").find(CacheFailedBean.class).size());
    }
}
