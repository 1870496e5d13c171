/*
 * Shows books of the same category in a grid layout, each cell with its cover and name.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.recycler.CommonViewHolder;
import com.nornenix.ebook.app.adapter.recycler.LoadMoreAdapter;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.widget.BookImageView;

public class SameCategoryBookAdapter extends LoadMoreAdapter<Book.SameCategoryBooksNameBean> {

    public SameCategoryBookAdapter(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_book_detail_grid_view;
    }

    @Override
    public void bindData(CommonViewHolder holder, int position, Book.SameCategoryBooksNameBean data) {
        BookImageView imageView = (BookImageView) holder.getView(R.id.item_simple_book_image);
        // The cover load is wrapped so that a failure there is printed and the name below is still
        // set.
        try {
            BookImageLoader.displayCover(data.getImg(), imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.setText(R.id.item_simple_book_name_txt, data.getName());
    }

}
