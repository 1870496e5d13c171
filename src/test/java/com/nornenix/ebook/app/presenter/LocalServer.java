package com.nornenix.ebook.app.presenter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.cache.AppHelper2;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * A loopback HTTP server that the app is pointed at through AppHelper2.setChannel: each path
 * answers with the JSON given to answer(), any other path with 404.
 */
public class LocalServer {
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final String base;

    public LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = answers.get(ex.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        AppHelper2.getInstance().setChannel(base);
    }

    /** url is one that ServerUrls builds on this server. */
    public void answer(String url, String json) {
        answers.put(url.substring(ServerUrls.getBaseUrl().length()), json);
    }

    public void stop() {
        AppHelper2.getInstance().setChannel(null);
        server.stop(0);
    }

    /** Runs the main looper until done holds, so that AsyncTasks deliver their results. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
