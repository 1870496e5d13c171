/*
 * An AppCompatEditText that reports the back key to a registered BackListener before the input
 * method handles it. The listener is set through setBackListener, and onKeyPreIme calls it with
 * this view.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TextView;

public class BackEditText extends AppCompatEditText {
    private BackListener backListener;

    public BackEditText(Context context) {
        super(context);
    }

    public BackEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBackListener(BackListener listener) {
        this.backListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // 判断是否为返回键
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (backListener != null) {
                backListener.onBack(this);
                // Returning false leaves the event unconsumed, so normal back handling still runs.
                // There is no action check, so the listener fires for both the press and the
                // release event.
                return false;
            }
        }
        return false;
    }

    public interface BackListener {
        void onBack(TextView tv);
    }
}
