/*
 * Binds collected books into shelf rows that double as a multi-select list. Each row shows cover,
 * title, newest chapter and update time, a flag for new or header-key entries and a pin label when
 * a stick time is set. Selection state lives in selectedBooks, keyed by collect id:
 * toggleSelection flips an entry and asks for that row to be rebound, and bind then draws the
 * checkmark from that map. Ids found in bookMap get a text label instead of a checkmark.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.adapter.holder.BaseViewHolder;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.utils.AppKeys;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.BookImageView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CollectBookAdapter extends BaseListAdapter<CollectBook> {

    private String newestHint;
    /**
     * Books keyed by collect id that bind shows with the tv_choose label rather than the
     * selectable checkmark; replaced wholesale by setBookMap.
     */
    private Map<String, Book> bookMap = new HashMap<>();
    /**
     * Insertion order is kept, so getSelectedBooks yields books in the order they were first
     * selected.
     */
    private LinkedHashMap<String, CollectBook> selectedBooks = new LinkedHashMap<>();

    public CollectBookAdapter(Context context) {
        super(context);
        newestHint = ResourceUtils.getString(context, R.string.newest_hint_txt);
    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, final int viewType) {
        return new BaseViewHolder<CollectBook>(parent, R.layout.include_book_shelf_list) {
            @Override
            public void bind(final CollectBook t) {
                super.bind(t);
                try {
                    ((TextView) self.getView(R.id.item_book_shlef_grid_name)).setText(t.getName());
                    ((ImageView) self.getView(R.id.item_book_shelf_edit_image)).setVisibility(View.GONE);
                    TextView mName=(TextView)self.getView(R.id.item_book_name_txt);
                    BookImageView mBookImage=(BookImageView)self.getView(R.id.item_book_shlef_grid_head);
                    BookImageLoader.displayCover(t.getIcon(), mBookImage);
                    mName.setVisibility(View.GONE);
                    self.setText2(R.id.item_book_shelf_new_capter_txt, newestHint + t.getLastCapterName());
                    self.setText2(R.id.item_book_shelf_new_capter_time_txt, t.getLastUpdateTime());
                    ImageView mSignView = (ImageView) self.getView(R.id.item_book_shelf_new_flag_view);
                    // The flag shows for new books and also for rows whose collect id matches
                    // either header sentinel key.
                    if (t.isNew() || t.getCollectId().equals(AppKeys.headerListNativeKey) || t.getCollectId().equals(AppKeys.headerCoverNativeKey)) {
                        mSignView.setVisibility(View.VISIBLE);
                    } else {
                        mSignView.setVisibility(View.GONE);
                    }
                    TextView mStickView = (TextView) self.getView(R.id.item_book_shelf_stick_view);
                    mStickView.setVisibility(TextUtils.isEmpty(t.getStickTime()) ? View.GONE : View.VISIBLE);

                    try {
                        ImageView mCbChoose = (ImageView) self.getView(R.id.cb_choose);
                        TextView mTvChoose = (TextView) self.getView(R.id.tv_choose);
                        final String mCollectId = String.valueOf(t.getCollectId());
                        // A book present in bookMap never shows the checkmark, even if its id is
                        // also in selectedBooks.
                        if (bookMap.containsKey(mCollectId)) {
                            mTvChoose.setVisibility(View.VISIBLE);
                            mCbChoose.setVisibility(View.GONE);
                        } else {
                            mTvChoose.setVisibility(View.GONE);
                            mCbChoose.setVisibility(View.VISIBLE);
                            if (selectedBooks.containsKey(mCollectId)) {
                                mCbChoose.setSelected(true);
                            } else {
                                mCbChoose.setSelected(false);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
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

    public void setBookMap(Map<String, Book> map) {
        this.bookMap = map;
    }

    public int toggleSelection(int position) {
        try {
            CollectBook mItem = getItem(position);
            // Acts as a toggle: a second tap on the same position removes the entry, and the
            // returned count is the selection size after the change, or the unchanged size if the
            // lookup failed.
            if (selectedBooks.containsKey(mItem.getCollectId())) {
                selectedBooks.remove(mItem.getCollectId());
            } else {
                selectedBooks.put(mItem.getCollectId(), mItem);
            }
            notifyItemChanged(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectedBooks.size();
    }

    public void clearSelection() {
        // Only empties the map; no row is notified here, so checkmarks update when rows are next
        // bound.
        selectedBooks.clear();
    }

    public Map<String, CollectBook> getSelectedBooks() {
        // Hands out the adapter's own map, so removals made by a caller also change what bind
        // displays.
        return selectedBooks;
    }
}
