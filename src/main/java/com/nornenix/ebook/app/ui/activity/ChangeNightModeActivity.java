/*
 * Shows a full-screen splash with a moon or sun image chosen from the night-mode setting saved in
 * AppContext. It then closes itself two seconds after its window gains focus, using the night
 * transition animations. The back key is swallowed so the screen always runs its full delay, and
 * the base activity's menu and event hooks are left empty.
 */
package com.nornenix.ebook.app.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.ui.NoBackBaseActivity;
import com.nornenix.ebook.app.utils.ValueHolder;

/**
 * 切换夜间模式
 */
public class ChangeNightModeActivity extends NoBackBaseActivity {

    private ImageView nightModeImageView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_mode);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        findViews();
    }

    private void findViews() {
        nightModeImageView = (ImageView) findViewById(R.id.change_night_mode_imageview);
        AppContext appContext = AppContext.getInstance();
        // The image reflects the mode already saved when this screen opens: true gives the moon,
        // false the sun.
        if (appContext.loadNightMode()) {
            nightModeImageView.setImageResource(R.drawable.moon);
        } else {
            nightModeImageView.setImageResource(R.drawable.sun);
        }
    }

    /**
     * An empty body ignores the back key, so the user cannot leave before the timed finish.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onEventCallback(ValueHolder arg) {
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus can be gained more than once, for example after returning to the app, and each
        // gain posts another delayed task.
        if (hasFocus) {
            new Handler().postDelayed(new Runnable() { //2000毫秒 = 2秒
                public void run() {
                    try {
                        finish();
                        // The transition override comes after finish so the exit uses the night
                        // animations instead of the default ones; any exception here is swallowed.
                        overridePendingTransition(R.anim.activity_night_in, R.anim.activity_night_out);
                    } catch (Exception e) {
                    }
                }
            }, 2000);
        }
    }
}
