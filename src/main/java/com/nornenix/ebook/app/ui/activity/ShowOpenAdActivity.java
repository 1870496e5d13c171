/*
 * Full-screen splash-ad screen. It hosts the view held by SplashAdManager and closes itself when a
 * countdown BqProgressbar, labelled as skip, finishes. Back presses are ignored, so only the
 * countdown ends it. When it closes, SystemUiHelper.immersionEnabled is raised for one second
 * around the exit.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfigManager;
import com.nornenix.ebook.app.ad.SplashAdManager;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.cache.SystemUiHelper;
import com.nornenix.ebook.app.ui.NoBackBaseActivity;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.utils.DensityUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.xyz.mobads.sdk.listener.OnFinishProgressListener;
import com.xyz.mobads.sdk.ui.view.BqProgressbar;

public class ShowOpenAdActivity extends NoBackBaseActivity {
    private LinearLayout adLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //去掉Activity上面的状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Locked to portrait unless GenderManager reports that rotation is enabled.
        if (!GenderManager.getInstance().isRotationEnabled()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // When the app's night mode is on, this screen is forced to day mode. This is set before
        // super.onCreate so it applies from the first layout.
        if (AppContext.getInstance().loadNightMode()) {
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_adview);
        adLayout = (LinearLayout) findViewById(R.id.adview_layout);
        // getAdView must return a view here; addView rejects a null child.
        adLayout.addView(SplashAdManager.getInstance().getAdView());
        initCountdown();
    }

    private void initCountdown() {
        // The countdown length is the interval from the open-ad config.
        long timeMillis = AdConfigManager.getInstance().getIntervalMillis(AdConfigManager.getInstance().getOpenConfig());
        BqProgressbar bqProgressbar = (BqProgressbar) findViewById(R.id.adview_close_bt);
        bqProgressbar.setOutLineColor(Color.TRANSPARENT);
        bqProgressbar.setInCircleColor(Color.parseColor("#AAC6C6C6"));
        bqProgressbar.setProgressColor(getResources().getColor(R.color.app_normal_color));
        bqProgressbar.setProgressLineWidth(DensityUtils.dpToPx(1.5f));
        bqProgressbar.setText(ResourceUtils.getString(this, R.string.tips_skip_txt));
        bqProgressbar.setTextColor(Color.WHITE);
        bqProgressbar.setTextSize(12f);
        bqProgressbar.setTimeMillis(timeMillis);
        // Restarted only after the duration and styling are set, so the countdown runs with these
        // values.
        bqProgressbar.reStart();
        bqProgressbar.setFinishProgressListener(new OnFinishProgressListener() {
            @Override
            public void onFinish() {
                // The flag is raised before finish() and reset 1000 ms later by a Handler on the
                // main thread. overridePendingTransition(0, 0) removes the exit animation.
                SystemUiHelper.immersionEnabled = true;
                ShowOpenAdActivity.this.finish();
                //设置Activity的切换效果
                ShowOpenAdActivity.this.overridePendingTransition(0, 0);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SystemUiHelper.immersionEnabled = false;
                    }
                }, 1000);
            }
        });

    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    @Override
    protected void onEventCallback(ValueHolder holder) {

    }

    /**
     * Empty on purpose, so the system back button cannot close the ad before the countdown ends.
     */
    @Override
    public void onBackPressed() {

    }
}
