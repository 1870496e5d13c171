/*
 * POSTs a raw string body with the given media type, or with UTF-8 JSON when none is passed.
 */
package com.nornenix.ebook.app.net.request;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.nornenix.ebook.app.net.utils.HttpLog;

import java.util.Map;

public class StringRequest extends BaseRequest {
    private static MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    private MediaType mediaType;
    private String content;

    public StringRequest(String url
            , Object tag
            , Map<String, String> params
            , Map<String, String> headers
            , String content
            , MediaType mediaType
            , int id) {
        super(url, tag, params, headers, id);
        this.content = content;
        this.mediaType = mediaType;
        // A null content is only logged; the request is still constructed.
        if (this.content == null) {
            HttpLog.log("the content can not be null !");
        }

        if (this.mediaType == null) {
            this.mediaType = JSON_MEDIA_TYPE;
        }
    }

    @Override
    protected RequestBody createBody() {
        // A new body is built from the same content on each call.
        return RequestBody.create(mediaType, content);
    }

    @Override
    protected Request buildRequest(RequestBody requestBody) {
        return builder.post(requestBody).build();
    }
}
