/*
 * Drives HttpHelper against a JDK HttpServer on a free loopback port, with one context per
 * behaviour: echoing the query, succeeding by code, refusing with the request body as the message,
 * failing with HTTP 500, serving a book that supports revalidation, and serving a file body. Form
 * requests report through JsonCallback on the main looper, so every call is followed by await,
 * which idles the Robolectric looper until the callback has filled the result map. The /book
 * context records each If-Modified-Since header it receives, which lets the cache check see what
 * the client sent back.
 */
package com.nornenix.ebook.app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.nornenix.ebook.app.net.client.DownloadCallback;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.net.client.JsonCallback;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The net layer against a small HTTP server on the loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class NetRequestTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the server's handler threads add to it while the test thread reads it.
     */
    private final List<String> ifModifiedSince = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The query string is echoed back as data, so a GET with q=abc returns "q=abc", which
        // shows that the parameters travelled in the URL.
        server.createContext("/echo", ex -> send(ex, 200, "{\"status\":1,\"data\":\"" + ex.getRequestURI().getQuery() + "\"}"));
        server.createContext("/code", ex -> send(ex, 200, "{\"code\":0}"));
        // The POST body comes back as info with status 0, so the failure message equals the
        // form-encoded parameters, such as "name=x".
        server.createContext("/refuse", ex -> send(ex, 200, "{\"status\":0,\"info\":\""
                + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "\"}"));
        // The body claims status 1 but the HTTP code is 500, so a failure here shows that the HTTP
        // code is checked, not just the JSON.
        server.createContext("/broken", ex -> send(ex, 500, "{\"status\":1}"));
        server.createContext("/book", ex -> {
            String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
            // String.valueOf turns a missing header into the text "null", which the cache test
            // compares against.
            ifModifiedSince.add(String.valueOf(since));
            // Any If-Modified-Since gets a 304 with no body; only a request without one gets the
            // data and a Last-Modified header.
            if (since != null) {
                send(ex, 304, null);
            } else {
                ex.getResponseHeaders().add("Last-Modified", "Mon, 01 Jan 2024 00:00:00 GMT");
                send(ex, 200, "{\"name\":\"book one\"}");
            }
        });
        server.createContext("/files/", ex -> send(ex, 200, "chapter text"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer there is no body, which a 304 needs; an empty 200 would
        // also take this path.
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the main looper until the callback has stored a result. */
    private static void await(Map<String, Object> result) throws InterruptedException {
        // Gives up after 500 rounds of 10 ms, about five seconds, so a callback that never comes
        // leaves the map empty instead of hanging the run.
        for (int i = 0; i < 500 && result.isEmpty(); i++) {
            Thread.sleep(10);
            // Idling the main looper runs the callbacks HttpHelper posted there; without it the
            // map would stay empty.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Builds a form request from the method, URL and parameters, where null parameters are allowed
     * as the /code and /broken calls show, then blocks until either callback has stored its
     * result.
     */
    private Map<String, Object> send(HttpHelper.RequestMethod method, String path, Map<String, String> params)
            throws InterruptedException {
        final Map<String, Object> result = new HashMap<>();
        HttpHelper.createFormRequest(context, method).setUrl(base + path).setParams(params)
                .execute(new JsonCallback() {
                    @Override
                    public void onFailure(String message) {
                        result.put("failure", message);
                    }

                    @Override
                    public void onSuccess(JSONObject json) {
                        result.put("success", json);
                    }
                });
        await(result);
        return result;
    }

    @Test
    public void statusOneOrCodeZeroIsSuccessAndGetSendsParamsInTheQuery() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("q", "abc");
        JSONObject echo = (JSONObject) send(HttpHelper.RequestMethod.get, "/echo", params).get("success");
        assertEquals("q=abc", echo.getString("data"));

        // A body with code 0 and no status must also count as success.
        assertTrue(send(HttpHelper.RequestMethod.get, "/code", null).containsKey("success"));
    }

    @Test
    public void refusedStatusFailingHttpCodeAndUnreachableServerReachOnFailure() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("name", "x");
        assertEquals("name=x", send(HttpHelper.RequestMethod.post, "/refuse", params).get("failure"));

        assertTrue(send(HttpHelper.RequestMethod.post, "/broken", null).containsKey("failure"));

        // With the server stopped the connection is refused, and that must also reach onFailure.
        server.stop(0);
        assertTrue(send(HttpHelper.RequestMethod.get, "/echo", null).containsKey("failure"));
    }

    @Test
    public void lastModifiedIsSentBackAndNotModifiedServesTheCachedData() throws Exception {
        String url = base + "/book";
        // The first call carries no If-Modified-Since and keeps the body with its Last-Modified;
        // the second sends that value back, gets an empty 304 and must still return the cached
        // name.
        assertEquals("book one", HttpHelper.getJsonCached(url, true).getString("name"));
        assertEquals("book one", HttpHelper.getJsonCached(url, true).getString("name"));
        assertEquals("null", ifModifiedSince.get(0));
        assertEquals("Mon, 01 Jan 2024 00:00:00 GMT", ifModifiedSince.get(1));
    }

    @Test
    public void downloadWritesTheBodyToAFile() throws Exception {
        final Map<String, Object> result = new HashMap<>();
        // The tag is the download URL; the saved file takes its name from the last path segment,
        // chapter1.txt.
        HttpHelper.createDownload(context).setTag(base + "/files/chapter1.txt").start(new DownloadCallback() {
            @Override
            public void onError(Exception e, String tag) {
                result.put("error", e);
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onProgress(long progress, long total) {
            }

            @Override
            public void onSuccess(File file, String tag) {
                result.put("file", file);
            }
        });
        await(result);

        // Only onSuccess fills "file"; if onError ran instead, file is null and getName throws.
        File file = (File) result.get("file");
        assertEquals("chapter1.txt", file.getName());
        assertEquals("chapter text", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
