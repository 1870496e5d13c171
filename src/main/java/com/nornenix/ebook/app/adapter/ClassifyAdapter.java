/*
 * Lists book categories, with each row showing an icon loaded from a URL built from the category
 * id, the name and an optional count. itemViewType returns 0 for every position, so all rows share
 * one holder built by OnCreateViewHolder. The whole bind sits in one try, so a failure part way
 * leaves the later fields unset.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.adapter.holder.BaseViewHolder;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.Classify;

public class ClassifyAdapter extends BaseListAdapter<Classify> {

    public ClassifyAdapter(Context context) {
        super(context);
    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new BaseViewHolder<Classify>(parent, R.layout.item_book_classify) {
            @Override
            public void bind(Classify classify) {
                super.bind(classify);
                try {
                    ImageView bookImageView = (ImageView) self.getView(R.id.item_book_classify_icon_image);
                    // The icon URL comes from ServerUrls using only the category id, not any image
                    // field of the Classify.
                    BookImageLoader.displayCover(ServerUrls.getCategoryImageUrl(classify.getId()), bookImageView);
                    self.setText(R.id.item_book_classify_name_txt, classify.getName());

                    // A count of -1 leaves the string empty, so the count view is cleared. A count
                    // of 42 becomes "42" wrapped in a font colour tag, which Html.fromHtml renders
                    // as coloured text.
                    String countTxt = "";
                    if (classify.getCount() != -1) {
                        countTxt = "<font color='#F89200'>" + classify.getCount() + "</font>";
                    }
                    TextView countTxtView = (TextView) self.getView(R.id.item_book_classify_count_txt);
                    countTxtView.setText(Html.fromHtml(countTxt));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    protected int itemViewType(int position) {
        return 0;
    }
}
