/*
 * Sends a bodiless GET to the url as given; createBody returns null and buildRequest ignores its
 * argument, so params are not added anywhere.
 */
package com.nornenix.ebook.app.net.request;

import okhttp3.Request;
import okhttp3.RequestBody;

import java.util.Map;

public class PlainRequest extends BaseRequest {
    public PlainRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers, int id) {
        super(url, tag, params, headers, id);
    }

    @Override
    protected RequestBody createBody() {
        return null;
    }

    @Override
    protected Request buildRequest(RequestBody requestBody) {
        return builder.get().build();
    }
}
