/*
 * Static helpers that read this app's package data (channel meta-data, version, label) and the
 * device id, check other installed packages, and hand an apk file to the system installer. Each
 * lookup that goes through the package manager catches its failure and returns a fallback: "" for
 * the channel, 0 or "" for the version, null for an icon and false for the installed check.
 * getAppName, isAppInstalled and getAppIcon use the application context from AppContext, while the
 * other methods take a context. installApk builds a content URI on Android 7 and later and a file
 * URI before that.
 */
package com.nornenix.ebook.app.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.nornenix.ebook.app.app.AppContext;

import java.io.File;

/**
 * Facts about this app and the installed apps, and the install of a downloaded apk.
 */
public class AppUtils {
    /* meta-data of the manifest that names the build's channel */
    private static final String CHANNEL_KEY = "CHANNEL";

    /**
     * The build's channel from the manifest's meta-data, or "" when it names none.
     */
    public static String getChannel(Context context) {
        try {
            // Without GET_META_DATA the package manager leaves metaData null, so the channel could
            // never be read.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                String channel = info.metaData.getString(CHANNEL_KEY);
                // getString returns null when the key is missing or holds a value that is not a
                // string, and both cases fall through to "".
                if (channel != null) {
                    return channel;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 are enough because only the version fields are read. A failure returns null,
            // and the two getters below then fall back to 0 and "".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    public static String getAppName() {
        Context context = AppContext.getInstance();
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static boolean isAppInstalled(String packageName) {
        // A null or empty name returns false without asking the package manager.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            AppContext.getInstance().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The icon of an installed app, or null when it isn't installed.
     */
    public static Drawable getAppIcon(String packageName) {
        try {
            return AppContext.getInstance().getPackageManager().getApplicationIcon(packageName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The device's id (Settings.Secure.ANDROID_ID).
     */
    public static String getDeviceId2(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null id is returned as "".
        return id != null ? id : "";
    }

    public static void installApk(Context context, String path) {
        installApk(context, new File(path));
    }

    /**
     * Hands the apk to the system installer; from Android 7 on through the app's FileProvider.
     */
    public static void installApk(Context context, File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK lets a context that is not an activity start the installer.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority is the package name plus ".fileprovider" and has to match a
                // provider declared for the app. A file URI passed to another app would throw from
                // Android 7 on, and the read grant lets the installer open the content URI.
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        } catch (Exception e) {
            // Any failure, such as a file outside the provider's paths, is printed and no
            // installer is started.
            e.printStackTrace();
        }
    }
}
