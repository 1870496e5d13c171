package com.nornenix.ebook.app.net.request;

import a.aa;
import a.z;

import java.util.Map;

public class PlainRequest extends BaseRequest {
    public PlainRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers, int id) {
        super(url, tag, params, headers, id);
    }

    @Override
    protected aa createBody() {
        // There is no body. buildRequest ignores its argument, which is always null here.
        return null;
    }

    @Override
    protected z buildRequest(aa requestBody) {
        return builder.a().d();
    }
}
