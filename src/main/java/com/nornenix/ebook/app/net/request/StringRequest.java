package com.nornenix.ebook.app.net.request;

import a.aa;
import a.u;
import a.z;

import com.nornenix.ebook.app.net.utils.ErrorReporter;

import java.util.Map;

public class StringRequest extends BaseRequest {
    private static u JSON_MEDIA_TYPE = u.a("application/json; charset=utf-8");
    private u mediaType;
    private String content;

    public StringRequest(String url
            , Object tag
            , Map<String, String> params
            , Map<String, String> headers
            , String content
            , u mediaType
            , int id) {
        super(url, tag, params, headers, id);
        this.content = content;
        this.mediaType = mediaType;
        // This is only reported; a null content still reaches createBody.
        if (this.content == null) {
            ErrorReporter.report("the content can not be null !");
        }

        // A missing mediaType defaults to UTF-8 JSON.
        if (this.mediaType == null) {
            this.mediaType = JSON_MEDIA_TYPE;
        }
    }

    @Override
    protected aa createBody() {
        // The same content is used for every request generated from this object.
        return aa.a(mediaType, content);
    }

    @Override
    protected z buildRequest(aa requestBody) {
        return builder.a(requestBody).d();
    }
}
