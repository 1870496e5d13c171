/*
 * Serves a 50,000-byte body from a loopback HttpServer that answers Range headers, adds downloads
 * through AppService.addTask and polls the task found by the URL's hash code until it finishes or
 * fails. Each request's Range header, or "dead" for the failing path, goes into ranges, so the
 * tests can count requests and check which spans were asked for. One path answers whole ranges,
 * one cuts only its first answer short to force a resume, and one always answers 500 so that the
 * retries run out.
 */
package com.nornenix.ebook.app.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nornenix.ebook.app.app.AppService;
import com.nornenix.ebook.app.bean.TaskInfo;
import com.nornenix.ebook.app.downloader.task.DownloadTask;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * TXT downloads (J33) from a small HTTP server on the loopback address that serves byte ranges.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    /**
     * Filled in startServer with a repeating alphabet, so the saved file can be compared byte for
     * byte.
     */
    private final byte[] body = new byte[50000];
    /**
     * Synchronized because the server's handler thread adds to it while the test thread reads and
     * clears it.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Counts the /cut.txt answers still to be cut short; with the post-decrement below only the
     * first request sees true.
     */
    private int cuts = 1;
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        for (int i = 0; i < body.length; i++) {
            // Byte i is 'a' + i % 26, e.g. byte 27 is 'b'.
            body[i] = (byte) ('a' + i % 26);
        }
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/book.txt", ex -> serve(ex, false));
        server.createContext("/cut.txt", ex -> serve(ex, cuts-- > 0));
        server.createContext("/dead.txt", ex -> {
            ranges.add("dead");
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Answers a Range request with 206 and that part; a cut answer stops after 1000 bytes. */
    private void serve(HttpExchange ex, boolean cut) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        ranges.add(range);
        // The limit -1 keeps a trailing empty field, so "bytes=25000-" splits into "25000" and "",
        // and the open end becomes the last byte, 49999.
        String[] bounds = range.substring("bytes=".length()).split("-", -1);
        int start = Integer.parseInt(bounds[0]);
        int end = bounds[1].isEmpty() ? body.length - 1 : Integer.parseInt(bounds[1]);
        ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
        // The declared length is the full span even for a cut answer, so that response closes
        // short of what it promised.
        ex.sendResponseHeaders(206, end - start + 1);
        try {
            // For a cut answer to "bytes=0-24999", only bytes 0 to 999 are sent, which is why the
            // resume asks for "bytes=1000-24999".
            ex.getResponseBody().write(body, start, cut ? 1000 : end - start + 1);
        } finally {
            ex.close();
        }
    }

    private DownloadTask waitFor(String url) throws InterruptedException {
        // The manager's task is looked up by url.hashCode(), the same key for each call with that
        // URL.
        DownloadTask task = DownloadService.getDownloadManager(RuntimeEnvironment.getApplication()).getTask(url.hashCode());
        // At most 200 polls of 50 ms, about ten seconds; on a timeout the caller's state assertion
        // fails.
        for (int i = 0; i < 200 && task.getState() != DownloadTask.STATE_FINISHED && task.getState() != DownloadTask.STATE_FAILED; i++) {
            Thread.sleep(50);
        }
        return task;
    }

    @Test
    public void addedTaskDownloadsTheFileInTwoParts() throws Exception {
        String url = base + "/book.txt";
        assertTrue(AppService.addTask(new TaskInfo("book.txt", url)));

        DownloadTask task = waitFor(url);
        assertEquals(DownloadTask.STATE_FINISHED, task.getState());
        assertEquals(body.length, task.getDownloadedSize());
        assertArrayEquals(body, Files.readAllBytes(task.getFile().toPath()));
        // the first request learns the size; the second part comes on its own request
        assertEquals(2, ranges.size());
        // 25000 is half of 50000, so the second part spans 25000 to 49999.
        assertTrue(ranges.contains("bytes=25000-49999"));
    }

    @Test
    public void cutConnectionResumesAndDeadServerFailsAfterRetries() throws Exception {
        String cut = base + "/cut.txt";
        AppService.addTask(new TaskInfo("cut.txt", cut));
        DownloadTask task = waitFor(cut);
        assertEquals(DownloadTask.STATE_FINISHED, task.getState());
        assertArrayEquals(body, Files.readAllBytes(task.getFile().toPath()));
        // The first part's cut answer stopped after 1000 bytes, so its retry resumes there and
        // runs to the part's end at 24999.
        assertTrue(ranges.contains("bytes=1000-24999"));

        // Cleared so that the count below covers only the dead URL's requests.
        ranges.clear();
        String dead = base + "/dead.txt";
        AppService.addTask(new TaskInfo("dead.txt", dead));
        task = waitFor(dead);
        assertEquals(DownloadTask.STATE_FAILED, task.getState());
        assertTrue(task.isPaused());
        // the first try and three retries (AppContext's config)
        assertEquals(4, ranges.size());
    }
}
