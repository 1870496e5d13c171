/*
 * Defines the steps for one request's result: parseNetworkResponse turns the response into a T,
 * which then reaches onResponse, while any failure goes to onError.
 */
package com.nornenix.ebook.app.net.callback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 请求回调: parseNetworkResponse在工作线程中执行，其余方法在主线程中回调
 */
public abstract class RequestCallback<T> {

    /**
     * 请求发出之前
     */
    public void onStart(Request request, int id) {
    }

    /**
     * 上传或下载的进度
     */
    public void onProgress(long progress, long total, int id) {
    }

    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
