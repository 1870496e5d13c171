/*
 * Builds a centred, full-width confirmation dialog with a title, a message, and ok and cancel
 * buttons. The constructors chain to the three-argument one, which inflates the layout, applies
 * the texts and shows the ok button. Callers attach ok and cancel actions through the setters. A
 * button press runs the matching action, if one is set, and then dismisses the dialog.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.utils.SafeClickListener;

public class TipsDialog extends AppCompatDialog {
    private TextView titleView;
    private TextView messageView;
    private Button okButton;
    private Button cancelButton;
    private Context context;

    private OkListener okListener;
    private CancelListener cancelListener;
    /**
     * Both branches call the listener before dismiss. A null listener still dismisses, so either
     * button always closes the dialog.
     */
    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {
            switch (v.getId()){
                case R.id.dialog_cancel:
                    if(cancelListener != null) {
                        cancelListener.onCancel();
                    }
                    dismiss();
                    break;
                case R.id.dialog_ok:
                    if(okListener != null) {
                        okListener.onOk();
                    }
                    dismiss();
                    break;
            }
        }
    };

    public TipsDialog(Context context) {
        // Passes an empty title and message: the title keeps the layout's text, while the message
        // view is set to the empty string.
        this(context,"");
    }

    public TipsDialog(Context context, String message) {
        this(context,"",message);
    }

    public TipsDialog(Context context, String title, String message) {
        super(context, R.style.signin_dialog_style);
        this.context = context;
        initViews();
        setTitleText(title);
        setMessage(message);
        // Only ok is made visible here. The cancel button keeps the visibility the layout gives it
        // until setCancelButton or setCancelListener is called.
        okButton.setVisibility(View.VISIBLE);
    }

    private void initViews() {
        setContentView(R.layout.dialog_tips);
        Window window = getWindow();
        window.getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
        window.getAttributes().height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.getAttributes().gravity = Gravity.CENTER;
        titleView = (TextView) findViewById(R.id.dialog_title);
        messageView = (TextView) findViewById(R.id.dialog_message);
        okButton = (Button) findViewById(R.id.dialog_ok);
        cancelButton = (Button) findViewById(R.id.dialog_cancel);
        okButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
    }

    public void setTitleText(String titleText) {
        // An empty or null title leaves the current title text unchanged rather than clearing it.
        if(!TextUtils.isEmpty(titleText)) {
            titleView.setText(titleText);
        }
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setOkListener(OkListener okListener) {
        // An empty label keeps the button's existing text, so this only installs the listener.
        // Passing null clears an earlier listener but leaves the button visible.
        setOkButton("",okListener);
    }

    public void setOkButton(String text, OkListener okListener) {
        if(!TextUtils.isEmpty(text)) {
            okButton.setText(text);
        }
        okButton.setVisibility(View.VISIBLE);
        this.okListener = okListener;
    }

    public void setCancelListener(CancelListener cancelListener) {
        setCancelButton("",cancelListener);
    }

    /**
     * Makes the cancel button visible even when text is empty, so calling setCancelListener alone
     * is enough to reveal it.
     */
    public void setCancelButton(String text, CancelListener cancelListener) {
        if(!TextUtils.isEmpty(text)) {
            cancelButton.setText(text);
        }
        cancelButton.setVisibility(View.VISIBLE);
        this.cancelListener = cancelListener;
    }

    public interface OkListener{
        void onOk();
    }

    public interface CancelListener{
        void onCancel();
    }
}
