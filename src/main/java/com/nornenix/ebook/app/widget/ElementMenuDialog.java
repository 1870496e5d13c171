/*
 * Presents a bottom-anchored, full-width menu with create and my entries plus cancel. Create and
 * my pass the tapped view to the caller's listener, which distinguishes them by id. Each tap then
 * closes the dialog.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.utils.SafeClickListener;

public class ElementMenuDialog extends AppCompatDialog implements View.OnClickListener {

    private SafeClickListener clickListener;

    public ElementMenuDialog(Context context, SafeClickListener listener) {
        super(context, R.style.signin_dialog_style);
        clickListener = listener;
        View popView = View.inflate(context, R.layout.view_element_menu_layout, null);
        //设置View
        setContentView(popView);
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Uses the screen width in pixels, so the bottom dialog fills the width whatever the
        // dialog style sets.
        lp.width = context.getResources().getDisplayMetrics().widthPixels;
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM); // 此处可以设置dialog显示的位置
        window.setWindowAnimations(R.style.anim_popup_dir_icon);

        //创建
        popView.findViewById(R.id.dialog_element_create_bt).setOnClickListener(this);
        //我的
        popView.findViewById(R.id.dialog_element_my_bt).setOnClickListener(this);
        //取消
        popView.findViewById(R.id.pop_cancel_txt).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.pop_cancel_txt) {
        }else if(v.getId() == R.id.dialog_element_create_bt){
            //创建
            clickListener.onClick(v);
        }else if(v.getId() == R.id.dialog_element_my_bt){
            //我的
            clickListener.onClick(v);
        }
        // Every registered view ends here: cancel only closes the dialog, while the other two
        // notify the listener first.
        dismiss();
    }

}
