/*
 * Lists alternative chapter sources as rows, each showing a number followed by the source's web
 * name.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.adapter.holder.BaseViewHolder;
import com.nornenix.ebook.app.bean.ChapterSource;
import com.nornenix.ebook.app.utils.ResourceUtils;

public class ChangeSourceAdapter extends BaseListAdapter<ChapterSource> {

    public ChangeSourceAdapter(Context context) {
        super(context);
    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder<ChapterSource> holder;
        holder = new BaseViewHolder<ChapterSource>(parent, R.layout.item_change_source_layout) {
            @Override
            public void bind(ChapterSource item) {
                super.bind(item);
                // The number shown is the list position plus one.
                String sourceText = ResourceUtils.formatString(context, R.string.book_change_source_title_txt, String.valueOf(self.getAdapterPosition() + 1) + ".", item.getWebName());
                // For the third row, the number text is 3 followed by a dot, and it goes with the
                // web name into the title format string.
                self.setText2(R.id.item_source_title_txt, sourceText);
            }
        };
        return holder;
    }

    /**
     * Every row uses the same layout, so all items share view type 0.
     */
    @Override
    protected int itemViewType(int position) {
        return 0;
    }
}
