/*
 * Builds a bottom-sheet menu for one shelf book. The header shows the book's cover, name, author
 * and a status line. Below it, a four-column grid lists actions chosen by the book's file type and
 * stick state. A grid tap is passed to the caller's listener with only its position, and then the
 * sheet is hidden; the cancel text and a drag to the hidden state also close it. The caller
 * reaches the underlying dialog through getDialog to show it.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.recycler.CommonViewHolder;
import com.nornenix.ebook.app.adapter.recycler.LoadMoreAdapter;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.bean.BookMenuItem;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.utils.DensityUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.decoration.GridItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class BookMenuDialog implements View.OnClickListener {
    private BottomSheetDialog dialog;
    private Context context;

    /**
     * The listener receives grid positions, not item ids, so callers must map them per file type.
     * For fileType 1 the four items are stick or unstick 0, catalogue 1, delete 2, share 3. For
     * any other type the eight items are info 0, catalogue 1, comment 2, download 3, stick or
     * unstick 4, delete 5, clear cache 6, share 7. Reordering or inserting an item below shifts
     * every later position the caller relies on.
     */
    public BookMenuDialog(Context context,CollectBook book, final LoadMoreAdapter.ItemClickListener listener) {
        this.context = context;
        dialog = new BottomSheetDialog(context,R.style.bottom_dialog_style);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        View popView = View.inflate(context, R.layout.view_main_select_menu_layout, null);
        //书籍版信息
        BookImageView bookImageView = (BookImageView) popView.findViewById(R.id.dialog_menu_book_image);
        TextView bookNameTxt = (TextView) popView.findViewById(R.id.dialog_menu_book_name_txt);
        TextView bookAuthorTxt = (TextView) popView.findViewById(R.id.dialog_menu_book_author_txt);
        TextView bookNewChapterTxt = (TextView) popView.findViewById(R.id.dialog_menu_book_new_chapter_txt);
        RecyclerView mRecyclerView = (RecyclerView) popView.findViewById(R.id.dialog_menu_book_recyclerview);
        // Four columns: the four actions of a fileType 1 book fill one row, and the eight actions
        // of any other book fill two.
        mRecyclerView.setLayoutManager(new GridLayoutManager(this.context,4));
        // Dividers are half a dp, converted to pixels, and are drawn on all four sides of each
        // cell with no side margins.
        mRecyclerView.addItemDecoration(new GridItemDecoration.DividerBuilder(this.context)
                .setColor(ContextCompat.getColor(this.context, R.color.app_division_line_color))
                .setSize(DensityUtils.dpToPx(0.5f))
                .setMarginRight(0)
                .setMarginLeft(0)
                .setShowRight(true)
                .setShowLeft(true)
                .setShowTop(true)
                .setShowBottom(true)
                .build());
        if (book != null) {
            bookNameTxt.setText(book.getName());
            bookAuthorTxt.setText(book.getAuthor());
            // fileType 1 shows a fixed local-book hint and loads the cover with a fallback
            // drawable. Every other type shows the newest-chapter hint followed by the last
            // chapter name, for example the hint text plus "Chapter 12", and uses the cover
            // display path.
            if(book.getFileType() == 1) {
                bookNewChapterTxt.setText(ResourceUtils.getString(this.context,R.string.main_edit_local_book_txt));
                BookImageLoader.loadImage(book.getIcon(), bookImageView,R.drawable.import_book_deafault);
            }else {
                bookNewChapterTxt.setText(ResourceUtils.getString(this.context,R.string.newest_hint_txt) + book.getLastCapterName());
                BookImageLoader.displayCover(book.getIcon(), bookImageView);
            }
        }

        ImageView imageView = (ImageView) popView.findViewById(R.id.item_book_shelf_new_flag_view);
        // The new-book flag is shown only when the book reports isNew; otherwise it is set to
        // GONE, so it takes no layout space.
        if(book.isNew())
            imageView.setVisibility(View.VISIBLE);
        else
            imageView.setVisibility(View.GONE);

        //书架菜单
        BookMenuAdapter menuAdapter = new BookMenuAdapter(this.context);
        List<BookMenuItem> menuItems = new ArrayList<>();
        //本地书籍
        if(book.getFileType() == 1) {
            // A non-empty stick time means the book is already stuck, so the item offers unstick;
            // an empty or null stick time offers stick. Both use the same icon.
            if(!TextUtils.isEmpty(book.getStickTime()))
                menuItems.add(createMenuItem(R.drawable.bs_lmenu_topall, R.string.main_menu_pop_unstick));
            else
                menuItems.add(createMenuItem(R.drawable.bs_lmenu_topall, R.string.main_menu_pop_stick_book));
            menuItems.add(createMenuItem(R.drawable.bs_lmenu_dir, R.string.main_menu_pop_book_catalogue));
            menuItems.add(createMenuItem(R.drawable.bs_lmenu_del, R.string.main_menu_pop_book_delete));
            menuItems.add(createMenuItem(R.drawable.bs_lmenu_share, R.string.main_menu_pop_book_share));
        }else {
            //网络书籍
            menuItems.add(createMenuItem(R.drawable.bs_lmenu_detail, R.string.main_menu_pop_book_info));
            menuItems.add(createMenuItem(R.drawable.bs_lmenu_dir, R.string.main_menu_pop_book_catalogue));
            menuItems.add(createMenuItem(R.drawable.bs_lmenu_recommend, R.string.main_menu_pop_book_comment));
            menuItems.add(createMenuItem(R.drawable.bs_lmenu_download, R.string.main_menu_pop_book_download));
            if(!TextUtils.isEmpty(book.getStickTime()))
                menuItems.add(createMenuItem(R.drawable.bs_lmenu_topall, R.string.main_menu_pop_unstick));
            else
                menuItems.add(createMenuItem(R.drawable.bs_lmenu_topall, R.string.main_menu_pop_stick_book));
            menuItems.add(createMenuItem(R.drawable.bs_lmenu_del, R.string.main_menu_pop_book_delete));
            menuItems.add(createMenuItem(R.drawable.bs_lmenu_clear, R.string.main_menu_pop_book_clear_cache));
            menuItems.add(createMenuItem(R.drawable.bs_lmenu_share, R.string.main_menu_pop_book_share));
        }

        menuAdapter.addAll(menuItems);
        mRecyclerView.setAdapter(menuAdapter);
        // The caller's listener runs before hide, so it handles the tap while the sheet is still
        // showing; with a null listener the tap only closes the sheet.
        menuAdapter.attachItemClick(new LoadMoreAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if(listener != null) {
                    listener.onItemClick(view,position);
                }
                hide();
            }
        });
        popView.findViewById(R.id.pop_cancel_txt).setOnClickListener(this);
        dialog.setContentView(popView);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Called after setContentView, which places the content inside the design_bottom_sheet
        // view that setupBottomSheet looks up.
        setupBottomSheet(dialog);
    }

    public BottomSheetDialog getDialog(){
        return dialog;
    }

    public static void setupBottomSheet(@Nullable final BottomSheetDialog dialog) {
        // Finds the sheet container the support library wraps around the dialog content and takes
        // its behavior. The callback set here replaces any earlier one on that behavior.
        final BottomSheetBehavior behavior = BottomSheetBehavior.from(dialog.getDelegate().findViewById(R.id.design_bottom_sheet));
        // 被滑动隐藏时关闭对话框并恢复为折叠状态
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (BottomSheetBehavior.STATE_HIDDEN == newState) {
                    dialog.dismiss();
                    // Resetting to collapsed after dismiss keeps the reused dialog from reopening
                    // in the hidden state on its next show.
                    behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {}
        });
    }

    /**
     * Dismisses only a showing dialog, so repeated calls, such as a grid tap followed by cancel,
     * do nothing extra.
     */
    public void hide() {
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    /**
     * Resolves the title string once, at build time; the item keeps the text, not the resource id.
     */
    private BookMenuItem createMenuItem(int icon, int title){
        return new BookMenuItem(icon,ResourceUtils.getString(context,title));
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.pop_cancel_txt){
            hide();
        }
    }

    /**
     * Binds each item's icon resource and resolved title into one simple menu cell layout, which
     * serves every position.
     */
    private class BookMenuAdapter extends LoadMoreAdapter<BookMenuItem> {
        public BookMenuAdapter(Context context) {
            super(context);
        }

        @Override
        public int getLayoutId(int viewType) {
            return R.layout.item_menu_simplen_layout;
        }

        @Override
        public void bindData(CommonViewHolder holder, int position, BookMenuItem item) {
            holder.setImageResource(R.id.item_sinple_menu_image,item.getResId());
            holder.setText(R.id.item_sinple_menu_txt,item.getTitle());
        }
    }
}
