/*
 * Fills the bookshelf grid, where all rows use the same grid layout but one item id marks an ad
 * slot. itemViewType returns 2 for an item whose id equals AppKeys.headerCoverNativeKey and 1 for
 * anything else. OnCreateViewHolder then either hands the inflated view to a ShelfAdManager or
 * builds a holder showing the book's name and cover. pauseAds and resumeAds forward to the most
 * recently created ad manager and do nothing before one exists.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfigManager;
import com.nornenix.ebook.app.ad.ShelfAdManager;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.adapter.holder.BaseViewHolder;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.utils.AppKeys;
import com.nornenix.ebook.app.widget.BookImageView;

public class BookShelfAdapter extends BaseListAdapter<Book> {

    /**
     * Holds only the manager made for the latest type 2 holder; each new ad holder replaces it.
     */
    private ShelfAdManager adHolder;

    public BookShelfAdapter(Context context) {
        super(context);
    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book_grid_view, parent, false);
            // The manager takes the view at creation, together with the last cover config. The
            // holder has no bind override, so the ad row is not refilled per position.
            adHolder = new ShelfAdManager(getContext(), AdConfigManager.getInstance().getLastCoverConfig(), v);
            holder = new BaseViewHolder<CollectBook>(v) {
            };
        } else {
            holder = new BaseViewHolder<Book>(parent, R.layout.item_book_grid_view) {
                @Override
                public void bind(Book book) {
                    super.bind(book);
                    try {
                        self.setText(R.id.item_book_shlef_grid_name, book.getName());
                        final BookImageView bookImageView = (BookImageView) self.getView(R.id.item_book_shlef_grid_head);
                        BookImageLoader.displayCover(book.getImg(), bookImageView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        return holder;
    }

    @Override
    protected int itemViewType(int position) {
        try {
            // Any failure here is logged, including a null item from getItem, and the row is then
            // treated as a book (type 1).
            if (AppKeys.headerCoverNativeKey.equals(getItem(position).getId())) {
                return 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    public void pauseAds() {
        if (adHolder != null) {
            adHolder.pause();
        }
    }

    public void resumeAds() {
        if (adHolder != null) {
            adHolder.resume();
        }
    }
}
