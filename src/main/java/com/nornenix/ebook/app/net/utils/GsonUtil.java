/*
 * Hands out one shared Gson, which is safe to use from any thread.
 */
package com.nornenix.ebook.app.net.utils;

import com.google.gson.Gson;

/**
 * 共享的Gson实例
 */
public class GsonUtil {
    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }
}
