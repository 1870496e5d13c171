/*
 * Turns a BaseRequest into an OkHttp Call. execute builds the request and a Call but does not run
 * it; enqueue does that, fires onStart, then hands itself to OkHttpManager to run. The shared
 * client is used unless some timeout is positive.
 */
package com.nornenix.ebook.app.net.request;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.nornenix.ebook.app.net.OkHttpManager;
import com.nornenix.ebook.app.net.callback.RequestCallback;

import java.util.concurrent.TimeUnit;

public class RequestCall {
    private BaseRequest request;
    private Call call;

    /**
     * Timeouts are in milliseconds; 0 or less means unset.
     */
    private long readTimeout;
    private long writeTimeout;
    private long connectTimeout;

    private OkHttpClient client;

    private Request okRequest;

    public RequestCall(BaseRequest request) {
        this.request = request;
    }

    public Call execute(final RequestCallback listener) {
        okRequest = buildOkRequest(listener);
        // If any timeout is positive, a derived client is built and unset ones default to 10000
        // ms: connectTimeout 5000 with the rest 0 gives 5000, 10000 and 10000.
        if (connectTimeout <= 0 && readTimeout <= 0 && writeTimeout <= 0) {
            call = OkHttpManager.getInstance().getOkHttpClient().newCall(okRequest);
        } else {
            connectTimeout = (connectTimeout > 0) ? connectTimeout : 10000L;
            readTimeout = (readTimeout > 0) ? readTimeout : 10000L;
            writeTimeout = (writeTimeout > 0) ? writeTimeout : 10000L;

            client = OkHttpManager.getInstance().getOkHttpClient().newBuilder()
                    .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(writeTimeout, TimeUnit.MILLISECONDS)
                    .build();
            call = client.newCall(okRequest);
        }
        return call;
    }

    private Request buildOkRequest(final RequestCallback listener) {
        return request.generateRequest(listener);
    }

    public void enqueue(final RequestCallback listener) {
        execute(listener);
        {
            if (listener != null) {
                // onStart receives the Request just built by execute, so execute must run first.
                listener.onStart(okRequest, getRequest().getId());
            }
        }
        OkHttpManager.getInstance().execute(this, listener);
    }

    public Call getCall() {
        return call;
    }

    public BaseRequest getRequest() {
        return request;
    }
}
