/*
 * Base for request types that turn a url, tag, headers, params and id into an OkHttp Request. The
 * constructor stores the fields and at once seeds a shared Request.Builder with url, tag and
 * headers. generateRequest then runs createBody, wrapBody and buildRequest in that order, so
 * subclasses supply the body and the HTTP method. buildCall hands the request to a RequestCall,
 * which calls generateRequest when it runs.
 */
package com.nornenix.ebook.app.net.request;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.nornenix.ebook.app.net.callback.RequestCallback;
import com.nornenix.ebook.app.net.utils.HttpLog;

import java.util.Map;

/**
 * 封装Request构建
 */

public abstract class BaseRequest {
    /**
     * One builder per request object; every generateRequest call mutates and builds this same
     * instance.
     */
    protected Request.Builder builder = new Request.Builder();
    protected String url;
    protected Object tag;
    protected Map<String, String> params;
    protected Map<String, String> headers;

    protected int id;

    protected BaseRequest(String url
            , Object tag
            , Map<String, String> params
            , Map<String, String> headers
            , int id) {
        this.url = url;
        this.tag = tag;
        this.params = params;
        this.headers = headers;
        this.id = id;

        if (url == null) {
            HttpLog.log("url can not be null.");
        }

        // Runs before any subclass constructor body, so an overriding applyHeaders cannot see
        // subclass fields yet.
        initBuilder();
    }


    /**
     * 初始化Request Builder
     */
    private void initBuilder() {
        builder.url(url).tag(tag);
        applyHeaders();
    }

    public int getId() {
        return id;
    }

    protected abstract RequestBody createBody();

    protected abstract Request buildRequest(RequestBody requestBody);


    protected RequestBody wrapBody(RequestBody requestBody, final RequestCallback listener) {
        return requestBody;
    }

    /**
     * 创建RequestCall
     */
    public RequestCall buildCall() {
        return new RequestCall(this);
    }

    public Request generateRequest(final RequestCallback listener) {
        RequestBody requestBody = createBody();
        requestBody = wrapBody(requestBody, listener);
        return buildRequest(requestBody);
    }

    /**
     * 添加Header
     */
    protected void applyHeaders() {
        Headers.Builder headerBuilder = new Headers.Builder();
        // A null or empty map returns before touching the builder; otherwise builder.headers
        // replaces any existing headers as one set.
        if (headers == null || headers.isEmpty()) return;

        for (String key : headers.keySet()) {
            headerBuilder.add(key, headers.get(key));
        }
        builder.headers(headerBuilder.build());
    }
}
