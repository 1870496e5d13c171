package com.nornenix.ebook.app.utils;

/**
 * The server's answer envelope {status, info, data}, read by Gson.
 */
public class RspBase<T> {
    private T data;

    public T getData() {
        return data;
    }
}
