/*
 * Builds PUT, DELETE, HEAD or PATCH requests whose body is either a ready RequestBody or a content
 * string sent as UTF-8 JSON; createBody picks the body and buildRequest sets the method on the
 * shared builder.
 */
package com.nornenix.ebook.app.net.request;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.internal.http.HttpMethod;

import android.text.TextUtils;

import com.nornenix.ebook.app.net.utils.HttpLog;

import java.util.Map;

public class HttpMethodRequest extends BaseRequest {
    private static MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    private RequestBody body;
    private String method;
    private String content;

    public HttpMethodRequest(RequestBody requestBody, String content, String method, String url, Object tag, Map<String, String> params, Map<String, String> headers, int id) {
        super(url, tag, params, headers, id);
        this.body = requestBody;
        this.method = method;
        this.content = content;
    }

    @Override
    protected RequestBody createBody() {
        // Only logs when OkHttp says the method requires a body and neither a body nor content was
        // given; building continues with a null body.
        if (body == null && TextUtils.isEmpty(content) && HttpMethod.requiresRequestBody(method)) {
            HttpLog.log("requestBody and content can not be null in method:" + method);
        }

        // A given RequestBody wins over content. The result is stored in body, so a second call
        // returns the same object instead of creating a new one.
        if (body == null && !TextUtils.isEmpty(content)) {
            body = RequestBody.create(JSON_MEDIA_TYPE, content);
        }
        return body;
    }

    @Override
    protected Request buildRequest(RequestBody requestBody) {
        // Method names match case-sensitively, and a null method throws here. Any other name
        // reaches build() with builder unchanged.
        if (method.equals("PUT")) {
            builder.put(requestBody);
        } else if (method.equals("DELETE")) {
            if (requestBody == null) builder.delete();
            else builder.delete(requestBody);
        } else if (method.equals("HEAD")) {
            builder.head();
        } else if (method.equals("PATCH")) {
            builder.patch(requestBody);
        }
        return builder.build();
    }
}
