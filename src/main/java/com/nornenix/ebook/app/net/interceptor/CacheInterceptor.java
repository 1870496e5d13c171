/*
 * Sits in the OkHttp chain: successful GET responses of text or JSON type are written to a
 * CacheStore keyed by full URL. When a GET fails with an IOException, a stored copy is returned as
 * a 200 response instead.
 */
package com.nornenix.ebook.app.net.interceptor;

import com.nornenix.ebook.app.net.interceptor.store.CacheStore;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 保存GET请求成功的文本响应；网络不可用时(请求未取消)用保存的响应代替
 */
public class CacheInterceptor implements Interceptor {
    private final CacheStore store;

    public CacheInterceptor(CacheStore store) {
        this.store = store;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String url = request.url().toString();
        boolean get = "GET".equals(request.method());
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            // A cancelled call or a non-GET rethrows the error; a stored entry needs both a type
            // line and a body to be used.
            String[] cached = get && !chain.call().isCanceled() ? store.get(url) : null;
            if (cached == null || cached.length < 2) throw e;
            return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(MediaType.parse(cached[0]), cached[1])).build();
        }
        MediaType type = response.body() != null ? response.body().contentType() : null;
        if (get && response.isSuccessful() && type != null
                && ("text".equals(type.type()) || type.subtype().contains("json"))) {
            // peekBody copies the body without consuming it, so the caller can still read the
            // response; "application/json; charset=utf-8", for example, qualifies through its
            // subtype.
            store.put(url, type.toString(), response.peekBody(Long.MAX_VALUE).string());
        }
        return response;
    }
}
