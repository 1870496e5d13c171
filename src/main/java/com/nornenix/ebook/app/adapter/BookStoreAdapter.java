/*
 * Drives the book-store home RecyclerView on top of LoadMoreAdapter, turning each Book's category
 * type into one of six row kinds. getItemViewType keeps types 1, 2, 4, 5 and 6 and maps every
 * other value to 3. buildViewHolder inflates the matching layout, and bindViewHolder fills it
 * after the base class bind. Two side inputs feed special rows: setBooks supplies up to four
 * category tabs for type 4, and setHeaderBook supplies the book-list banner for type 5. Banner ad
 * rows (type 6) create AdBannerController instances that are kept until releaseAds destroys them.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdBannerController;
import com.nornenix.ebook.app.ad.AdConfigManager;
import com.nornenix.ebook.app.adapter.recycler.CommonViewHolder;
import com.nornenix.ebook.app.adapter.recycler.LoadMoreAdapter;
import com.nornenix.ebook.app.app.AppLauncher;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookElement;
import com.nornenix.ebook.app.bean.Classify;
import com.nornenix.ebook.app.ui.activity.BookListCategoryActivity;
import com.nornenix.ebook.app.ui.activity.BookListDetailActivity;
import com.nornenix.ebook.app.utils.DensityUtils;
import com.nornenix.ebook.app.widget.BookImageView;
import com.nornenix.ebook.app.widget.fancybuttons.FancyButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BookStoreAdapter extends LoadMoreAdapter<Book> {

    /**
     * Category entries for the type 4 tab row. Only the first four are used. It must be set before
     * a type 4 row is created or bound, because bindCategoryTabs reads its size outside any try.
     */
    private List<Book> books;

    /**
     * Source for the type 5 list banner. While it is null, bindBlistItem leaves the banner as
     * inflated.
     */
    private Book headerBook;

    /**
     * Points at the most recently created controller. The list below keeps every controller so
     * that releaseAds can destroy them all.
     */
    private AdBannerController adManager;

    /**
     * Only releaseAds clears this list. It grows by one for each type 6 holder built while the
     * home banner config is non-null.
     */
    private final List<AdBannerController> adManagers = new ArrayList<AdBannerController>();

    @Override
    public void bindData(CommonViewHolder viewHolder, int position, Book o) {
        Book book = (Book) o;
        // Forwards to onBindBook. Its body is empty here, so this hook does nothing unless a
        // subclass overrides it.
        onBindBook(viewHolder, position, book);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders come from buildViewHolder, which creates only CommonViewHolder subclasses, so
        // this cast holds.
        CommonViewHolder viewHolder = (CommonViewHolder) holder;
        bindViewHolder(viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Creation and binding both go through the buildViewHolder/bindViewHolder pair that this
        // class overrides.
        return buildViewHolder(parent, viewType);
    }

    public BookStoreAdapter(Context context) {
        super(context);
    }

    @Override
    public CommonViewHolder buildViewHolder(final ViewGroup parent, int viewType) {
        CommonViewHolder viewHolder = null;
        // Layouts by type: 1 title, 2 grid cell, 4 category tabs, 5 list banner, 6 banner ad. Any
        // other value, which is 3 in practice, gets a list entry. Only the list and grid holders
        // attach click handling.
        if (viewType == 1) {
            View simpleBookTitleView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book_store_title_layout, parent, false);
            viewHolder = new SimpleViewHolder(parent.getContext(), simpleBookTitleView);
        } else if (viewType == 2) {
            View simpleBookGridView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city_main_book_grid_view, parent, false);
            viewHolder = new GridViewHolder(parent.getContext(), simpleBookGridView);
        } else if (viewType == 4) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_category_navigation_layou, parent, false);
            // Tabs are filled here at creation and again on every bind in case 4.
            bindCategoryTabs(v);
            viewHolder = new SimpleViewHolder(parent.getContext(), v);
        } else if (viewType == 5) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_book_city_blist_layou, parent, false);
            viewHolder = new SimpleViewHolder(parent.getContext(), v);
        } else if (viewType == 6) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_shelf_ad_layout, parent, false);
            // Each type 6 row gets its own controller, and getSize destroys all of them.
            bindAdView(v);
            viewHolder = new SimpleViewHolder(parent.getContext(), v);
        } else {
            View simpleBookListView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book_store_list_layout, parent, false);
            viewHolder = new ListViewHolder(parent.getContext(), simpleBookListView);
        }
        return viewHolder;
    }

    @Override
    public void bindViewHolder(final CommonViewHolder holder, final int position) {
        super.bindViewHolder(holder, position);
        // Read for every type, although cases 4 and 5 ignore it and use books or headerBook
        // instead.
        final Book book = (Book) getItem(position);
        // Type 6 has no case here because its content is fixed at creation; type 4 is bound on
        // every bind from books, and type 5 from headerBook.
        switch (getItemViewType(position)) {
            case 1:
                try {
                    holder.getView(R.id.item_simple_book_title_color_view)
                            .setBackgroundColor(context.getResources().getColor(R.color.app_normal_color));

                    holder.setText(R.id.item_simple_book_title_title_txt, book.getName());
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    BookImageView bookImageView = (BookImageView) holder.getView(R.id.item_simple_book_image);
                    BookImageLoader.displayCover(book.getImg(), bookImageView);
                    holder.setText(R.id.item_simple_book_name_txt, book.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                // As in the other lists, each field has its own try, so one failure does not block
                // the rest.
                try {
                    BookImageView bookImageView = (BookImageView) holder.getView(R.id.item_simple_book_image);
                    BookImageLoader.displayCover(book.getImg(), bookImageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    holder.setText(R.id.item_simple_book_name_txt, book.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Same "category  |  author" format as the ranked and scored lists.
                    holder.setText(R.id.item_simple_book_type_txt, book.getCName() + "  |  " + book.getAuthor());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    holder.setText(R.id.item_simple_book_simple_info_txt, book.getDesc());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 4:
                bindCategoryTabs(holder.itemView);
                break;

            case 5:
                bindBlistItem(holder.itemView);
                break;
        }
    }

    private void bindBlistItem(View view) {
        // Returns early, so a banner bound before setHeaderBook keeps its inflated state.
        if (headerBook == null) {
            return;
        }
        try {
            TextView listNameTxt = (TextView) view.findViewById(R.id.item_book_city_blist_name);
            TextView listInfoTxt = (TextView) view.findViewById(R.id.item_book_city_blist_info);
            ImageView listImage = (ImageView) view.findViewById(R.id.item_book_city_blist_image);
            // Each part is switched to VISIBLE only when its value is non-empty. Nothing here sets
            // a part back to hidden.
            if (!TextUtils.isEmpty(headerBook.getName())) {
                listNameTxt.setVisibility(View.VISIBLE);
                listNameTxt.setText(headerBook.getName());
            }
            if (!TextUtils.isEmpty(headerBook.getDesc())) {
                listInfoTxt.setVisibility(View.VISIBLE);
                listInfoTxt.setText(headerBook.getDesc());
            }
            if (!TextUtils.isEmpty(headerBook.getImg())) {
                listImage.setVisibility(View.VISIBLE);
                BookImageLoader.displayCover(headerBook.getImg(), listImage);
            }
            // The listener reads headerBook when tapped, not at bind time, so a header replaced
            // after binding opens the new list.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(context, BookListDetailActivity.class);
                        BookElement bookElement = new BookElement();
                        // The detail screen receives, under the "bookElement" extra, a BookElement
                        // carrying only the header's id as list id and its name as title.
                        bookElement.setListId(headerBook.getId());
                        bookElement.setTitle(headerBook.getName());
                        intent.putExtra("bookElement", bookElement);
                        AppLauncher.getInstance().startActivity(context, intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindCategoryTabs(View view) {
        // Caps at the four tab buttons in the layout. With six books, all four tabs are filled.
        // With three books, tabs one to three are filled and the fourth keeps its inflated
        // visibility.
        int len = books.size();
        if (len > 4) {
            len = 4;
        }
        for (int i = 0; i < len; i++) {
            FancyButton fb = null;
            try {
                if (i == 0) {
                    fb = (FancyButton) view.findViewById(R.id.item_view_category_tab_one);
                } else if (i == 1) {
                    fb = (FancyButton) view.findViewById(R.id.item_view_category_tab_two);
                } else if (i == 2) {
                    fb = (FancyButton) view.findViewById(R.id.item_view_category_tab_three);
                } else if (i == 3) {
                    fb = (FancyButton) view.findViewById(R.id.item_view_category_tab_four);
                }
                final Book book = books.get(i);
                // For i from 0 to 3 fb is always assigned before this point. A failure on one tab
                // is logged and the loop moves on to the next.
                fb.setVisibility(View.VISIBLE);
                fb.setText(book.getName());
                // Each tab captures its own book. A tap opens the category screen with that book's
                // name as "title" and its id as "categoryId", carried through the Classify object.
                fb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Classify classify = new Classify();
                            classify.setId(book.getId());
                            classify.setName(book.getName());
                            Intent intent = new Intent(context, BookListCategoryActivity.class);
                            intent.putExtra("title", classify.getName());
                            intent.putExtra("categoryId", classify.getId());
                            AppLauncher.getInstance().startActivity(context, intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setBooks(List<Book> books) {
        this.books = books;
    }

    public void setHeaderBook(Book headerBook) {
        this.headerBook = headerBook;
    }

    /**
     * Used for the title, tab, banner and ad rows. It attaches no click handling, and toString
     * only defers to super.
     */
    public class SimpleViewHolder extends CommonViewHolder {

        public SimpleViewHolder(Context context, View itemView) {
            super(context, itemView);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    public class ListViewHolder extends CommonViewHolder {

        public ListViewHolder(Context context, View itemView) {
            super(context, itemView);
            // List entries (type 3 and unknown types) pass themselves to attachClick, unlike
            // SimpleViewHolder.
            attachClick(ListViewHolder.this);
        }
    }

    public class GridViewHolder extends CommonViewHolder {

        public GridViewHolder(Context context, View itemView) {
            super(context, itemView);
            // Grid cells (type 2) also pass themselves to attachClick.
            attachClick(GridViewHolder.this);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Re-reads getCategoryType for each comparison. For example, type 6 returns 6, while 0, 3
        // or 7 all return 3.
        return ((Book) getItem(position)).getCategoryType() == 1 ? 1
                : ((Book) getItem(position)).getCategoryType() == 2 ? 2
                : ((Book) getItem(position)).getCategoryType() == 4 ? 4 :
                ((Book) getItem(position)).getCategoryType() == 5 ? 5 :
                        ((Book) getItem(position)).getCategoryType() == 6 ? 6 : 3;
    }

    @Override
    public int getLayoutId(int inflateType) {
        // Layouts are chosen and inflated in buildViewHolder, so no id is supplied here.
        return 0;
    }

    public void onBindBook(CommonViewHolder viewHolder, int position, Book book) {

    }

    private void bindAdView(View view) {
        if (view == null) {
            return;
        }
        try {
            // A null config creates no controller and leaves the view as inflated.
            JSONObject advertObj = AdConfigManager.getInstance().getHomeBanner2Config();
            if (advertObj != null) {
                adManager = new AdBannerController();
                // The controller is tracked before init, so releaseAds destroys it even when init
                // returns false.
                adManagers.add(adManager);
                // context must be an AppCompatActivity. Otherwise the cast throws, the exception
                // is logged and no ad is shown.
                if (adManager.init(view, (AppCompatActivity) context, advertObj, null)) {
                    // On a successful init, the view takes full width, the configured banner
                    // height in pixels and a 10dp right margin, and is made visible.
                    LinearLayout.LayoutParams adLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            AdConfigManager.getInstance().getBannerHeightPx());
                    adLayoutParams.rightMargin = DensityUtils.dpToPx(10.0f);
                    view.setLayoutParams(adLayoutParams);
                    view.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the banner ad controllers; call it when the adapter's screen is torn down.
     */
    public void releaseAds() {
        // Destroys each tracked controller and then empties the list, so a second call does
        // nothing. adManager still refers to the last destroyed controller.
        for (AdBannerController controller : adManagers) {
            controller.destroy();
        }
        adManagers.clear();
    }
}
