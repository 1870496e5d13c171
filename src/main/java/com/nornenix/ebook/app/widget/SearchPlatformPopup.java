/*
 * Shows a wrap-sized, focusable popup that lists search platforms by name in a vertical list with
 * dividers. The list is filled once at construction. Item taps go straight to the caller's
 * listener through the base adapter. The popup does not dismiss itself, so the listener decides
 * whether to close it.
 */
package com.nornenix.ebook.app.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.adapter.holder.BaseViewHolder;
import com.nornenix.ebook.app.bean.SearchPlatform;
import com.nornenix.ebook.app.widget.decoration.DividerItemDecoration;

import java.util.List;

public class SearchPlatformPopup extends PopupWindow {
    private SearchPlatformAdapter platformAdapter;

    public SearchPlatformPopup(final Activity viewContext, List<SearchPlatform> list, BaseListAdapter.OnItemClickListener itemClickListener) {
        super();

        View popView = View.inflate(viewContext, R.layout.view_search_platform, null);
        //设置View
        setContentView(popView);
        //设置宽度
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置高度
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置弹出窗体可点击
        setFocusable(true);
        // Outside touches can close the popup because it is focusable, outside-touchable and has a
        // background drawable set.
        setOutsideTouchable(true);
        //设置背景
        ColorDrawable dw = new ColorDrawable(50000000);
        setBackgroundDrawable(dw);

        RecyclerView recyclerView = (RecyclerView) popView.findViewById(R.id.search_platform_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(viewContext));
        recyclerView.addItemDecoration(new DividerItemDecoration(viewContext, 1));
        //设置固定大小
        recyclerView.setHasFixedSize(true);

        platformAdapter = new SearchPlatformAdapter(viewContext);
        // The adapter is filled once here and is not exposed, so showing a different list means
        // building a new popup.
        platformAdapter.addAll(list);
        recyclerView.setAdapter(platformAdapter);
        platformAdapter.setOnItemClickListener(itemClickListener);
    }

    private class SearchPlatformAdapter extends BaseListAdapter<SearchPlatform> {

        public SearchPlatformAdapter(Context context) {
            super(context);
        }

        @Override
        public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row reuses the simple text cell and sets its text to the platform's sename
            // after the base bind has run.
            return new BaseViewHolder<SearchPlatform>(parent,R.layout.item_search_textview_view){
                @Override
                public void bind(SearchPlatform data) {
                    super.bind(data);
                    self.setText2(R.id.item_simple_txt, data.getSename());
                }
            };
        }

        @Override
        protected int itemViewType(int position) {
            // There is a single view type, so OnCreateViewHolder builds every row with the same
            // layout.
            return 0;
        }

    }
}
