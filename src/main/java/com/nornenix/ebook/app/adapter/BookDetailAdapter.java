/*
 * Shows a book detail list. Ordinary books render as a cover, name, category and author,
 * description and an optional score. An item whose id equals the header native ad key renders as
 * an ad view built from the detail JSON passed to the constructor. itemViewType returns 2 for that
 * key and 1 otherwise, including when reading the item fails. Only one ad view reference is held,
 * so resumeAd, pauseAd and destroyAd act on at most that view and do nothing until an ad row has
 * been created.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdNativeItemView;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.adapter.holder.BaseViewHolder;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.utils.AppKeys;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.BookImageView;

import org.json.JSONObject;

public class BookDetailAdapter extends BaseListAdapter<Book> {

    private AdNativeItemView adView;
    private String scoreSuffix;
    private JSONObject detailJson;


    public BookDetailAdapter(Context context, JSONObject detailJson) {
        super(context);
        this.detailJson = detailJson;
        // The score suffix is read once here and appended to every nonzero score in bind.
        scoreSuffix = ResourceUtils.getString(context, R.string.book_detail_score_txt);
    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder baseViewHolder;
        if (2 == viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_simple_book_list_view, parent, false);
            // Each new ad holder overwrites adView, so the lifecycle methods below act on the most
            // recently created one.
            adView = new AdNativeItemView(getContext(), detailJson, view);
            baseViewHolder = new BaseViewHolder<Book>(adView) {
            };
        } else {
            baseViewHolder = new BaseViewHolder<Book>(parent, R.layout.item_simple_book_list_view) {
                @Override
                public void bind(Book data) {
                    super.bind(data);
                    // Cover loading and text setting sit in separate try blocks, so an exception
                    // while loading the image still lets the texts be set.
                    try {
                        BookImageLoader.displayCover(data.getImg(), (BookImageView) self.getView(R.id.item_simple_book_image));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        self.setText2(R.id.item_simple_book_name_txt, data.getName());
                        // For example, category "X" and author "Y" show as "X  |  Y", with two
                        // spaces on each side of the bar.
                        self.setText2(R.id.item_simple_book_type_txt, data.getCName() + "  |  " + data.getAuthor());
                        self.setText2(R.id.item_simple_book_simple_info_txt, data.getDesc());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    TextView scoreTxt = (TextView) self.getView(R.id.item_simple_book_score_txt);
                    // A score of 0 is treated as no score and hides the view. Any other score is
                    // shown as its String.valueOf text followed by scoreSuffix.
                    if (data.getScore() != 0) {
                        scoreTxt.setText(String.valueOf(data.getScore())+scoreSuffix);
                        scoreTxt.setVisibility(View.VISIBLE);
                    } else {
                        scoreTxt.setVisibility(View.GONE);
                    }
                }
            };
        }
        return baseViewHolder;
    }

    @Override
    protected int itemViewType(int position) {
        try {
            if (AppKeys.headerListNativeKey.equals(getItem(position).getId())) {
                return 2;
            } else {
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    public void resumeAd() {
        if (adView != null) {
            adView.resumeRotation();
        }
    }

    public void pauseAd() {
        if (adView != null) {
            adView.pauseRotation();
        }
    }

    public void destroyAd() {
        if (adView != null) {
            adView.destroyAds();
        }
    }

}
