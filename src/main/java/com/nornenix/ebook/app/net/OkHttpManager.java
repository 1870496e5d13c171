/*
 * Wraps one shared OkHttpClient and the request builders: a builder yields a RequestCall, execute
 * enqueues its call, and the outcome reaches a RequestCallback. Parsing runs on OkHttp's worker
 * thread inside parseNetworkResponse, and only the parsed result or the error is posted to the
 * main looper through the shared executor. cancelTag cancels both waiting and running calls that
 * carry a given tag.
 */
package com.nornenix.ebook.app.net;

import android.os.Handler;
import android.os.Looper;

import com.nornenix.ebook.app.net.builder.BodyRequestBuilder;
import com.nornenix.ebook.app.net.builder.GetBuilder;
import com.nornenix.ebook.app.net.builder.PostFormBuilder;
import com.nornenix.ebook.app.net.builder.PostStringBuilder;
import com.nornenix.ebook.app.net.callback.RequestCallback;
import com.nornenix.ebook.app.net.request.RequestCall;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * 持有共享的OkHttpClient，异步请求的结果在主线程回调
 */
public class OkHttpManager {
    /**
     * Volatile so the unsynchronized first check in getInstance sees a fully built manager.
     */
    private static volatile OkHttpManager instance;
    private OkHttpClient okHttpClient;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs each command on the main thread by posting it to the main looper; FileCallback uses it
     * for progress updates too.
     */
    private final Executor executor = new Executor() {
        @Override
        public void execute(Runnable command) {
            mainHandler.post(command);
        }
    };

    private OkHttpManager(OkHttpClient client) {
        this.okHttpClient = client != null ? client : new OkHttpClient();
    }

    /**
     * Replaces any existing instance, so call it before the first getInstance if a custom client
     * is to be used everywhere; a null client yields a default OkHttpClient.
     */
    public static OkHttpManager initClient(OkHttpClient client) {
        synchronized (OkHttpManager.class) {
            instance = new OkHttpManager(client);
        }
        return instance;
    }

    public static OkHttpManager getInstance() {
        // Double-checked: the lock is taken only while no instance exists yet.
        if (instance == null) {
            synchronized (OkHttpManager.class) {
                if (instance == null) {
                    instance = new OkHttpManager(null);
                }
            }
        }
        return instance;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public Executor getExecutor() {
        return executor;
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    public static PostStringBuilder postString() {
        return new PostStringBuilder();
    }

    public static BodyRequestBuilder put() {
        return new BodyRequestBuilder("PUT");
    }

    public static BodyRequestBuilder delete() {
        return new BodyRequestBuilder("DELETE");
    }

    /**
     * Sends the call built by requestCall. Only a 2xx response is parsed by the callback; any
     * other status, a failed parse or a network error reaches onError.
     */
    public void execute(final RequestCall requestCall, final RequestCallback callback) {
        // The id is read once here and handed to every callback method for this request.
        final int id = requestCall.getRequest().getId();
        requestCall.getCall().enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendError(call, e, callback, id);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A non-2xx status becomes an IOException carrying the code; for example, 404
                    // gives "request failed, response code: 404".
                    if (!response.isSuccessful()) {
                        sendError(call, new IOException("request failed, response code: " + response.code()), callback, id);
                        return;
                    }
                    if (callback != null) {
                        // The body must be read fully inside parseNetworkResponse, because the
                        // finally block closes the response before the posted onResponse runs.
                        sendResponse(callback.parseNetworkResponse(response, id), callback, id);
                    }
                } catch (Exception e) {
                    sendError(call, e, callback, id);
                } finally {
                    response.close();
                }
            }
        });
    }

    private void sendError(final Call call, final Exception e, final RequestCallback callback, final int id) {
        // With no callback there is nothing to report, so the error is dropped.
        if (callback == null) return;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e, id);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void sendResponse(final Object result, final RequestCallback callback, final int id) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(result, id);
            }
        });
    }

    public void cancelTag(Object tag) {
        // Queued calls are checked as well as running ones, so a call not yet started is also
        // cancelled; tag must be non-null, since equals is called on it.
        for (Call call : okHttpClient.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : okHttpClient.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }
}
