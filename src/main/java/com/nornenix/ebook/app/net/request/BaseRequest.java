package com.nornenix.ebook.app.net.request;

import a.aa;
import a.r;
import a.z;

import com.nornenix.ebook.app.net.callback.RequestCallback;
import com.nornenix.ebook.app.net.utils.ErrorReporter;

import java.util.Map;

/**
 * 封装Request构建
 */

public abstract class BaseRequest {
    protected z.a_2 builder = new z.a_2();
    protected String url;
    protected Object tag;
    protected Map<String, String> params;
    protected Map<String, String> headers;

    protected int id;

    /**
     * initBuilder and applyHeaders run before any subclass fields are assigned, so overrides must
     * not depend on them.
     */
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
            // This is only reported; construction continues with a null url.
            ErrorReporter.report("url can not be null.");
        }

        initBuilder();
    }


    /**
     * 初始化Request Builder
     */
    private void initBuilder() {
        builder.a(url).a(tag);
        applyHeaders();
    }

    public int getId() {
        return id;
    }

    protected abstract aa createBody();

    protected abstract z buildRequest(aa requestBody);


    /**
     * The default returns the body unchanged. Subclasses may replace it with a wrapper.
     */
    protected aa wrapBody(aa requestBody, final RequestCallback listener) {
        return requestBody;
    }

    /**
     * 创建RequestCall
     */
    public RequestCall buildCall() {
        return new RequestCall(this);
    }

    /**
     * The order is fixed: create the body, wrap it, then let the subclass attach it.
     */
    public z generateRequest(final RequestCallback listener) {
        aa requestBody = createBody();
        requestBody = wrapBody(requestBody, listener);
        return buildRequest(requestBody);
    }

    /**
     * 添加Header
     */
    protected void applyHeaders() {
        r.a_2 headerBuilder = new r.a_2();
        // Null or empty headers leave builder untouched.
        if (headers == null || headers.isEmpty()) return;

        for (String key : headers.keySet()) {
            headerBuilder.a(key, headers.get(key));
        }
        builder.a(headerBuilder.a());
    }
}
