/*
 * Builds rows for a ranked book list, choosing each row's layout from the Book's category type.
 * itemViewType passes getCategoryType into OnCreateViewHolder, which returns an anonymous
 * BaseViewHolder whose bind fills that layout. Type 1 becomes a section title and type 3 a ranked
 * entry with cover, texts and a rank badge. Any other value becomes a "more" row with no bind
 * logic of its own. Field assignments sit in try blocks, so a missing view or null value is logged
 * instead of ending the bind.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.adapter.holder.BaseViewHolder;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.widget.BookImageView;
import com.nornenix.ebook.app.widget.RankView;

public class BookRankAdapter extends BaseListAdapter<Book> {

    public BookRankAdapter(Context context) {
        super(context);
    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        // Starts null, but every branch below assigns it, so the method never returns null.
        BaseViewHolder holder = null;
        if (viewType == 1) {
            holder = new BaseViewHolder<Book>(parent, R.layout.item_simple_book_title_view) {

                @Override
                public void bind(final Book book) {
                    super.bind(book);
                    try {
                        // The title row's colour bar is set on each bind. The top and "more"
                        // sub-views are hidden, so only the title text shows.
                        self.getView(R.id.item_simple_book_title_color_view)
                                .setBackgroundColor(context.getResources().getColor(R.color.app_normal_color));
                        self.setText(R.id.item_simple_book_title_title_txt, book.getName());
                        self.getView(R.id.item_simple_book_top_view).setVisibility(View.GONE);
                        self.getView(R.id.item_simple_book_view_more).setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        } else if (viewType == 3) {
            holder = new BaseViewHolder<Book>(parent, R.layout.item_book_city_rank_view) {
                @Override
                public void bind(Book book) {
                    super.bind(book);
                    // Each field has its own try. A failure in, say, the cover load still lets the
                    // name, type line, description and rank be filled.
                    try {
                        BookImageLoader.displayCover(book.getImg(), (BookImageView) self.getView(R.id.item_simple_book_image));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        self.setText(R.id.item_simple_book_name_txt, book.getName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Joins category name and author with a padded bar, giving "Name  |
                        // Author". Java string concatenation turns a null part into the text
                        // "null".
                        self.setText(R.id.item_simple_book_type_txt, book.getCName() + "  |  " + book.getAuthor());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        self.setText(R.id.item_simple_book_simple_info_txt, book.getDesc());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // The int cast drops any fractional part, so a score of 8.7 would be shown
                        // by the RankView as 8.
                        int score = (int) book.getScore();
                        RankView rankView = (RankView) self.getView(R.id.item_book_rank_view);
                        rankView.setRankTxt(score);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        } else {
            // There is no bind override, so only the base class bind runs for these rows.
            holder = new BaseViewHolder<Book>(parent, R.layout.item_more_view) {
            };
        }
        return holder;
    }

    @Override
    protected int itemViewType(int position) {
        // Returns the raw category type, so any value other than 1 or 3 lands in the "more" branch
        // above.
        return getItem(position).getCategoryType();
    }
}
