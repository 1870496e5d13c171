/*
 * Renders the user's message list with a single view type. Each row shows a title, an unread
 * marker, a formatted publish time and a description.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.adapter.holder.BaseViewHolder;
import com.nornenix.ebook.app.bean.News;
import com.nornenix.ebook.app.utils.date.DateUtils;

//我的消息适配
public class NewsAdapter extends BaseListAdapter<News> {

    public NewsAdapter(Context context) {
        super(context);
    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new BaseViewHolder<News>(parent, R.layout.item_my_news_layout) {
            @Override
            public void bind(News data) {
                super.bind(data);
                TextView titleTxt = (TextView) self.getView(R.id.item_my_news_title_txt);
                titleTxt.setText(data.getTitle());
                ImageView newNewFlagImg = (ImageView) self.getView(R.id.item_my_news_new_tag_image);
                // Both branches set the visibility, so the marker always matches this message's
                // read flag, whatever the row showed before.
                if (data.isRead()) {
                    newNewFlagImg.setVisibility(View.GONE);
                } else {
                    newNewFlagImg.setVisibility(View.VISIBLE);
                }
                // The publish time goes through DateUtils.formatTime with the TIME_FORMAT pattern
                // rather than being shown raw.
                self.setText2(R.id.item_my_news_time_txt, DateUtils.formatTime(data.getPubtime(), DateUtils.TIME_FORMAT));
                self.setText2(R.id.item_my_news_describe_txt, data.getDescription());
            }
        };
    }

    @Override
    protected int itemViewType(int position) {
        // Every row uses one layout, so the type is always 0.
        return 0;
    }

}
