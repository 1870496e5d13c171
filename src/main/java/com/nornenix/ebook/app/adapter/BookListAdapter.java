/*
 * Feeds a list of books in which one sentinel entry, whose id equals AppKeys.headerListNativeKey,
 * is drawn as a native ad row and every other entry as a book row. itemViewType picks type 2 or 1
 * from the id, OnCreateViewHolder builds the matching holder, and destroyAd releases the ad view
 * kept from holder creation.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfigManager;
import com.nornenix.ebook.app.ad.AdNativeItemView;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.adapter.holder.BaseViewHolder;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.utils.AppKeys;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.BookImageView;

public class BookListAdapter extends BaseListAdapter<Book> {

    /**
     * Set each time a type-2 holder is created, so it refers to the most recently created ad row;
     * destroyAd acts on this one.
     */
    private AdNativeItemView adView;
    private String scoreLabel;

    public BookListAdapter(Context context) {
        super(context);
        scoreLabel=ResourceUtils.getString(context, R.string.book_detail_score_txt);
    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, final int viewType) {
        if (2 == viewType) {
            View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple_book_list_view, parent, false);
            // The inflated book layout is handed to the ad view with the category-list ad config,
            // and the holder wraps the ad view without adding bind logic of its own.
            adView = new AdNativeItemView(getContext(), AdConfigManager.getInstance().getCategoryListConfig(), mView);
            return new BaseViewHolder<Book>(adView) {
            };
        } else {
            return new BaseViewHolder<Book>(parent, R.layout.item_simple_book_list_view) {
                @Override
                public void bind(final Book t) {
                    super.bind(t);
                    // Cover loading sits in its own try block so a failure there still lets the
                    // text fields below be filled.
                    try {
                        BookImageLoader.displayCover(t.getImg(), (BookImageView)self.getView(R.id.item_simple_book_image));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        self.setText2(R.id.item_simple_book_name_txt, t.getName())
                                .setText2(R.id.item_simple_book_type_txt, t.getCName()+"  |  "+ t.getAuthor())
                                .setText2(R.id.item_simple_book_simple_info_txt, t.getDesc());
                        TextView mScore=(TextView)self.getView(R.id.item_simple_book_score_txt);
                        // A zero score hides the score view entirely; any other value is shown as
                        // the number followed by scoreLabel.
                        if (t.getScore()!=0){
                            mScore.setText(String.valueOf(t.getScore())+scoreLabel);
                            mScore.setVisibility(View.VISIBLE);
                        }else{
                            mScore.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };
        }
    }

    @Override
    protected int itemViewType(int position) {
        // Any failure reading the item, such as a null book, is logged and the row falls back to
        // the plain book type 1.
        try {
            Book mBook = getItem(position);
            if (AppKeys.headerListNativeKey.equals(mBook.getId())) {
                return 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    public void destroyAd() {
        if (adView != null) {
            adView.destroyAds();
        }
    }

}
