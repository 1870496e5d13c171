package com.nornenix.ebook.app.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

import com.nornenix.ebook.app.app.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Strings of the app's resources and small helpers around the device: network state, links,
 * file digests and view snapshots.
 */
public class ResourceUtils {

    /**
     * The string of resId, formatted with args when there are any. A null context means the
     * application context. formatString and getFormattedString are the same.
     */
    public static String getString(Context context, int resId, Object... args) {
        if (context == null) {
            context = AppContext.getInstance();
        }
        if (args == null || args.length == 0) {
            return context.getString(resId);
        }
        return context.getString(resId, args);
    }

    public static String formatString(Context context, int resId, Object... args) {
        return getString(context, resId, args);
    }

    public static String getFormattedString(Context context, int resId, Object... args) {
        return getString(context, resId, args);
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isEmail(CharSequence text) {
        return !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /**
     * Opens the url in the browser. openUrl, openWebPage and openLink do the same.
     */
    public static void openBrowser(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void openUrl(Context context, String url) {
        openBrowser(context, url);
    }

    public static void openWebPage(Context context, String url) {
        openBrowser(context, url);
    }

    public static void openLink(Context context, String url) {
        openBrowser(context, url);
    }

    /**
     * The MD5 of the file as 32 lower-case hex digits, or null when it can't be read.
     */
    public static String getMd5(String filePath) {
        if (TextUtils.isEmpty(filePath) || !new File(filePath).isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(filePath);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Splits the list into parts lists of equal size in order; the last one may be shorter.
     */
    public static <T> List<List<T>> splitList(List<T> list, int parts) {
        List<List<T>> result = new ArrayList<>();
        if (list == null || list.isEmpty() || parts <= 0) {
            return result;
        }
        int size = (list.size() + parts - 1) / parts;
        for (int i = 0; i < list.size(); i += size) {
            result.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return result;
    }

    /**
     * The name of the connected wifi network, or null when there is none.
     */
    public static String getWifiName(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            if (info != null && !TextUtils.isEmpty(info.getSSID()) && !WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
                return info.getSSID();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The device's IPv4 address in the local network: the Wi-Fi connection's, else the first
     * non-loopback interface's; null when it has none.
     */
    public static String getLocalIp(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            int ip = info == null ? 0 : info.getIpAddress();
            if (ip != 0) {
                return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
            }
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The view as it is drawn now, in a bitmap of its size.
     */
    public static Bitmap captureView(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
