/*
 * Shows a bottom-anchored, screen-width dialog with two cache choices and a cancel entry. Either
 * choice hands the tapped view to the caller's listener, which must tell the two apart by view id.
 * Every tap, cancel included, then dismisses the dialog.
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

public class CacheSelectDialog extends AppCompatDialog implements View.OnClickListener {

    private SafeClickListener clickListener;

    public CacheSelectDialog(Context context, SafeClickListener clickListener) {
        super(context, R.style.signin_dialog_style);
        this.clickListener = clickListener;
        View popView = View.inflate(context, R.layout.view_select_book_cache_layout, null);
        //设置View
        setContentView(popView);
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Width is set to the display's pixel width after setContentView, so the window spans the
        // screen instead of using the style's default width.
        lp.width = context.getResources().getDisplayMetrics().widthPixels;
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM); // 此处可以设置dialog显示的位置
        window.setWindowAnimations(R.style.anim_popup_dir_icon);
        //缓存选项
        popView.findViewById(R.id.pop_book_cache_all_txt).setOnClickListener(this);
        popView.findViewById(R.id.pop_book_cache_at_txt).setOnClickListener(this);
        //取消
        popView.findViewById(R.id.pop_cancel_txt).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.pop_cancel_txt) {
        }else if(v.getId() == R.id.pop_book_cache_all_txt){
            //缓存全部
            clickListener.onClick(v);
        }else if(v.getId() == R.id.pop_book_cache_at_txt){
            //选择缓存
            clickListener.onClick(v);
        }
        // All three registered views reach this line, so the dialog closes only after any listener
        // call has returned; cancel just closes it.
        dismiss();
    }
}
