/*
 * Lists purchasable items, each row showing its words and a price, and highlights one selected
 * row. setSelectedPosition stores the position and redraws the whole list. bindData then sets each
 * row's selected state by comparing its position with the stored one.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.recycler.CommonViewHolder;
import com.nornenix.ebook.app.adapter.recycler.LoadMoreAdapter;
import com.nornenix.ebook.app.bean.PayCommodity;

public class PayCommodityAdapter extends LoadMoreAdapter<PayCommodity> {

    /**
     * -1 means nothing selected; bindData selects a row only for a non-negative matching position.
     */
    private int selectedPosition = -1;

    public PayCommodityAdapter(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_reward_commodity_layout;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        this.notifyDataSetChanged();
    }

    @Override
    public void bindData(CommonViewHolder holder, int position, PayCommodity data) {
        holder.setText(R.id.item_pay_commodity_title_txt, data.getWords());
        // A non-empty price is shown as it is. Otherwise the display price and the money are
        // joined by one space, so "A" and "B" give "A B".
        holder.setText(R.id.item_pay_commodity_price_txt,
                (!TextUtils.isEmpty(data.getPrice())) ? data.getPrice() : data.getPriceshow() + " " + data.getMoney());
        // 设置选中效果
        if (selectedPosition >= 0 && position == selectedPosition) {
            // Every row sets its state explicitly, so only the row at selectedPosition is
            // highlighted.
            holder.itemView.setSelected(true);
        } else {
            holder.itemView.setSelected(false);
        }
    }

}
