/*
 * Shows BookElement lists in one of two layouts, picked once per adapter by the commendType string
 * given to the constructor. The value "commend" gives a recommendation row with the commend image,
 * title and description. Any other value, including null, gives a row with cover, title,
 * description and a formatted book count. Both layouts fall back to a default title from resources
 * when the element's title is null or empty. itemViewType returns 0 for every position.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.adapter.holder.BaseViewHolder;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.BookImageView;

public class ElementAdapter extends BaseListAdapter<BookElement> {

    /**
     * Compared through "commend".equals, so null is allowed and selects the second layout.
     */
    private String commendType;

    /**
     * Resolved once in the constructor and shown whenever an element's title is null or empty.
     */
    private String defaultTitle;

    public ElementAdapter(Context context, String commendType) {
        super(context);
        this.commendType = commendType;
        defaultTitle = ResourceUtils.getString(context, R.string.element_create_element_defult_title_txt);
    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        // The choice depends only on this adapter's field, not on viewType, so all rows of one
        // adapter share a layout.
        if ("commend".equals(commendType)) {
            return new BaseViewHolder<BookElement>(parent, R.layout.item_recomment_book_list_view) {
                @Override
                public void bind(BookElement bookElement) {
                    super.bind(bookElement);
                    try {
                        ImageView bookImageView = (ImageView) self.getView(R.id.item_simple_book_image);
                        BookImageLoader.displayCover(bookElement.getCommendImage(), bookImageView);
                        // TextUtils.isEmpty treats null and "" alike, so both show defaultTitle.
                        self.setText(R.id.item_simple_book_name_txt, !TextUtils.isEmpty(bookElement.getTitle()) ? bookElement.getTitle() : defaultTitle);
                        self.setText(R.id.item_simple_book_simple_info_txt, bookElement.getDescription());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        } else {
            return new BaseViewHolder<BookElement>(parent, R.layout.item_element_book_list_view) {
                @Override
                public void bind(BookElement bookElement) {
                    super.bind(bookElement);
                    try {
                        // The cover load has its own try, so a failure there still lets the texts
                        // below be set.
                        BookImageLoader.displayCover(bookElement.getCover(), (BookImageView) self.getView(R.id.item_simple_book_image));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        self.setText(R.id.item_simple_book_name_txt, !TextUtils.isEmpty(bookElement.getTitle()) ? bookElement.getTitle() : defaultTitle);
                        self.setText(R.id.item_simple_book_simple_info_txt, bookElement.getDescription());
                        // The count is turned into a string and inserted into the
                        // element_book_count_txt format, so a count of 12 is passed as "12".
                        self.setText(R.id.item_simple_book_type_txt, ResourceUtils.getString(context, R.string.element_book_count_txt, String.valueOf(bookElement.getBookCount())));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
    }

    @Override
    protected int itemViewType(int position) {
        return 0;
    }
}
