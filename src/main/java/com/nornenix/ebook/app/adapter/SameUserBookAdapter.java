/*
 * Binds SameUserBooksNameBean entries into the simple book row layout, used for every view type,
 * prefixing the author and the last chapter with labels read once in the constructor.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.recycler.CommonViewHolder;
import com.nornenix.ebook.app.adapter.recycler.LoadMoreAdapter;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.BookImageView;

public class SameUserBookAdapter extends LoadMoreAdapter<Book.SameUserBooksNameBean> {

    private String authorLabel;

    private String newestLabel;

    public SameUserBookAdapter(Context context) {
        super(context);
        authorLabel = ResourceUtils.getString(context, R.string.author_txt);
        newestLabel = ResourceUtils.getString(context, R.string.newest_txt);
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_simple_book_list_view;
    }

    @Override
    public void bindData(CommonViewHolder holder, int position, Book.SameUserBooksNameBean sameUserBooksNameBean) {
        // One try block covers all fields, so a failure, such as in cover loading, leaves the
        // later text fields of this row not updated.
        try {
            BookImageLoader.displayCover(sameUserBooksNameBean.getImg(), (BookImageView)holder.getView(R.id.item_simple_book_image));
            holder.setText(R.id.item_simple_book_name_txt, sameUserBooksNameBean.getName());
            // Labels are joined directly, so any separator must already be part of the resource
            // string.
            holder.setText(R.id.item_simple_book_type_txt, authorLabel+sameUserBooksNameBean.getAuthor());
            holder.setText(R.id.item_simple_book_simple_info_txt, newestLabel+sameUserBooksNameBean.getLastChapter());
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
