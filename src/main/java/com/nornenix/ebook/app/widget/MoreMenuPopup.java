/*
 * Wraps the main screen's overflow menu in a focusable popup that closes on outside touch and dims
 * the host activity while it is open. The seven menu views share one click listener. That listener
 * forwards the view to the caller's listener and then dismisses the popup, so the caller
 * identifies the entry by view id. The dismiss listener restores full window opacity.
 */
package com.nornenix.ebook.app.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.utils.SafeClickListener;

public class MoreMenuPopup extends PopupWindow {
    private SafeClickListener menuListener;

    /**
     * Forwarding before dismiss lets the caller act while the popup is still attached. The dismiss
     * then triggers the opacity restore set up in the constructor.
     */
    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {
            menuListener.onClick(v);
            dismiss();
        }
    };

    public MoreMenuPopup(final Activity viewContext, SafeClickListener listener) {
        super();
        menuListener = listener;

        View popView = View.inflate(viewContext, R.layout.view_main_more_menu_popview, null);
        //设置View
        setContentView(popView);
        //设置宽度
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        //设置高度
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        //设置弹出窗体可点击
        setFocusable(true);
        setOutsideTouchable(true);
        ColorDrawable dw = new ColorDrawable(50000000);
        setBackgroundDrawable(dw);
        popView.findViewById(R.id.main_more_menu_edit).setOnClickListener(clickListener);
        TextView changeModeView = (TextView) popView.findViewById(R.id.main_more_menu_mode);
        changeModeView.setOnClickListener(clickListener);
        popView.findViewById(R.id.main_more_upload_progress).setOnClickListener(clickListener);
        popView.findViewById(R.id.main_more_download_progress).setOnClickListener(clickListener);
        popView.findViewById(R.id.main_more_wifi_import_book).setOnClickListener(clickListener);
        popView.findViewById(R.id.main_more_local_book).setOnClickListener(clickListener);
        popView.findViewById(R.id.main_more_downliad_txt_book).setOnClickListener(clickListener);
        // The activity is dimmed to 0.7 alpha as soon as the popup is built, before any show call;
        // only the dismiss listener below sets it back to 1.
        final WindowManager.LayoutParams attributes = viewContext.getWindow().getAttributes();
        attributes.alpha = 0.7f;
        viewContext.getWindow().setAttributes(attributes);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // Reads the current window attributes again at dismiss time and changes only
                // alpha, so other attribute changes made in the meantime are kept.
                WindowManager.LayoutParams dismissAttributes = viewContext.getWindow().getAttributes();
                dismissAttributes.alpha = 1f;
                viewContext.getWindow().setAttributes(dismissAttributes);
            }
        });
    }
}
