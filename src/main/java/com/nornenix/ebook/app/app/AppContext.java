/*
 * Sets up app-wide services when the process starts and tracks a night-mode flag. onCreate stores
 * the application in a static field, applies the saved theme, then initializes the database, HTTP,
 * image loading and modules, starts the app service, and configures downloads. The night-mode flag
 * read during onCreate is cached, and applyThemeMode later pushes that cached value into each
 * activity's resources.
 */
package com.nornenix.ebook.app.app;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.DisplayMetrics;

import com.nornenix.ebook.app.downloader.DownloadService;
import com.nornenix.ebook.app.downloader.config.DownloadConfig;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.utils.SpUtils;
import com.xyz.mobads.sdk.AdManager;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.imageloader.BqImageLoader;
import com.xyz.mobads.sdk.listener.OnAdInitListener;

import org.litepal.LitePal;

public class AppContext extends Application {

    /**
     * Null until onCreate runs, so getInstance returns null before then.
     */
    public static AppContext  instance;
    public boolean  isDebugMode;
    public boolean  isInitialized;
    public long     lastActiveTime;
    public int    retryCount;
    public int    downloadThreads;
    /* 是否夜间 */
    private boolean isNightMode;

    public static AppContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before the init calls below, so getInstance already returns this application
        // while they run.
        instance = this;

        // 设置应用模式
        applyNightMode();
        //数据库初始化
        LitePal.initialize(this);
        // Opens or creates the database now rather than on the first query.
        LitePal.getDatabase();
        HttpHelper.init(this);
        BqImageLoader.getInstance().init(this);
        AppModules.getInstance().init(this);

        AppLauncher.getInstance().startAppService(this);

        initDownloadService();
    }

    private OnAdInitListener adInitListener = new OnAdInitListener() {
        @Override public void onSuccess(String msg) {

        }

        @Override public void onFailure(ErrorInfo errorInfo) {

        }
    };

    public void initAdSdk(String sid) {
        AdManager.getInstance().setAppSid(this, sid,"2", "YOUR_AD_SIGN", adInitListener);
    }

    public boolean loadNightMode() {
        // Defaults to false (day mode) when the key was never saved, and caches the result for
        // applyThemeMode.
        isNightMode = SpUtils.getInstance().getBoolean("SP_THEME_MODE_KEY", false);

        return isNightMode;
    }

    public void applyNightMode() {
        if (loadNightMode()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    private void initDownloadService() {
        try {
            DownloadConfig config = new DownloadConfig();
            // Three retries, two threads, and 10 s connect and read timeouts; any failure is only
            // printed, so startup continues.
            config.setRetryCount(3);
            config.setThreadCount(2);
            config.setConnectTimeout(10000);
            config.setReadTimeout(10000);

            DownloadService.init(this, config);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the cached flag without rereading preferences, so call loadNightMode or applyNightMode
     * after the setting changes.
     */
    public void applyThemeMode(AppCompatActivity activity) {
        if (isNightMode) {
            setUiMode(activity, Configuration.UI_MODE_NIGHT_YES);
        } else {
            setUiMode(activity, Configuration.UI_MODE_NIGHT_NO);
        }
    }

    private void setUiMode(AppCompatActivity activity, int uiModeNight) {
        try {
            Resources resources = activity.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            Configuration config = resources.getConfiguration();

            // Clears only the night bits and keeps the UI type bits: 0x21 (normal, night) becomes
            // 0x01, then 0x11 after ORing in NIGHT_NO.
            config.uiMode &= ~Configuration.UI_MODE_NIGHT_MASK;
            config.uiMode |= uiModeNight;

            resources.updateConfiguration(config, dm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
