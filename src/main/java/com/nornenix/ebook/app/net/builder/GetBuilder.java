/*
 * Builds a GET request whose URL carries the parameters as a query string.
 */
package com.nornenix.ebook.app.net.builder;

import android.net.Uri;

import com.nornenix.ebook.app.net.request.PlainRequest;
import com.nornenix.ebook.app.net.request.RequestCall;

import java.util.Map;

/**
 * GET请求，参数拼接到url的查询串中
 */
public class GetBuilder extends FormBuilder<GetBuilder> {

    @Override
    public RequestCall build() {
        String fullUrl = url;
        if (url != null && !params.isEmpty()) {
            Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            fullUrl = uriBuilder.build().toString();
        }
        return new PlainRequest(fullUrl, tag, params, headers, 0).buildCall();
    }
}
