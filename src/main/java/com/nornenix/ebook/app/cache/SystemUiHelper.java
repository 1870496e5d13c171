/*
 * Manages system UI state: a debounced opening of the book search screen, the stored
 * reading-immersion preference, and immersive flags on an activity's decor view. applyImmersion
 * detects the navigation bar once per process through checkNavBarPresent, caches the answer in
 * static fields, and changes flags only on devices that report a bar.
 */
package com.nornenix.ebook.app.cache;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;

import com.nornenix.ebook.app.app.AppLauncher;
import com.nornenix.ebook.app.ui.activity.BookSearchActivity;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.utils.SpUtils;

import java.lang.reflect.Method;
import java.util.Calendar;

public class SystemUiHelper {

    public static boolean immersionEnabled;

    /**
     * Guards the one-time detection, so a later change in the navigation bar state is not seen
     * until the process restarts.
     */
    private static boolean navBarChecked;

    private static boolean hasNavBar;

    /**
     * 上次打开搜索的时间
     */
    private static long lastSearchTime = 0;

    public static void openSearch(Context context) {
        Calendar calendar = Calendar.getInstance();
        long currentTime = calendar.getTimeInMillis();
        // Calls within one second of the last accepted one are ignored, so a double tap opens the
        // search only once.
        if (currentTime - lastSearchTime > 1000) {
            lastSearchTime = currentTime;
            Intent intent = new Intent(context, BookSearchActivity.class);
            AppLauncher.getInstance().startActivity(context, intent);
        }
    }

    /**
     * 是否沉浸式阅读
     */
    public static boolean isReadImmersion() {
        return SpUtils.getInstance().getBoolean("SP_READ_IMMERSION_KEY", false);
    }

    public static void setReadImmersion(boolean enabled) {
        SpUtils.getInstance().putBoolean("SP_READ_IMMERSION_KEY", enabled);
    }

    /**
     * 设置沉浸式状态
     */
    public static void applyImmersion(Activity context, boolean enabled, boolean isRead) {
        if (!navBarChecked) {
            navBarChecked = true;
            hasNavBar = checkNavBarPresent(context);
        }
        if (hasNavBar) {
            // When read immersion is stored and the gender setting is not male, the caller's
            // enabled request is dropped and the other branch runs.
            if (isReadImmersion() && !GenderManager.getInstance().isMale()) {
                enabled = false;
            }
            try {
                if (enabled) {
                    int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                    // Reading screens keep only a stable layout, while other screens also lay out
                    // under the navigation bar. Both add sticky immersion.
                    if (isRead) {
                        flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                    } else {
                        flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                    }
                    flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    context.getWindow().getDecorView().setSystemUiVisibility(flags);
                } else {
                    // This branch hides the navigation bar and applies both the plain and the
                    // sticky immersive flags.
                    context.getWindow().getDecorView()
                            .setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 返回设备是否显示虚拟导航栏
     */
    public static boolean checkNavBarPresent(Activity context) {
        try {
            Resources res = context.getResources();
            // Starts from the framework's config_showNavigationBar resource, taken as false when
            // the identifier is absent.
            int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
            boolean hasNav = id > 0 ? res.getBoolean(id) : false;

            // prefer the override when set
            try {
                Class<?> serviceManager = Class.forName("android.os.SystemProperties");
                Method m = serviceManager.getMethod("get", String.class);
                String val = (String) m.invoke(serviceManager, "qemu.hw.mainkeys");

                // The qemu.hw.mainkeys property, read by reflection, overrides the resource: 1
                // means hardware keys and no bar, and 0 forces a bar. Other values or a reflection
                // failure keep the resource value.
                if ("1".equals(val)) {
                    hasNav = false;
                } else if ("0".equals(val)) {
                    hasNav = true;
                }
            } catch (Exception ignored) {
            }
            return hasNav;
        } catch (Exception e) {
            // Any resource error reports no navigation bar, which makes applyImmersion leave the
            // flags unchanged.
            return false;
        }
    }
}
