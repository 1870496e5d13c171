/*
 * Shows comments as rows with user name, text, time, avatar and an optional like count, all in one
 * layout. The maxLines value given to the constructor caps the comment text in every row.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.adapter.holder.BaseViewHolder;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.bean.CommentItem;
import com.nornenix.ebook.app.widget.CircleImageView;

import java.util.HashMap;
import java.util.Map;

public class CommentAdapter extends BaseListAdapter<CommentItem> {

    private Map<String, String> cache = new HashMap<>();
    /**
     * A value of 0 means no cap: bind then leaves the text view's own line limit as it is.
     */
    private int maxLines;

    public CommentAdapter(Context context, int maxLines) {
        super(context);
        this.maxLines = maxLines;
    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder<CommentItem> holder;
        holder = new BaseViewHolder<CommentItem>(parent, R.layout.item_comment_layout) {
            @Override
            public void bind(CommentItem item) {
                super.bind(item);
                self.setText2(R.id.item_comment_username_txt, item.getName());
                TextView contentView = (TextView) self.getView(R.id.item_comment_content_txt);
                if (maxLines != 0) {
                    contentView.setMaxLines(maxLines);
                }
                contentView.setText(item.getContent());
                self.setText2(R.id.item_comment_time_txt, item.getTime());
                CircleImageView imageView = (CircleImageView) self.getView(R.id.item_comment_image);
                // A default head drawable is used as the fallback avatar.
                BookImageLoader.loadImage(item.getAvatar(), imageView, R.drawable.disqus_head_icon);
                // The praise layout shows only when the like count is non-empty, with null
                // counting as empty. Otherwise it is hidden, so a recycled row does not keep an
                // old count.
                if (!TextUtils.isEmpty(item.getLikeNum())) {
                    self.setText2(R.id.item_comment_praise_count_txt, item.getLikeNum());
                    self.getView(R.id.item_comment_praise_layout).setVisibility(View.VISIBLE);
                } else {
                    self.getView(R.id.item_comment_praise_layout).setVisibility(View.GONE);
                }
            }
        };
        return holder;
    }

    /**
     * All rows use the single view type 0.
     */
    @Override
    protected int itemViewType(int position) {
        return 0;
    }
}
