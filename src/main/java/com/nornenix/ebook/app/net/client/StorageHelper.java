/*
 * Resolves app storage directories from a singleton bound to the application context. Named
 * directories are subfolders of a base directory that getBaseDir picks according to the external
 * storage state, and ensureDir creates them when they are missing. getDownloadDir and
 * getCacheDirPath build paths without creating anything.
 */
package com.nornenix.ebook.app.net.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.nornenix.ebook.app.app.AppContext;

import java.io.File;

public class StorageHelper {
    /**
     * Created lazily by getInstance from AppContext.
     */
    private static StorageHelper instance = null;
    private Context context;

    public static StorageHelper getInstance() {
        if (instance == null) {
            // Double-checked creation, so concurrent first calls build only one instance.
            synchronized (StorageHelper.class) {
                if (instance == null) {
                    instance = new StorageHelper(AppContext.getInstance());
                }
            }
        }
        return instance;
    }

    private StorageHelper(Context context) {
        // Keeps the application context rather than the context passed in.
        this.context = context.getApplicationContext();
    }

    public static boolean isSdCardMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    public String getUnzipDir() {
        return ensureDir("unZip");
    }

    public String getDownloadDir() {
        // Public Download folder on external storage; unlike ensureDir, this does not create it.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Download";
    }

    public String getDir(String name) {
        return ensureDir(name);
    }

    public String getFileDir() {
        return ensureDir("file");
    }

    public String getLogDir() {
        return ensureDir("log");
    }

    public String getPluginDir() {
        return ensureDir("plugin");
    }

    /**
     * Appends "/cache" to the external cache directory when storage is mounted, otherwise to the
     * internal one; the directory is not created.
     */
    public static String getCacheDirPath() {
        String cacheDir = null;
        if (isSdCardMounted()) {
            cacheDir = AppContext.getInstance().getExternalCacheDir().getPath();
        } else {
            cacheDir = AppContext.getInstance().getCacheDir().getPath();
        }
        return cacheDir + "/cache";
    }

    /**
     * Returns the absolute path whether or not mkdirs succeeds, so callers get a path even when
     * the directory could not be created.
     */
    public String ensureDir(String dir) {
        File base = getBaseDir(dir);
        if (!base.exists()) {
            base.mkdirs();
        }
        return base.getAbsolutePath();
    }

    /**
     * With mounted, non-removable external storage, tries in order the external files dir, the
     * internal files dir, the external cache and the internal cache, stopping at the first
     * non-empty path; otherwise it uses the internal cache directly.
     */
    @SuppressLint({"NewApi"})
    private File getBaseDir(String dir) {
        String path = null;
        if ("mounted".equals(Environment.getExternalStorageState()) && !Environment.isExternalStorageRemovable()) {
            try {
                // getExternalFilesDir can return null, and the NPE this causes is caught here so
                // the next fallback is tried.
                path = this.context.getExternalFilesDir(null).getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(path)) {
                try {
                    path = this.context.getFilesDir().getAbsolutePath();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            if (TextUtils.isEmpty(path)) {
                try {
                    path = this.context.getExternalCacheDir().getAbsolutePath();
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            }
            if (TextUtils.isEmpty(path)) {
                try {
                    path = this.context.getCacheDir().getAbsolutePath();
                } catch (Exception e4) {
                    e4.printStackTrace();
                }
            }
        } else {
            try {
                path = this.context.getCacheDir().getAbsolutePath();
            } catch (Exception e5) {
                e5.printStackTrace();
            }
        }
        // Example: getFileDir resolves to "<base>/file".
        return new File(path + File.separator + dir);
    }
}
