/*
 * Shows books in a single-layout list with cover, name, a category-and-author line, description
 * and an optional score. The score label is read from resources once in the constructor and
 * appended to each non-zero score at bind time. itemViewType returns 0 for every position, so each
 * row gets the same holder.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.adapter.holder.BaseViewHolder;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.BookImageView;

public class BookScoreAdapter extends BaseListAdapter<Book> {

    /**
     * Resolved once in the constructor rather than on every bind.
     */
    private String scoreLabel;

    public BookScoreAdapter(Context context) {
        super(context);
        scoreLabel = ResourceUtils.getString(context, R.string.book_detail_score_txt);
    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new BaseViewHolder<Book>(parent, R.layout.item_simple_book_list_view) {
            @Override
            public void bind(Book book) {
                super.bind(book);
                try {
                    BookImageLoader.displayCover(book.getImg(), (BookImageView) self.getView(R.id.item_simple_book_image));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // These three texts share one try. If the first setText throws, the other two are
                // skipped.
                try {
                    self.setText(R.id.item_simple_book_name_txt, book.getName());
                    self.setText(R.id.item_simple_book_type_txt, book.getCName() + "  |  " + book.getAuthor());
                    self.setText(R.id.item_simple_book_simple_info_txt, book.getDesc());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    TextView scoreTxt = (TextView) self.getView(R.id.item_simple_book_score_txt);
                    // A score of zero hides the view. Otherwise a score of 8.5 shows as "8.5"
                    // followed by the label. Setting VISIBLE explicitly undoes a GONE left by an
                    // earlier bind if the view is reused.
                    if (book.getScore() != 0) {
                        scoreTxt.setText(String.valueOf(book.getScore()) + scoreLabel);
                        scoreTxt.setVisibility(View.VISIBLE);
                    } else {
                        scoreTxt.setVisibility(View.GONE);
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
}
