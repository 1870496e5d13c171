package com.nornenix.ebook.app.net.request;

import a.aa;
import a.u;
import a.z;

import android.text.TextUtils;

import com.nornenix.ebook.app.net.utils.ErrorReporter;

import java.util.Map;

public class HttpMethodRequest extends BaseRequest {
    private static u JSON_MEDIA_TYPE = u.a("application/json; charset=utf-8");
    private aa body;
    private String method;
    private String content;

    public HttpMethodRequest(aa requestBody, String content, String method, String url, Object tag, Map<String, String> params, Map<String, String> headers, int id) {
        super(url, tag, params, headers, id);
        this.body = requestBody;
        this.method = method;
        this.content = content;
    }

    @Override
    protected aa createBody() {
        // This is only reported; a null body is still returned.
        if (body == null && TextUtils.isEmpty(content) && a.a.c.f.b(method)) {
            ErrorReporter.report("requestBody and content can not be null in method:" + method);
        }

        // An explicit body wins. content becomes a UTF-8 JSON body only when no body was given.
        if (body == null && !TextUtils.isEmpty(content)) {
            body = aa.a(JSON_MEDIA_TYPE, content);
        }
        return body;
    }

    @Override
    protected z buildRequest(aa requestBody) {
        // Method names match case-sensitively, and a null method throws here. Any other name
        // reaches d() with builder unchanged.
        if (method.equals("PUT")) {
            builder.c(requestBody);
        } else if (method.equals("DELETE")) {
            if (requestBody == null) builder.c();
            else builder.b(requestBody);
        } else if (method.equals("HEAD")) {
            // HEAD ignores requestBody.
            builder.b();
        } else if (method.equals("PATCH")) {
            builder.d(requestBody);
        }
        return builder.d();
    }
}
