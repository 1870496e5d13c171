/*
 * Presents a bottom-sheet list of shelf display modes with the current mode highlighted. The
 * selected index is held in selectedMode and read by the adapter at bind time, so showWithMode
 * updates it and refreshes the list before showing. Tapping a row forwards its position to the
 * caller's listener and hides the sheet; the cancel view or a drag to hidden also close it. The
 * same instance can be shown repeatedly through showWithMode.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.recycler.CommonViewHolder;
import com.nornenix.ebook.app.adapter.recycler.LoadMoreAdapter;
import com.nornenix.ebook.app.utils.SafeClickListener;

import java.util.List;

public class ShelfModeDialog {
    private BottomSheetDialog dialog;
    private Context context;
    private RecyclerView recyclerView;
    /**
     * Index into titles of the highlighted row; a value that matches no position, such as -1,
     * highlights nothing.
     */
    private int selectedMode;
    private LoadMoreAdapter.ItemClickListener itemClickListener;
    /**
     * Only the cancel view is wired to this listener. It closes through hide, so a sheet that is
     * already closed is left alone.
     */
    private SafeClickListener cancelClickListener = new SafeClickListener() {
        @Override
        protected void onSafeClick(View v) {
            switch (v.getId()){
                case R.id.dialog_cancel:
                    hide();
                    break;
                default:
                    break;
            }
        }
    };

    public ShelfModeDialog(Context context, List<String> titles, int selected, LoadMoreAdapter.ItemClickListener itemClickListener) {
        this.context = context;
        dialog = new BottomSheetDialog(context,R.style.bottom_dialog_style);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        selectedMode = selected;
        this.itemClickListener = itemClickListener;
        View view = View.inflate(context, R.layout.dialog_select_shelf_mode, null);
        // Must run before setupAdapter, which sets the adapter on the RecyclerView that initViews
        // looks up.
        initViews(view);
        setupAdapter(titles);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Runs after setContentView, which places the inflated view inside the design_bottom_sheet
        // container that setupBottomSheet looks up.
        setupBottomSheet(dialog);
    }

    private void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.dialog_select_shelf_list_mode_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
        View cancelButton = view.findViewById(R.id.dialog_cancel);
        cancelButton.setOnClickListener(cancelClickListener);
    }

    private void setupAdapter(List<String> titles) {
        ShelfModeAdapter adapter = new ShelfModeAdapter(this.context);
        adapter.addAll(titles);
        recyclerView.setAdapter(adapter);
        // The caller's listener gets the raw position in titles and runs before the sheet hides.
        // selectedMode is not updated here, so the highlight changes only on the next
        // showWithMode.
        adapter.attachItemClick(new LoadMoreAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if(itemClickListener != null) {
                    itemClickListener.onItemClick(view,position);
                }
                hide();
            }
        });
    }

    public BottomSheetDialog getDialog(){
        return dialog;
    }

    public static void setupBottomSheet(@Nullable final BottomSheetDialog dialog) {
        // A drag to hidden dismisses the dialog, and the behavior is then put back to collapsed so
        // the next show does not open hidden.
        final BottomSheetBehavior behavior = BottomSheetBehavior.from(dialog.getDelegate().findViewById(R.id.design_bottom_sheet));
        // 被滑动隐藏时关闭对话框并恢复为折叠状态
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (BottomSheetBehavior.STATE_HIDDEN == newState) {
                    dialog.dismiss();
                    behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {}
        });
    }

    /**
     * Example: with three mode titles and selectedMode 0, showWithMode(2) rebinds every row so
     * that row 2 is selected and row 0 is not, then shows the dialog.
     */
    public void showWithMode(int selectedMode) {
        this.selectedMode = selectedMode;
        recyclerView.getAdapter().notifyDataSetChanged();
        getDialog().show();
    }

    public void hide() {
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    public class ShelfModeAdapter extends LoadMoreAdapter<String> {
        public ShelfModeAdapter(Context context) {
            super(context);
        }

        @Override
        public int getLayoutId(int viewType) {
            return R.layout.item_textview_layout;
        }

        @Override
        public void bindData(CommonViewHolder holder, int position, String item) {
            TextView textView = holder.getTextView(R.id.item_simple_txt);
            textView.setText(item);
            // The selected state is recomputed from the outer selectedMode on each bind; how a
            // selected row looks comes from the item layout.
            textView.setSelected(selectedMode == position);
        }

    }
}
