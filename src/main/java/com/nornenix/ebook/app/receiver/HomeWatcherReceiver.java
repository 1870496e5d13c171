package com.nornenix.ebook.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nornenix.ebook.app.ad.SplashAdManager;

/**
 * Marks the app as gone to the background when the screen goes off or the Home or recent-apps key
 * closes the system dialogs, so that SplashAdManager.onForeground can show the splash ad again
 * once the app comes back after the configured interval.
 */
public class HomeWatcherReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean leaving = Intent.ACTION_SCREEN_OFF.equals(action);
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
            String reason = intent.getStringExtra("reason");
            leaving = "homekey".equals(reason) || "recentapps".equals(reason);
        }
        if (leaving) {
            SplashAdManager.getInstance().isInBackground = true;
            SplashAdManager.getInstance().lastPauseTime = System.currentTimeMillis();
        }
    }
}
