/*
 * Sends messages to Android's error log under the OkHttp tag only while enabled is true, which
 * starts false.
 */
package com.nornenix.ebook.app.net.utils;

import android.util.Log;

public class HttpLog {
    private static boolean enabled = false;

    public static void log(String msg) {
        if (enabled) {
            Log.e("OkHttp", msg);
        }
    }
}
