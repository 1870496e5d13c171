/*
 * A modal loading dialog with an optional message line. create builds a themed instance from the
 * progress layout, stores it in the static instance field, blocks outside-touch cancel and centers
 * the window; setMessage then fills the text view. Back handling follows the cancelable flag, and
 * the volume keys are swallowed.
 */
package com.nornenix.ebook.app.net.utils;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.nornenix.ebook.app.R;

/**
 * Only the latest dialog is tracked. cancelable is held per dialog and set by its create call.
 */
public class LoadingDialog extends AppCompatDialog {
    private static LoadingDialog instance = null;
    //设置back键是否可取消
    private boolean cancelable=false;
    private TextView messageView;

    @Override
    public void onBackPressed() {
        // With cancelable false the back press is dropped, so the dialog stays open.
        if (cancelable) {
            super.onBackPressed();
        }
    }

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    public static LoadingDialog create(Context context, boolean cancelable){
        instance = new LoadingDialog(context, R.style.popProgressDialog);
        instance.setContentView(R.layout.view_dlg_progress);
        instance.setCanceledOnTouchOutside(false);
        instance.cancelable =cancelable;
        WindowManager.LayoutParams lp = instance.getWindow().getAttributes();
        lp.gravity =Gravity.CENTER;
        return instance;
    }

    /**
     * Must be called after create has set the content view, since the text view is found in that
     * layout; the lookup is cached in messageView.
     */
    public LoadingDialog setMessage(String message){
        if (messageView == null) {
            // Looks the view up in this dialog.
            messageView = (TextView) findViewById(R.id.id_tv_loadingmsg);
        }
        messageView.setText(message);
        return this;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        // Other keys return false without calling super, so this override does not handle them.
        return  false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        // Back on key up dismisses only when cancelable, and false is still returned.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if (cancelable){
                dismiss();
            }
        }
        return false;
    }
}
