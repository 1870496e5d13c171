/*
 * Reads the whole response body as one string, decoded with the charset OkHttp takes from the
 * response.
 */
package com.nornenix.ebook.app.net.callback;

import okhttp3.Response;

/**
 * 以字符串返回响应体
 */
public abstract class StringCallback extends RequestCallback<String> {

    @Override
    public String parseNetworkResponse(Response response, int id) throws Exception {
        return response.body().string();
    }
}
