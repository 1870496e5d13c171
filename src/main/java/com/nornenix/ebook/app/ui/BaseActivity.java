/*
 * Base for swipe-back activities that makes the status bar transparent, sets up a toolbar header,
 * shows tip dialogs and routes EventBus ValueHolder events to subclasses. onCreate registers the
 * activity on the default EventBus and onDestroy unregisters it, so every ValueHolder posted
 * reaches onEventCallback on the main thread for the activity's whole life. Subclasses pick a
 * toolbar menu through getToolBarMenuView and handle items other than home and search in
 * onItemMenuSelected. getResources resets the configuration on every call.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.SplashAdManager;
import com.nornenix.ebook.app.cache.SystemUiHelper;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.widget.HeaderView;
import com.nornenix.ebook.app.widget.TipsDialog;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends SwipeBackActivity {

	/**
	 * Set to this in onCreate, so it is null before then.
	 */
	protected Context mContext;
	/**
	 * Sentinel returned by getToolBarMenuView to ask for the shared public menu instead of a menu
	 * resource id.
	 */
	protected static final int PUBLIC_EMNU_VIEW = 10;
	
	 @Subscribe
	 @Override
	 protected void onCreate(@Nullable Bundle savedInstanceState){
		 super.onCreate(savedInstanceState);
		 mContext = this;
		 setStatusTransparent();
		 // Must stay paired with the unregister in onDestroy, or the activity keeps receiving
		 // events after it is gone.
		 EventBus.getDefault().register(this);
	 }


	protected static void setWindowStatusBarColor(Activity activity, int colorResId){
		try {
			// The status bar colour and the system-bar-backgrounds flag exist only from API 21, so
			// older devices keep their default bar.
			if (Build.VERSION.SDK_INT >= 21) {
				Window window = activity.getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(activity.getResources().getColor(colorResId));
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ValueHolder event) {
		onEventCallback(event);
	}

	protected abstract void onEventCallback(ValueHolder event);
	
	protected void initTopBarOnlyTitle(int titleViewId,String titleStr){
		HeaderView titleView = (HeaderView) findViewById(titleViewId);
		titleView.setTitile(titleStr);
		//隐藏初始的title显示自定义的Textview
		titleView.getToolbar().setTitle("");
        titleView.getToolbar().setNavigationIcon(R.drawable.kd_back_white);
		// Making the toolbar the action bar is what sends its navigation icon to
		// onOptionsItemSelected as android.R.id.home.
		setSupportActionBar(titleView.getToolbar());
	}

	protected void initTopBarOnlyTitle(int titleViewId,int titleStrRes){
		initTopBarOnlyTitle(titleViewId,ResourceUtils.getString(this,titleStrRes));
	}
	
	protected void initTopBarOnlyTitle(HeaderView titleView,String titleStr){
		titleView.setTitile(titleStr);
		//隐藏初始的title显示自定义的Textview
		titleView.getToolbar().setTitle("");
        titleView.getToolbar().setNavigationIcon(R.drawable.kd_back_white);
		setSupportActionBar(titleView.getToolbar());
	}



	protected void showSimpleTipDialog(final Context context, String message) {
		try{
			TipsDialog tipsDialog = new TipsDialog(context);
			tipsDialog.setMessage(message);
			tipsDialog.setOkListener(null);
			tipsDialog.show();
		}catch (Exception e){
			e.printStackTrace();
		}
	}


	protected void showTipDialog(final Context context, String message, final TipsDialog.OkListener okListener, final TipsDialog.CancelListener cancelListener, boolean cancelable) {
		try{
			TipsDialog okCancelDialog = new TipsDialog(context);
			okCancelDialog.setMessage(message);
			okCancelDialog.setCancelListener(cancelListener);
			okCancelDialog.setOkListener(okListener);
			if (!cancelable) {
				okCancelDialog.setCancelable(false);
				okCancelDialog.setCanceledOnTouchOutside(false);
			}
			okCancelDialog.show();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	protected void showTipDialog(final Context context, String message, final TipsDialog.OkListener okListener) {
	    showTipDialog(context,message,okListener,true);
    }

    protected void showTipDialog(final Context context, String message, final TipsDialog.OkListener okListener, boolean cancelable) {
		try{
			TipsDialog tipsDialog = new TipsDialog(context);
			tipsDialog.setMessage(message);
			tipsDialog.setOkListener(okListener);
			if (!cancelable) {
				tipsDialog.setCancelable(false);
				tipsDialog.setCanceledOnTouchOutside(false);
			}else{
				tipsDialog.setCancelListener(null);
			}
			tipsDialog.show();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public void setStatusTransparent() {
		try {
			if (Build.VERSION.SDK_INT >= 21) {
				getWindow().setStatusBarColor(Color.TRANSPARENT);
				// These layout flags let content draw under the now transparent status bar while
				// the insets stay stable.
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Zero means no menu. The sentinel 10 inflates the shared toolbar menu, and any other
		// value is used as a menu resource id.
		if(getToolBarMenuView()!=0){
			if(getToolBarMenuView() == PUBLIC_EMNU_VIEW){
				getMenuInflater().inflate(R.menu.toolbar_menu_public, menu);
			}else{			
				getMenuInflater().inflate(getToolBarMenuView(), menu);
			}
		}
		 return super.onCreateOptionsMenu(menu);
	}
	
	protected abstract int getToolBarMenuView();
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes the activity, the public search item opens search, and only other items
		// reach the subclass hook. The super call still runs for all of them.
		if(item.getItemId()==android.R.id.home){
			finish();
		}else if(item.getItemId()==R.id.activity_public_toolbar_search){
			SystemUiHelper.openSearch(this);
		}else{
			onItemMenuSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}

	protected abstract void onItemMenuSelected(MenuItem item);

	@Override
	protected void onRestart() {
		super.onRestart();
        // Tells the splash ad manager that the activity came back after being stopped.
        SplashAdManager.getInstance().onForeground(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void finish() {
		super.finish();
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public Resources getResources() {
        //防止修改字体大小导致的app UI变形
        Resources res = super.getResources();
        Configuration config = new Configuration();
        // setToDefaults gives a font scale of 1. Applying it on every call overrides the user's
        // font size for each resource lookup.
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }
}
