/*
 * Builds a request with the given method, such as "PUT" or "DELETE", from the shared URL, tag,
 * parameters and headers, plus an optional string content.
 */
package com.nornenix.ebook.app.net.builder;

import com.nornenix.ebook.app.net.request.HttpMethodRequest;
import com.nornenix.ebook.app.net.request.RequestCall;

/**
 * 带请求体的PUT、DELETE请求
 */
public class BodyRequestBuilder extends FormBuilder<BodyRequestBuilder> {
    /**
     * Fixed at construction; OkHttpManager passes "PUT" or "DELETE".
     */
    private final String method;
    private String content;

    public BodyRequestBuilder(String method) {
        this.method = method;
    }

    public BodyRequestBuilder content(String content) {
        this.content = content;
        return this;
    }

    @Override
    public RequestCall build() {
        return new HttpMethodRequest(null, content, method, url, tag, params, headers, 0).buildCall();
    }
}
