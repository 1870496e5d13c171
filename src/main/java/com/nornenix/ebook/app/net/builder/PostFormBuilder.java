/*
 * Builds a POST request from the shared URL, tag, parameters and headers via MultipartRequest.
 */
package com.nornenix.ebook.app.net.builder;

import com.nornenix.ebook.app.net.request.MultipartRequest;
import com.nornenix.ebook.app.net.request.RequestCall;

/**
 * POST表单请求
 */
public class PostFormBuilder extends FormBuilder<PostFormBuilder> {

    @Override
    public RequestCall build() {
        return new MultipartRequest(url, tag, params, headers, null, 0).buildCall();
    }
}
