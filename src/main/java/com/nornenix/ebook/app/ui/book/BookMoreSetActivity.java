/*
 * Displays and changes reading-display settings. It has five screen-close modes, shown as mutually
 * exclusive selectable TextViews, and four on/off options, shown as ImageViews whose selected
 * state is the checkbox. onCreate reads the stored values from GenderManager and SystemUiHelper
 * into the views, after initViews has assigned them. Each tap flips the view's selected state
 * first and then stores that state, so the view is where the saved value comes from. Immersion and
 * fullscreen changes also post a ValueHolder on the default EventBus so other screens can react.
 */
package com.nornenix.ebook.app.ui.book;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.cache.SystemUiHelper;
import com.nornenix.ebook.app.ui.BaseActivity;
import com.nornenix.ebook.app.utils.AppKeys;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ValueHolder;

import org.greenrobot.eventbus.EventBus;

/**
 * 更多设置：显示设置
 */
public class BookMoreSetActivity extends BaseActivity {

    private TextView systemModeView, oneModeView, twoModeView, threeModeView, keepModeView;
    private ImageView immersionCheck, volumeFlipCheck, fullscreenNextCheck, fullscreenCheck;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Landscape reading: lock the orientation and disable swipe-back
        if (!GenderManager.getInstance().isScreenPortrait()) {
            // This runs before setContentView, so the layout is inflated already in landscape.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getSwipeBackLayout().setEnableGesture(false);
        }
        setContentView(R.layout.activity_book_more_set);
        initViews();
        // Must follow initViews, because the check fields are null until it assigns them.
        immersionCheck.setSelected(SystemUiHelper.isReadImmersion());
        volumeFlipCheck.setSelected(GenderManager.getInstance().isVolumeFlipPage());
        fullscreenNextCheck.setSelected(GenderManager.getInstance().isFullscreenClickNext());
        fullscreenCheck.setSelected(GenderManager.getInstance().isFullscreenMode());
        refreshModeSelection();

    }

    private void initViews() {
        initTopBarOnlyTitle(R.id.book_more_set_actionbar,
                ResourceUtils.getString(this, R.string.book_menu_more_set_txt).replaceAll(">", ""));

        systemModeView = (TextView) findViewById(R.id.activity_screen_close_mode_system);
        oneModeView = (TextView) findViewById(R.id.activity_screen_close_mode_one);
        twoModeView = (TextView) findViewById(R.id.activity_screen_close_mode_two);
        threeModeView = (TextView) findViewById(R.id.activity_screen_close_mode_three);
        keepModeView = (TextView) findViewById(R.id.activity_screen_close_mode_keep);
        systemModeView.setOnClickListener(clickListener);
        oneModeView.setOnClickListener(clickListener);
        twoModeView.setOnClickListener(clickListener);
        threeModeView.setOnClickListener(clickListener);
        keepModeView.setOnClickListener(clickListener);

        volumeFlipCheck = (ImageView) findViewById(R.id.cb_volume_flip_page);
        volumeFlipCheck.setOnClickListener(clickListener);
        findViewById(R.id.activity_volume_flip_page_layout).setOnClickListener(clickListener);

        immersionCheck = (ImageView) findViewById(R.id.cb_immersion_read);
        immersionCheck.setOnClickListener(clickListener);
        // The immersion row starts hidden and becomes visible and clickable only when a navigation
        // bar is present. The check image always gets the listener, but it is only reachable when
        // the row is shown.
        if (SystemUiHelper.checkNavBarPresent(this)) {
            findViewById(R.id.activity_immersion_read_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.activity_immersion_read_layout).setOnClickListener(clickListener);
        }

        fullscreenNextCheck = (ImageView) findViewById(R.id.cb_fullscreen_click_next);
        fullscreenNextCheck.setOnClickListener(clickListener);
        findViewById(R.id.activity_fullscreen_click_next_layout).setOnClickListener(clickListener);

        fullscreenCheck = (ImageView) findViewById(R.id.cb_fullscreen_mode);
        fullscreenCheck.setOnClickListener(clickListener);
        findViewById(R.id.activity_fullscreen_layout).setOnClickListener(clickListener);
    }

    /**
     * Clears all five first so only one is ever selected. Stored modes 0 to 4 map to system, one,
     * two, three and keep; any other value leaves none selected.
     */
    private void refreshModeSelection() {
        systemModeView.setSelected(false);
        oneModeView.setSelected(false);
        twoModeView.setSelected(false);
        threeModeView.setSelected(false);
        keepModeView.setSelected(false);
        switch (GenderManager.getInstance().getScreenCloseMode()) {
            case 0:
                systemModeView.setSelected(true);
                break;
            case 1:
                oneModeView.setSelected(true);
                break;
            case 2:
                twoModeView.setSelected(true);
                break;
            case 3:
                threeModeView.setSelected(true);
                break;
            case 4:
                keepModeView.setSelected(true);
                break;
        }
    }

    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View view) {
            switch (view.getId()) {
                case R.id.activity_screen_close_mode_system:
                    // A tap on the mode already selected does nothing, so the same value is never
                    // written again.
                    if (!systemModeView.isSelected()) {
                        GenderManager.getInstance().setScreenCloseMode(0);
                        refreshModeSelection();
                    }
                    break;
                case R.id.activity_screen_close_mode_one:
                    if (!oneModeView.isSelected()) {
                        GenderManager.getInstance().setScreenCloseMode(1);
                        refreshModeSelection();
                    }
                    break;
                case R.id.activity_screen_close_mode_two:
                    if (!twoModeView.isSelected()) {
                        GenderManager.getInstance().setScreenCloseMode(2);
                        refreshModeSelection();
                    }
                    break;
                case R.id.activity_screen_close_mode_three:
                    if (!threeModeView.isSelected()) {
                        GenderManager.getInstance().setScreenCloseMode(3);
                        refreshModeSelection();
                    }
                    break;
                case R.id.activity_screen_close_mode_keep:
                    if (!keepModeView.isSelected()) {
                        GenderManager.getInstance().setScreenCloseMode(4);
                        refreshModeSelection();
                    }
                    break;
                // The row and its check image share one case, so a tap on either flips the option
                // once.
                case R.id.activity_volume_flip_page_layout:
                case R.id.cb_volume_flip_page:
                    // Flips the visible state, then stores the new state read back from the view.
                    // For example, unselected becomes selected and setVolumeFlipPage(true) is
                    // called.
                    volumeFlipCheck.setSelected(!volumeFlipCheck.isSelected());
                    GenderManager.getInstance().setVolumeFlipPage(volumeFlipCheck.isSelected());
                    break;
                case R.id.activity_immersion_read_layout:
                case R.id.cb_immersion_read:
                    immersionCheck.setSelected(!immersionCheck.isSelected());
                    SystemUiHelper.setReadImmersion(immersionCheck.isSelected());
                    // Posted after the setting is saved, so a subscriber that reads SystemUiHelper
                    // sees the new value.
                    ValueHolder valueHolder = new ValueHolder();
                    valueHolder.setName("BOOKREAD_IMMERSION_READ");
                    valueHolder.setValue(AppKeys.bookSwitchImmersion);
                    EventBus.getDefault().post(valueHolder);
                    break;
                case R.id.activity_fullscreen_click_next_layout:
                case R.id.cb_fullscreen_click_next:
                    fullscreenNextCheck.setSelected(!fullscreenNextCheck.isSelected());
                    GenderManager.getInstance().setFullscreenClickNext(fullscreenNextCheck.isSelected());
                    break;
                case R.id.activity_fullscreen_layout:
                case R.id.cb_fullscreen_mode:
                    fullscreenCheck.setSelected(!fullscreenCheck.isSelected());
                    GenderManager.getInstance().setFullscreenMode(fullscreenCheck.isSelected());
                    // Uses the same event name as the immersion option. Receivers tell the two
                    // apart only by the value, bookSwitchFullscreen versus bookSwitchImmersion.
                    ValueHolder valueHolder2 = new ValueHolder();
                    valueHolder2.setName("BOOKREAD_IMMERSION_READ");
                    valueHolder2.setValue(AppKeys.bookSwitchFullscreen);
                    EventBus.getDefault().post(valueHolder2);
                    break;
            }
        }
    };

    @Override
    protected int getToolBarMenuView() {
        // Returns 0 instead of a menu resource id, and onItemMenuSelected below does nothing.
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem item) {

    }

    @Override
    protected void onEventCallback(ValueHolder valueHolder) {

    }
}
