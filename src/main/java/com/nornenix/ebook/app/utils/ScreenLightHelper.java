package com.nornenix.ebook.app.utils;

import android.app.Activity;
import android.provider.Settings;
import android.view.WindowManager;

import com.nornenix.ebook.app.ui.book.GenderManager;

/**
 * Brightness and keep-screen-on of the reading screen's window.
 */
public class ScreenLightHelper {
    private final Activity activity;

    public ScreenLightHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * The reader's own brightness (0-255) when one was chosen, else the system's setting, read now
     * (-1 when the system has none).
     */
    public int getBrightness() {
        int brightness = GenderManager.getInstance().getBrightness();
        if (brightness >= 0) {
            return brightness;
        }
        return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    /**
     * Sets the window to getBrightness() (when there is one).
     */
    public void updateBrightness() {
        int brightness = getBrightness();
        if (brightness >= 0) {
            setWindowBrightness(brightness / 255f);
        }
    }

    /**
     * Keeps the reader's own brightness (0-255) and sets the window to it.
     */
    public void setBrightness(int brightness) {
        GenderManager.getInstance().setBrightness(brightness);
        updateBrightness();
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
