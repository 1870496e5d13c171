/*
 * Base fragment that registers on the default EventBus in onActivityCreated and unregisters in
 * onDestroy. In between, every ValueHolder event goes to onEventCallback on the main thread. It
 * also shows tip dialogs.
 */
package com.nornenix.ebook.app.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.nornenix.ebook.app.utils.ValueHolder;
import com.nornenix.ebook.app.widget.TipsDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseFragment extends Fragment {

	/**
	 * Static and shared by all fragments. It binds to the looper of the thread that first loads
	 * this class.
	 */
	protected static Handler handler = new Handler();

	@Subscribe
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registration waits until the activity exists, so no events arrive before
		// onActivityCreated.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ValueHolder event) {
		onEventCallback(event);
	}

	protected abstract void onEventCallback(ValueHolder event);

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

	/**
	 * 带确定动作的Dialog
	 */
	protected void showTipDialog(final Context context, String message, final TipsDialog.OkListener okListener, final TipsDialog.CancelListener cancelListener, boolean cancelable) {
	    try{
			TipsDialog okCancelDialog = new TipsDialog(context);
			okCancelDialog.setMessage(message);
			okCancelDialog.setCancelListener(cancelListener);
			okCancelDialog.setOkListener(okListener);
            // A dialog that can't be cancelled ignores both the back key and outside touches;
            // otherwise the default dismissal applies.
            if (!cancelable) {
                okCancelDialog.setCancelable(false);
                okCancelDialog.setCanceledOnTouchOutside(false);
            }
            okCancelDialog.show();
        }catch(Exception e ){
            e.printStackTrace();
        }
    }
}
