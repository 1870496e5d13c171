/*
 * Shows a full-width bar with select-all and delete buttons that stays open while the user works
 * with the screen behind it: it neither takes focus nor closes on outside touch. Both button taps
 * go to the caller's handler, which tells them apart by id. The caller keeps the labels in step
 * with the selection through setSelectedCount or updateButtons.
 */
package com.nornenix.ebook.app.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;

public class SelectDeletePopup extends PopupWindow implements View.OnClickListener{
    private SafeClickListener clickHandler;
    private Button selectAllButton;
    private Button deleteButton;

    public SelectDeletePopup(Activity viewContext,SafeClickListener handler) {
        this(viewContext,handler,null);
    }

    /**
     * When titles is given, entry 0 labels select-all and entry 1 labels delete. With a one-entry
     * array only select-all is relabelled, because the index error on entry 1 is caught and
     * printed; an empty array changes neither label.
     */
    public SelectDeletePopup(Activity viewContext, SafeClickListener handler, String[] titles) {
        super();

        clickHandler = handler;
        View popView = View.inflate(viewContext, R.layout.view_select_and_remove_popview, null);
        //设置View
        setContentView(popView);
        //设置宽度
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        //设置高度
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置弹出窗体不可获取焦点，外部点击不消失
        setFocusable(false);
        setOutsideTouchable(false);
        //设置透明背景
        ColorDrawable dw = new ColorDrawable(0x00000000);
        setBackgroundDrawable(dw);
        //全选与删除按钮
        selectAllButton = (Button) popView.findViewById(R.id.edit_select_all_bt);
        selectAllButton.setOnClickListener(this);
        deleteButton = (Button) popView.findViewById(R.id.edit_delete_bt);
        deleteButton.setOnClickListener(this);

        if(titles != null) {
            try {
                selectAllButton.setText(titles[0]);
                deleteButton.setText(titles[1]);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes -1 as the total, so here select-all always returns to its plain label.
     */
    public void setSelectedCount(int selectedCount){
        updateButtons(selectedCount,-1);
    }

    /**
     * Example: updateButtons(3, -1) shows the batch delete label with "3" and plain select-all.
     * updateButtons(0, 10) shows plain delete and switches select-all to cancel-select-all,
     * because a positive allCount overrides the select-all text set above it. The delete label
     * depends only on selectedCount.
     */
    public void updateButtons(int selectedCount, int allCount){
        if(selectedCount > 0) {
            deleteButton.setText(ResourceUtils.getString(null,R.string.main_delete_batch,String.valueOf(selectedCount)));
            selectAllButton.setText(ResourceUtils.getString((Context) null,R.string.main_select_all));
        }else{
            deleteButton.setText(ResourceUtils.getString((Context) null,R.string.main_delete));
            selectAllButton.setText(ResourceUtils.getString((Context) null,R.string.main_select_all));
        }
        if(allCount > 0) {
            selectAllButton.setText(ResourceUtils.getString((Context) null,R.string.main_cancel_select_all));
        }
    }

    @Override
    public void onClick(View v) {
        // Both cases forward in the same way. The switch only limits forwarding to the two wired
        // buttons and leaves dismissal to the caller.
        switch (v.getId()) {
            case R.id.edit_select_all_bt:
                clickHandler.onClick(v);
                break;
            case R.id.edit_delete_bt:
                //删除
                clickHandler.onClick(v);
                break;
            default:
                break;
        }
    }

}
