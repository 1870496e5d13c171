/*
 * Lists search-result books for adding to the shelf, in either a browse mode or an edit mode
 * chosen at construction, and shows the header native ad key item as an ad row. In browse mode a
 * row shows a plus icon, or an added label when its id is in shelfCollectIds, which
 * resolveCollectId fills by looking books up in BookShelfManager. In edit mode a row whose id is
 * in collectedBooks shows the select label and has its click listener removed. Other rows show a
 * checkbox whose state reflects selectedBooks, which toggleSelection flips per position. Ad views
 * are tracked in adViews for resume, pause and destroy, while detachAd acts only on the latest
 * one.
 */
package com.nornenix.ebook.app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfigManager;
import com.nornenix.ebook.app.ad.AdNativeItemView;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.adapter.holder.BaseViewHolder;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.model.BookShelfManager;
import com.nornenix.ebook.app.utils.AppKeys;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.BookImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BookSelectAdapter extends BaseListAdapter<Book> {

    /**
     * Most recently created ad view. Only detachAd uses it; the lifecycle calls go through
     * adViews.
     */
    private AdNativeItemView adView;
    private final List<AdNativeItemView> adViews = new ArrayList<>();

    private boolean editMode;
    private String selectText;
    private String addText;
    /**
     * Keyed by book id. Insertion order is kept, so iterating getSelectedBooks follows the order
     * in which rows were selected.
     */
    private LinkedHashMap<String, Book> selectedBooks = new LinkedHashMap<>();
    /**
     * Ids treated as already collected in edit mode. setCollectedBooks replaces this field with
     * the caller's map instance.
     */
    private Map<String, Book> collectedBooks = new HashMap<>();
    /**
     * Maps a collect id to itself, so only the keys matter. They act as a set of ids that
     * resolveCollectId found on the shelf.
     */
    private Map<String, String> shelfCollectIds = new HashMap<>();    //简化收藏记录row

    private BookShelfManager collectRepository = new BookShelfManager();


    public BookSelectAdapter(Context context, boolean editMode) {
        super(context);
        this.editMode = editMode;
        selectText = ResourceUtils.getString(context, R.string.element_fixate_select_txt);
        addText = ResourceUtils.getString(context, R.string.element_fixate_add_txt);
    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, final int viewType) {
        BaseViewHolder baseViewHolder;
        if (2 == viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_search_result_list_view, parent, false);
            // The final local copy lets this holder's bind restart exactly this view, even after
            // adView points at a later one.
            final AdNativeItemView holderAdView = new AdNativeItemView(getContext(), AdConfigManager.getInstance().getSearchNativeConfig(), view);
            adView = holderAdView;
            adView.setPlay(false);
            adViews.add(holderAdView);
            baseViewHolder = new BaseViewHolder<Book>(adView) {
                @Override
                public void bind(Book data) {
                    super.bind(data);
                    try {
                        // Rotation is restarted on each bind, since the view was created with
                        // playback off.
                        holderAdView.restartRotation();
                        ImageView editImage = (ImageView) self.getView(R.id.item_book_shelf_edit_image);
                        ImageView checkBox = (ImageView) self.getView(R.id.cb_choose);
                        TextView chooseTxt = (TextView) self.getView(R.id.tv_choose);
                        // The ad row follows the book row: browse mode shows the plus icon, and
                        // edit mode hides the label and shows an unchecked checkbox. The null
                        // checks skip any child view that is absent.
                        if (!editMode) {
                            if (editImage != null) {
                                editImage.setImageResource(R.drawable.search_plus);
                                editImage.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (chooseTxt != null) {
                                chooseTxt.setVisibility(View.GONE);
                            }
                            if (checkBox != null) {
                                checkBox.setVisibility(View.VISIBLE);
                                checkBox.setSelected(false);
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };
        } else {
            baseViewHolder = new BaseViewHolder<Book>(parent, R.layout.item_search_result_list_view) {

                @Override
                public void bind(final Book data) {
                    super.bind(data);
                    // The cover and the texts share one try block, so an exception at any step
                    // leaves the later fields of this block unset.
                    try {
                        BookImageView imageView = (BookImageView) self.getView(R.id.item_simple_book_image);
                        BookImageLoader.displayCover(data.getImg(), imageView);
                        self.setText2(R.id.item_simple_book_name_txt, data.getName());
                        self.setText2(R.id.item_simple_book_type_txt, data.getCName() + " | " + data.getAuthor());
                        self.setText2(R.id.item_simple_book_simple_info_txt, data.getDesc());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        ImageView editImage = (ImageView) self.getView(R.id.item_book_shelf_edit_image);
                        ImageView checkBox = (ImageView) self.getView(R.id.cb_choose);
                        TextView chooseTxt = (TextView) self.getView(R.id.tv_choose);
                        String collectId = data.getId();
                        // Browse mode: an id found on the shelf hides the icon and shows addText.
                        // Any other id shows the plus icon and hides the label.
                        if (!editMode) {
                            editImage.setVisibility(View.VISIBLE);
                            if (shelfCollectIds.containsKey(collectId)) {//已收藏
                                editImage.setImageResource(R.drawable.search_select);
                                editImage.setVisibility(View.GONE);
                                chooseTxt.setText(addText);
                                chooseTxt.setVisibility(View.VISIBLE);
                            } else {//未收藏
                                editImage.setImageResource(R.drawable.search_plus);

                                chooseTxt.setVisibility(View.GONE);
                            }
                        } else {
                            // Edit mode: a collected id shows selectText and loses its click
                            // listener. Other rows show the checkbox, checked when the id is in
                            // selectedBooks.
                            if (collectedBooks.containsKey(collectId)) {//已收藏
                                chooseTxt.setText(selectText);
                                chooseTxt.setVisibility(View.VISIBLE);
                                checkBox.setVisibility(View.GONE);
                                self.itemView.setOnClickListener(null);
                            } else {//未收藏
                                chooseTxt.setVisibility(View.GONE);
                                checkBox.setVisibility(View.VISIBLE);
                                if (selectedBooks.containsKey(collectId)) {//已选择
                                    checkBox.setSelected(true);
                                } else { //未选
                                    checkBox.setSelected(false);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        return baseViewHolder;
    }

    /*****************************************编辑处理*****************************/

    public int toggleSelection(int position) {
        // Flips the item's id in selectedBooks, redraws that row and returns the new count. For
        // example, with two rows selected, toggling an unselected row returns 3, and toggling it
        // again returns 2.
        Book data = getItem(position);
        if (selectedBooks.containsKey(data.getId())) {
            selectedBooks.remove(data.getId());
        } else {
            selectedBooks.put(data.getId(), data);
        }
        notifyItemChanged(position);
        return selectedBooks.size();
    }

    public void clearSelection() {
        selectedBooks.clear();
    }

    public Map<String, Book> getSelectedBooks() {
        // Returns the live map, so a caller's changes alter the adapter's selection.
        return selectedBooks;
    }

    /**
     * Looks the book up by collect id when one is given, otherwise by name and author, and records
     * in shelfCollectIds whether the book is on the shelf. With an empty id and a shelf match, the
     * shelf book's collect id is returned and recorded. With no match, the given id is returned
     * unchanged and removed from the set. Any exception is printed, and the id as resolved so far
     * is returned.
     */
    public String resolveCollectId(String collectId, String name, String author) {
        try {
            CollectBook shelfBook = null;
            if (!TextUtils.isEmpty(collectId)) {
                shelfBook = collectRepository.findBook(collectId);
            } else {
                shelfBook = collectRepository.findByNameAuthor(name, author);
            }

            if (TextUtils.isEmpty(collectId) && shelfBook != null) {
                collectId = shelfBook.getCollectId();
            }

            if (shelfBook != null) {
                shelfCollectIds.put(collectId, collectId);
            } else {
                shelfCollectIds.remove(collectId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return collectId;
    }

    /**
     * Answers from the ids recorded by resolveCollectId, so an id that was never resolved reports
     * false.
     */
    public boolean isInShelf(String collectId) {
        return shelfCollectIds.containsKey(collectId);
    }

    public void setCollectedBooks(Map<String, Book> collectedBooks) {
        this.collectedBooks = collectedBooks;
    }

    @Override
    protected int itemViewType(int position) {
        try {
            // The header native ad key gives type 2. Anything else, including a failed read, gives
            // type 1.
            if (AppKeys.headerListNativeKey.equals(getItem(position).getId())) {
                return 2;
            } else {
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * Passes null to openAd on the latest ad view only; the other views in adViews are not
     * touched.
     */
    public void detachAd() {
        if (adView != null) {
            adView.openAd(null);
        }
    }

    public void resumeAd() {
        for (AdNativeItemView view : adViews) {
            view.resumeRotation();
        }
    }

    public void pauseAd() {
        for (AdNativeItemView view : adViews) {
            view.pauseRotation();
        }
    }

    public void destroyAd() {
        // adViews is not cleared here, so the destroyed views stay in the list.
        for (AdNativeItemView view : adViews) {
            view.destroyAds();
        }
    }

}
