package com.nornenix.ebook.app.utils;

import android.app.Activity;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * Brightness and keep-screen-on of the reading screen's window.
 */
public class ScreenLightHelper {
    private final Activity activity;

    public ScreenLightHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Sets the window to the system's brightness setting, read now (when the system has one).
     */
    public void updateBrightness() {
        int brightness = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
        if (brightness >= 0) {
            setWindowBrightness(brightness / 255f);
        }
    }

    /**
     * Gives the brightness back to the system.
     */
    public void restoreBrightness() {
        setWindowBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
    }

    private void setWindowBrightness(float brightness) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = brightness;
        activity.getWindow().setAttributes(lp);
    }

    public void setKeepScreenOn(boolean keepOn) {
        if (keepOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
