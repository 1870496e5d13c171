/*
 * Lists rank entries as single text rows, each showing the rank's name.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.recycler.CommonViewHolder;
import com.nornenix.ebook.app.adapter.recycler.LoadMoreAdapter;
import com.nornenix.ebook.app.bean.Rank;

/**
 * 排行榜适配器
 */
public class RankAdapter extends LoadMoreAdapter<Rank> {

    public RankAdapter(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId(int viewType) {
        // All rows share this one text layout, whatever the view type.
        return R.layout.item_textview_layout;
    }

    @Override
    public void bindData(CommonViewHolder holder,int position, Rank data) {
        holder.setText(R.id.item_simple_txt,data.getName());
    }

}
