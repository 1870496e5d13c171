/*
 * Builds list rows for book items whose ids match one of three native ad keys, and turns each such
 * row into an ad view configured from AdConfigManager. itemViewType maps an item's id to type 1, 2
 * or 3. Any other id, or any failure reading the item, falls back to type 1. OnCreateViewHolder
 * then picks the ad configuration that matches the type. Every created ad view is kept in adViews
 * so that resumeAd, pauseAd and destroyAd can drive all of them, and destroyAd also empties the
 * list.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfigManager;
import com.nornenix.ebook.app.ad.AdNativeItemView;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.adapter.holder.BaseViewHolder;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.utils.AppKeys;

import java.util.ArrayList;
import java.util.List;

public class BookAdAdapter extends BaseListAdapter<Book> {

    /**
     * Reassigned on every holder creation; lifecycle calls go to every ad view kept in adViews.
     */
    private AdNativeItemView adView;

    private final List<AdNativeItemView> adViews = new ArrayList<>();

    public BookAdAdapter(Context context) {
        super(context);
    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder baseViewHolder;
        // Type 1 uses the first config and type 2 the second. Any other value, which from
        // itemViewType can only be 3, uses the third.
        if (1 == viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_simple_book_list_view, parent, false);
            // Each branch inflates the same item layout and wraps it in an ad view, and only the
            // config passed in differs. Playback is switched off right after construction.
            adView = new AdNativeItemView(getContext(), AdConfigManager.getInstance().getBinfoLast1Config(), view);
            adView.setPlay(false);
            adViews.add(adView);
            // The holder is built on the ad view itself and declares no bind override of its own.
            baseViewHolder = new BaseViewHolder<Book>(adView) {
            };
        } else if(2 == viewType){
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_simple_book_list_view, parent, false);
            adView = new AdNativeItemView(getContext(), AdConfigManager.getInstance().getBinfoLast2Config(), view);
            adView.setPlay(false);
            adViews.add(adView);
            baseViewHolder = new BaseViewHolder<Book>(adView) {
            };
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_simple_book_list_view, parent, false);
            adView = new AdNativeItemView(getContext(), AdConfigManager.getInstance().getBinfoLast3Config(), view);
            adView.setPlay(false);
            adViews.add(adView);
            baseViewHolder = new BaseViewHolder<Book>(adView) {
            };
        }
        return baseViewHolder;
    }

    @Override
    protected int itemViewType(int position) {
        // A null item, or an exception from getItem, is caught here and ends at the default type
        // 1. A null id also gives type 1, because equals is called on the key constants.
        try {
            Book book = getItem(position);
            if(AppKeys.bookDetailNativeAd1.equals(book.getId())){
                return 1;
            }else if(AppKeys.bookDetailNativeAd2.equals(book.getId())){
                return 2;
            }else  if(AppKeys.bookDetailNativeAd3.equals(book.getId())){
                return 3;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    public void resumeAd() {
        for (AdNativeItemView view : adViews) {
            view.resumeRotation();
        }
    }

    public void pauseAd() {
        for (AdNativeItemView view : adViews) {
            view.pauseRotation();
        }
    }

    public void destroyAd() {
        for (AdNativeItemView view : adViews) {
            view.destroyAds();
        }
        // Clearing after destroying means later resume or pause calls reach no destroyed views.
        // Views created after this are tracked afresh.
        adViews.clear();
    }

}
