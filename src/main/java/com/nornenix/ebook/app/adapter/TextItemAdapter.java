/*
 * Shows a list of plain strings with a single view type, one text row per item.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.adapter.holder.BaseViewHolder;

public class TextItemAdapter extends BaseListAdapter<String> {

    public TextItemAdapter(Context context) {
        super(context);
    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new BaseViewHolder<String>(parent, R.layout.item_simple_textview_layout) {
            @Override
            public void bind(String data) {
                super.bind(data);
                self.setText2(R.id.item_simple_txt, data);
            }
        };
    }

    @Override
    protected int itemViewType(int position) {
        // Every row uses the same layout, so the type is always 0.
        return 0;
    }

}
