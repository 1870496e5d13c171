/*
 * Binds Book rows that show a cover, name, author and newest chapter plus an editable intro field.
 * Typed intros are kept in introMap by book id, so they outlive row recycling and can be read back
 * with getIntro. Each bind detaches the watcher left by the previous bind before filling the
 * field, so edits are stored under the book the row now shows.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.recycler.CommonViewHolder;
import com.nornenix.ebook.app.adapter.recycler.LoadMoreAdapter;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.BookImageView;

import java.util.HashMap;
import java.util.Map;

public class CreateBookListAdapter extends LoadMoreAdapter<Book> {

    /**
     * When non-empty, bind shows the cover mark only on books whose image string and this keyword
     * contain one another.
     */
    private String keyword;
    private Map<String, String> introMap = new HashMap<>();
    private String authorLabel;
    private String newestLabel;

    public CreateBookListAdapter(Context context) {
        super(context);
        authorLabel = ResourceUtils.getString(context, R.string.author_txt);
        newestLabel = ResourceUtils.getString(context, R.string.newest_hint_txt);
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_create_booklist_view;
    }

    @Override
    public void bindData(CommonViewHolder holder, final int position, Book item) {
        ImageView coverView = holder.getImageView(R.id.item_cover_image);
        // With an empty or null keyword, the mark's visibility is not touched and keeps its last
        // state. Example: keyword ab matches image abc, because the image contains the keyword.
        if (!TextUtils.isEmpty(keyword)) {
            boolean flag = false;
            if (keyword.contains(item.getImg()) || item.getImg().contains(keyword)) {
                flag = true;
            }
            coverView.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
        // Cover loading has its own try, so a failure there still lets the text fields bind.
        try {
            BookImageView bookImgView = (BookImageView) holder.getView(R.id.item_simple_book_image);
            BookImageLoader.displayCover(item.getImg(), bookImgView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // name
            holder.setText(R.id.item_simple_book_name_txt, item.getName());
            // 作者
            holder.setText(R.id.item_simple_book_type_txt, authorLabel + item.getAuthor());
            // 最新章节：
            if (!TextUtils.isEmpty(item.getLastChapter())) {
                holder.setText(R.id.item_simple_book_simple_info_txt, newestLabel + item.getLastChapter());
            } else {
                // Used when the last chapter is empty or null.
                holder.setText(R.id.item_simple_book_simple_info_txt, item.getCName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ImageView cancelImg = (ImageView) holder.getView(R.id.item_create_cancel_input_image);
        EditText contentIntro = (EditText) holder.getView(R.id.item_create_element_intro_txt);
        // The watcher from an earlier bind is removed, so only the current book's watcher writes
        // into introMap.
        Object oldWatcher = contentIntro.getTag(R.id.item_create_element_intro_txt);
        if (oldWatcher instanceof IntroTextWatcher) {
            contentIntro.removeTextChangedListener((IntroTextWatcher) oldWatcher);
        }
        // The stored intro is set before the new watcher is attached, so filling the field does
        // not write it back into introMap or change the cancel image.
        contentIntro.setText(getIntro(item.getId()));
        IntroTextWatcher introWatcher = new IntroTextWatcher(item.getId(), cancelImg);
        // The watcher is kept in the view's tag under the field's own id, so the next bind of this
        // view can find and remove it.
        contentIntro.setTag(R.id.item_create_element_intro_txt, introWatcher);
        contentIntro.addTextChangedListener(introWatcher);
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Returns an empty string for a book that has no intro yet.
     */
    public String getIntro(String bookId) {
        if (introMap.containsKey(bookId)) {
            return introMap.get(bookId);
        }
        return "";
    }

    public void setIntro(String bookId, String intro) {
        introMap.put(bookId, intro);
    }

    public void removeIntro(String bookId) {
        introMap.remove(bookId);
    }

    /**
     * Bound to one book id and one cancel image. On each text change it stores the whole current
     * text for that book and shows the cancel image only while the text is non-empty.
     */
    private class IntroTextWatcher implements TextWatcher {
        private String bookId;
        private ImageView cancelImage;

        public IntroTextWatcher(String bookId, ImageView cancelImage) {
            this.bookId = bookId;
            this.cancelImage = cancelImage;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            setIntro(bookId, s.toString());
            cancelImage.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
