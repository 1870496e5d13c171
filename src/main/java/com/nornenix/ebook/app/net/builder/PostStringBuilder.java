/*
 * Builds a POST whose body is the string set through content, along with the shared URL, tag,
 * parameters and headers.
 */
package com.nornenix.ebook.app.net.builder;

import com.nornenix.ebook.app.net.request.RequestCall;
import com.nornenix.ebook.app.net.request.StringRequest;

/**
 * POST字符串请求，默认为JSON
 */
public class PostStringBuilder extends FormBuilder<PostStringBuilder> {
    private String content;

    public PostStringBuilder content(String content) {
        this.content = content;
        return this;
    }

    @Override
    public RequestCall build() {
        return new StringRequest(url, tag, params, headers, content, null, 0).buildCall();
    }
}
