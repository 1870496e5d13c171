/*
 * Offers a bottom-anchored grid of rating platforms, each shown with the icon of its market
 * package and its market name. Tapping a cell looks up that platform by position and asks the app
 * helper to open the market with its package and default value. The dialog then closes. All setup
 * runs from the constructor through setupPlatforms.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.recycler.CommonViewHolder;
import com.nornenix.ebook.app.adapter.recycler.LoadMoreAdapter;
import com.nornenix.ebook.app.bean.AppraisePlatform;
import com.nornenix.ebook.app.cache.AppHelper2;
import com.nornenix.ebook.app.utils.AppUtils;

import java.util.List;

public class PlatformDialog extends AppCompatDialog {
    private RecyclerView recyclerView;

    public PlatformDialog(Context context, List<AppraisePlatform> list) {
        super(context, R.style.signin_dialog_style);
        setupPlatforms(list);
    }

    private void setupPlatforms(List<AppraisePlatform> list) {
        setContentView(R.layout.dialog_evaluate_layout);
        Window window = getWindow();
        window.getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setGravity(Gravity.BOTTOM);
        recyclerView = (RecyclerView) findViewById(R.id.dialog_evaluate_recyclerview);
        // At most three columns; an empty list still gets one column, as GridLayoutManager
        // rejects a span count of 0.
        int count = Math.max(1, list.size());
        // Examples: one platform gives one column, two give two, and five are capped at three
        // columns and wrap onto a second row.
        if(count > 3)
            count = 3;
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), count));
        recyclerView.setHasFixedSize(true);
        final PlatformAdapter adapter = new PlatformAdapter(getContext());
        adapter.addAll(list);
        recyclerView.setAdapter(adapter);
        adapter.attachItemClick(new LoadMoreAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Position indexes the adapter's items, which were added from the list in its
                // original order.
                AppraisePlatform item = (AppraisePlatform) adapter.getItem(position);
                // The market is opened before dismiss, while the dialog's context is still
                // attached.
                AppHelper2.getInstance().openMarket(getContext(),item.getMktpgk(),item.getDefaultX());
                dismiss();
            }
        });
    }

    private class PlatformAdapter extends LoadMoreAdapter<AppraisePlatform> {
        public PlatformAdapter(Context context) {
            super(context);
        }

        @Override
        public int getLayoutId(int viewType) {
            return R.layout.item_evaluate_app_layout;
        }

        @Override
        public void bindData(CommonViewHolder holder, int position, AppraisePlatform item) {
            // The icon is resolved from the market package name, so the image shown is that
            // package's app icon as AppUtils returns it.
            holder.getImageView(R.id.item_app_image).setImageDrawable(AppUtils.getAppIcon(item.getMktpgk()));
            holder.setText(R.id.item_app_name, item.getMktname());
        }
    }
}
