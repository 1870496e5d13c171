/*
 * Opens the txt download screen from the shelf's more menu, taps search and picks the one site the
 * dialog lists, which opens the web site screen. It then does the web view's part by hand: it
 * fetches the page last loaded, finds the first href ending in .txt, passes that URL to the web
 * view's download listener and confirms the dialog. The task is found by the URL's hashCode and
 * polled until finished, and the saved file is compared as UTF-8 text with a fresh fetch of the
 * same URL. Last, it returns to the task screen and checks that its single row shows the success
 * string.
 */
package com.nornenix.ebook.app.jobs.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.nornenix.ebook.app.AppRunner;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.downloader.DownloadService;
import com.nornenix.ebook.app.downloader.task.DownloadTask;
import com.nornenix.ebook.app.net.client.StorageHelper;
import com.nornenix.ebook.app.ui.activity.DownloadTxtFileActivity;
import com.nornenix.ebook.app.ui.activity.WebSiteActivity;
import com.nornenix.ebook.app.widget.browse.ProgressBarWebView;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** J33: a .txt link on a site from the server's list becomes a download task whose file lands in the download folder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TxtDownloadTest {

    private AppRunner runner;

    @Before
    public void setUp() throws Exception {
        runner = FilesJobs.startToMain();
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    /**
     * Reads the whole body of a GET to url and decodes it as UTF-8; try-with-resources closes the
     * stream even when reading throws.
     */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString("UTF-8");
        }
    }

    @Test
    public void txtLinkOnASitePageDownloadsTheBook() throws Exception {
        FilesJobs.tapShelfMore(runner, R.id.main_more_downliad_txt_book);
        assertTrue(runner.runUntil(DownloadTxtFileActivity.class, 3000));
        Activity tasks = runner.current();
        tasks.findViewById(R.id.download_txt_file_search_bt).performClick();
        runner.run(1500);
        // The latest dialog is the search dialog; its flexbox has one child per site.
        ViewGroup sites = ShadowDialog.getLatestDialog().findViewById(R.id.search_flexbox_layout);
        assertEquals("the site list comes from the server", 1, sites.getChildCount());
        sites.getChildAt(0).findViewById(R.id.item_search_recommend_name_txt).performClick();
        assertTrue(runner.runUntil(WebSiteActivity.class, 3000));

        // the web view's part: it loads the page, and a tap on a .txt link hands the file to the download listener
        WebView web = ((ProgressBarWebView) runner.current().findViewById(R.id.activity_webview)).getWebView();
        String page = fetch(shadowOf(web).getLastLoadedUrl());
        // Captures the value of the first double-quoted href ending in .txt; that value must be an
        // absolute URL, because fetch and the listener below take it as is.
        Matcher link = Pattern.compile("href=\"([^\"]+\\.txt)\"").matcher(page);
        assertTrue(link.find());
        String url = link.group(1);
        // The arguments are url, user agent, content disposition, MIME type and content length; -1
        // marks the length as unknown.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "", "", "text/plain", -1);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();

        // The file name is the URL's last path segment, e.g. a URL ending in /b/a.txt gives a.txt,
        // inside the storage helper's download folder.
        File file = new File(StorageHelper.getInstance().getDownloadDir(), url.substring(url.lastIndexOf('/') + 1));
        String expected = fetch(url);
        // the file gets its full length before its parts are written: the task's "finished" is what tells it is done
        DownloadTask task = DownloadService.getDownloadManager(tasks).getTask(url.hashCode());
        assertTrue(FilesJobs.waitFor(runner, () -> task.getState() == DownloadTask.STATE_FINISHED));
        assertEquals(expected, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        FilesJobs.back(runner, tasks);
        RecyclerView list = ((EasyRecyclerView) tasks.findViewById(R.id.easy_recyclerview)).getRecyclerView();
        assertEquals(1, list.getAdapter().getItemCount());
        // Measuring and laying out the list by hand creates its view holders; without that,
        // findViewHolderForAdapterPosition(0) would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        TextView state = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_download_file_state);
        assertEquals(tasks.getString(R.string.download_success_txt), state.getText().toString());
    }
}
