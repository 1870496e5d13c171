/*
 * Lists reading footprints as book rows showing the cover, name, category and author, and content.
 * Any footprint whose novel id equals the header native ad key is shown instead as an ad row built
 * from the footprint ad config. itemViewType returns 2 for that key and 1 otherwise, or when
 * reading the item fails. Created ad views accumulate in adViews so that resumeAd, pauseAd and
 * destroyAd drive all of them.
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
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.Footprint;
import com.nornenix.ebook.app.utils.AppKeys;
import com.nornenix.ebook.app.widget.BookImageView;

import java.util.ArrayList;
import java.util.List;

public class FootprintAdapter extends BaseListAdapter<Footprint> {

    /**
     * Holds only the most recently created ad view; resumeAd, pauseAd and destroyAd act on every
     * created ad view kept in adViews.
     */
    private AdNativeItemView adView;

    private final List<AdNativeItemView> adViews = new ArrayList<>();


    public FootprintAdapter(Context context) {
        super(context);
    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder baseViewHolder;
        if (2 == viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_simple_book_list_view, parent, false);
            adView = new AdNativeItemView(getContext(), AdConfigManager.getInstance().getFootprintConfig(), view);
            // Ad rows share the book layout but are set not to show a score.
            adView.setShowScore(false);
            adViews.add(adView);
            // The ad holder declares no bind override of its own.
            baseViewHolder = new BaseViewHolder<Book>(adView) {
            };
        } else {
            baseViewHolder = new BaseViewHolder<Footprint>(parent, R.layout.item_simple_book_list_view) {
                @Override
                public void bind(Footprint data) {
                    super.bind(data);
                    // No try block surrounds these calls, so any exception they throw leaves bind.
                    BookImageView imageView = (BookImageView) self.getView(R.id.item_simple_book_image);
                    BookImageLoader.displayCover(data.getIcon(), imageView);
                    self.setText2(R.id.item_simple_book_name_txt, data.getName());
                    // For example, category "X" and author "Y" show as "X  |  Y".
                    self.setText2(R.id.item_simple_book_type_txt, data.getCategory() + "  |  " + data.getAuthor());
                    self.setText2(R.id.item_simple_book_simple_info_txt, data.getContent());
                }
            };
        }
        return baseViewHolder;
    }

    @Override
    protected int itemViewType(int position) {
        try {
            if (AppKeys.headerListNativeKey.equals(getItem(position).getNovelId())) {
                return 2;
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
        // adViews is not cleared after destroying, so the list keeps the destroyed views.
        for (AdNativeItemView view : adViews) {
            view.destroyAds();
        }
    }

}
