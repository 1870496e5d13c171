/*
 * Routes activity and service starts through one lazily created instance, so callers reach
 * startActivity, startActivityForResult and the AppService start and stop calls from one place.
 */
package com.nornenix.ebook.app.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class AppLauncher {

    private static AppLauncher instance;

    private AppLauncher() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AppLauncher getInstance() {
        if (instance == null) {
            instance = new AppLauncher();
        }
        return instance;
    }

    public void startActivity(Context context, Intent intent) {
        context.startActivity(intent);
    }

    public void startActivityForResult(Activity context, Intent intent, int requestCode) {
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * 启动App服务
     *
     * @param context
     */
    public void startAppService(Context context) {
        // Exceptions from starting the service, such as the IllegalStateException the platform
        // raises when it refuses a background start, are printed and not rethrown.
        try {
            Intent intent = new Intent(context, AppService.class);
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止App服务
     *
     * @param context
     */
    public void stopAppService(Context context) {
        try {
            Intent intent = new Intent(context, AppService.class);
            context.stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
