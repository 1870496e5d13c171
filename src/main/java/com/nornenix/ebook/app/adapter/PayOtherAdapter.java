/*
 * Lists other payment channels. Each row shows the channel name and account joined by a full-width
 * colon, with the account part underlined and colored.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.recycler.CommonViewHolder;
import com.nornenix.ebook.app.adapter.recycler.LoadMoreAdapter;
import com.nornenix.ebook.app.bean.PayOther;

public class PayOtherAdapter extends LoadMoreAdapter<PayOther> {

    public PayOtherAdapter(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_reward_other_pay_layout;
    }

    @Override
    public void bindData(CommonViewHolder holder, int position, PayOther data) {
        String content = data.getPaycname() + "：" + data.getPaycaccount();
        // The spans start just after the first full-width colon. For example, name "AB" and
        // account "123" give "AB：123", where the colon is at 2, so index is 3 and "123" is styled.
        // If the name itself holds that colon, the spans start after that first occurrence
        // instead.
        int index = content.indexOf("：") + 1;
        SpannableString spannableString = new SpannableString(content);
        spannableString.setSpan(new UnderlineSpan(), index, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The color resource is resolved through ContextCompat from the adapter's context on every
        // bind.
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_3498DB)), index, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.getTextView(R.id.item_other_pay_txt).setText(spannableString);
    }

}
