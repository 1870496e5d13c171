/*
 * Keeps one lazily created instance whose init registers a ConnectionChangeReceiver for
 * connectivity broadcasts on the application context.
 */
package com.nornenix.ebook.app.app;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.nornenix.ebook.app.receiver.ConnectionChangeReceiver;

/**
 * 应用模块初始化：在 Application.onCreate 中调用。
 * 网络变化广播（CONNECTION_CHANGE_KEY 事件）在此注册到应用上下文：
 * Android 7 起清单中注册的接收器收不到该广播
 */
public class AppModules {

    private static AppModules instance;

    private AppModules() {
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized AppModules getInstance() {
        if (instance == null) {
            instance = new AppModules();
        }
        return instance;
    }

    public void init(Application application) {
        // A new receiver is registered on each call, so calling init twice delivers every
        // broadcast twice.
        application.registerReceiver(new ConnectionChangeReceiver(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
