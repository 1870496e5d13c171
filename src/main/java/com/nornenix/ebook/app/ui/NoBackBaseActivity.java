/*
 * Base for activities without swipe-back (main screen, reader, full-screen screens). Like
 * BaseActivity it registers on the default EventBus from onCreate to onDestroy and hands every
 * ValueHolder to onEventCallback on the main thread, inflates the toolbar menu that
 * getToolBarMenuView names, shows tip dialogs, keeps the font scale fixed and tells
 * SplashAdManager when it comes back from the background.
 */
package com.nornenix.ebook.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.nornenix.ebook.app.ad.SplashAdManager;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.widget.TipsDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class NoBackBaseActivity extends AppCompatActivity {

	protected Context mContext;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		EventBus.getDefault().register(this);
	}

	/**
	 * Called by subclasses between super.onCreate and setContentView: the content draws under a
	 * transparent status bar, as in BaseActivity.
	 */
	protected void beforeSetContentView() {
		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().setStatusBarColor(Color.TRANSPARENT);
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		}
	}

	protected void setStatusBarColor(Activity activity, int colorResId) {
		BaseActivity.setWindowStatusBarColor(activity, colorResId);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ValueHolder event) {
		onEventCallback(event);
	}

	protected abstract void onEventCallback(ValueHolder event);

	protected abstract int getToolBarMenuView();

	protected abstract void onItemMenuSelected(MenuItem item);

	protected void showTipsDialog(Context context, String message, TipsDialog.OkListener okListener) {
		showTipsDialog(context, message, okListener, true);
	}

	protected void showTipsDialog(Context context, String message, TipsDialog.OkListener okListener, boolean cancelable) {
		showTipsDialog(context, message, okListener, null, cancelable);
	}

	protected void showTipsDialog(Context context, String message, TipsDialog.OkListener okListener,
								  TipsDialog.CancelListener cancelListener, boolean cancelable) {
		try {
			TipsDialog tipsDialog = new TipsDialog(context);
			tipsDialog.setMessage(message);
			tipsDialog.setOkListener(okListener);
			tipsDialog.setCancelListener(cancelListener);
			if (!cancelable) {
				tipsDialog.setCancelable(false);
				tipsDialog.setCanceledOnTouchOutside(false);
			}
			tipsDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (getToolBarMenuView() != 0) {
			getMenuInflater().inflate(getToolBarMenuView(), menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else {
			onItemMenuSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// As in BaseActivity: back from the background, the splash ad may show again.
		SplashAdManager.getInstance().onForeground(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public Resources getResources() {
		// Same fixed font scale as BaseActivity.
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}
}
