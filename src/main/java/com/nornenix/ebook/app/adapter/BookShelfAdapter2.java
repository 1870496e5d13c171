/*
 * Binds a bookshelf of CollectBook items in either a list or a grid layout, where entries with a
 * reserved header collect id become native ad rows, each with its own ShelfAdManager. itemViewType
 * picks one of five view types from listMode and the item's collect id. OnCreateViewHolder builds
 * a holder whose bind reads the shared editMode, selectedBooks and listMode fields each time it
 * runs. The selection lives in selectedBooks, keyed by collect id; setEditMode, selectAll and
 * toggleSelection change it and ask the list to redraw, so the bound rows show the matching check
 * marks.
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
import com.nornenix.ebook.app.ad.ShelfAdManager;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.adapter.holder.BaseViewHolder;
import com.nornenix.ebook.app.app.BookImageLoader;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.utils.AppKeys;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.BookImageView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BookShelfAdapter2 extends BaseListAdapter<CollectBook> {

    /**
     * When true, every book row shows a check mark image and ad rows of types 2 and 4 have ad
     * clicks turned off. Bind reads this each time it runs, so a change shows only after the rows
     * are rebound.
     */
    private boolean editMode;
    /**
     * Selected books keyed by collect id, kept in the order they were picked. A repeated id
     * replaces the earlier entry, so each book counts once in the sizes the selection methods
     * return.
     */
    private LinkedHashMap<String, CollectBook> selectedBooks;
    /**
     * Size of the selection right after the last selectAll that added items. It starts at -1,
     * which a map size can never equal, so the first selectAll always selects.
     */
    private int previousSelectedCount = -1;
    private String newestHint;
    private int gridWidth;
    /**
     * In itemViewType this chooses between list view types 1 to 3 and grid view types 4 and 5; in
     * selectAll it chooses which header key can be skipped.
     */
    private boolean listMode;

    private ShelfAdManager adLoader;
    /**
     * Entries are added in OnCreateViewHolder and nothing here removes them, so the list grows
     * with each ad holder created and keeps every loader for the adapter's lifetime.
     */
    private final List<ShelfAdManager> adLoaders = new ArrayList<>();
    /**
     * Holds whether the close flag is set on the shelf native config; when this is false,
     * selectAll leaves the list header out of the selection.
     */
    private boolean localAdEnabled;
    /**
     * Same check on the cover config, used by selectAll for the grid header.
     */
    private boolean webAdEnabled;

    /**
     * Both ad flags are read only here, so a later change to the ad config does not reach this
     * adapter's selectAll.
     */
    public BookShelfAdapter2(Context context, int gridWidth, boolean listMode) {
        super(context);
        this.gridWidth = gridWidth;
        this.listMode = listMode;
        this.selectedBooks = new LinkedHashMap<>();
        newestHint = ResourceUtils.getString(context, R.string.newest_hint_txt);

        localAdEnabled = AdConfigManager.getInstance().isCloseFlagSet(AdConfigManager.getInstance().getShelfNativeConfig());
        webAdEnabled = AdConfigManager.getInstance().isCloseFlagSet(AdConfigManager.getInstance().getCoverConfig());

    }

    /**
     * Only stores the values and does not redraw, so the caller must refresh the list for rows to
     * change type or width.
     */
    public void setLayoutMode(int gridWidth, boolean listMode) {
        this.gridWidth = gridWidth;
        this.listMode = listMode;
    }

    /**
     * Each branch builds the holder for one view type from itemViewType. The ad layouts of types
     * 1, 2 and 4 are picked from GenderManager's shelf mode at the moment the holder is created.
     */
    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder<CollectBook> holder;
        if (viewType == 1) {
            // Shelf mode 0 picks the full-size list ad layout; any other mode picks the small one.
            int layoutId = GenderManager.getInstance().getShelfMode() == 0 ? R.layout.include_book_shelf_list : R.layout.include_book_shelf_list_small;
            View adView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            // Each ad view type builds a new ShelfAdManager; every one is kept so that the pause,
            // resume and release methods reach all of them.
            adLoader = new ShelfAdManager(getContext(), AdConfigManager.getInstance().getShelfNativeConfig(), adView);
            adLoaders.add(adLoader);
            holder = new BaseViewHolder<CollectBook>(adView) {
                @Override
                public void bind(CollectBook item) {
                    super.bind(item);

                    // NEW
                    ImageView flagView = (ImageView) self.getView(R.id.item_book_shelf_new_flag_view);
                    // Ad rows always show the new flag, whatever the item's isNew says.
                    flagView.setVisibility(View.VISIBLE);

                }
            };
        } else if (viewType == 2) {
            int layoutId = GenderManager.getInstance().getShelfMode() == 0 ? R.layout.item_book_shlef_list : R.layout.item_book_shlef_list_small;
            View adView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            // The loader is held final so this holder's bind can switch its ad clicks off and on.
            final ShelfAdManager holderAdLoader = new ShelfAdManager(getContext(), AdConfigManager.getInstance().getShelfNativeConfig(), adView);
            adLoaders.add(holderAdLoader);
            holder = new BaseViewHolder<CollectBook>(adView) {
                @Override
                public void bind(CollectBook item) {
                    super.bind(item);

                    // NEW
                    ImageView flagView = (ImageView) self.getView(R.id.item_book_shelf_new_flag_view);
                    flagView.setVisibility(View.VISIBLE);
                    ImageView imageView = (ImageView) self.getView(R.id.item_book_shelf_edit_image);
                    // The ad layout may lack the edit image; in that case edit mode changes
                    // neither this row nor its ad clicks.
                    if (imageView != null) {
                        if (editMode) {
                            imageView.setVisibility(View.VISIBLE);
                            if (selectedBooks.containsKey(item.getCollectId())) {
                                imageView.setImageResource(R.drawable.sj_hook_select);
                            } else {
                                imageView.setImageResource(R.drawable.sj_hook);
                            }
                            // Both branches set the click state, because a recycled holder would
                            // otherwise keep the state from its previous bind.
                            holderAdLoader.setAdClickDisabled(true);
                        } else {
                            imageView.setVisibility(View.GONE);
                            holderAdLoader.setAdClickDisabled(false);
                        }
                    }
                }
            };
        } else if (viewType == 3) {
            // Ordinary list row for a book. Any exception while binding is printed, and the row
            // keeps whatever had been set before the failure.
            holder = new BaseViewHolder<CollectBook>(parent, gridWidth) {
                @Override
                public void bind(CollectBook item) {
                    super.bind(item);

                    try {
                        TextView nameView = (TextView) self.getView(R.id.item_book_shlef_grid_name);
                        nameView.setText(item.getName());

                        ImageView imageView = (ImageView) self.getView(R.id.item_book_shelf_edit_image);
                        if (editMode) {
                            imageView.setVisibility(View.VISIBLE);
                            if (selectedBooks.containsKey(item.getCollectId())) {
                                imageView.setImageResource(R.drawable.sj_hook_select);
                            } else {
                                imageView.setImageResource(R.drawable.sj_hook);
                            }
                        } else {
                            imageView.setVisibility(View.GONE);
                        }

                        TextView bookNameTxt = (TextView) self.getView(R.id.item_book_name_txt);
                        bookNameTxt.setVisibility(View.GONE);
                        BookImageView bookImageView = (BookImageView) self.getView(R.id.item_book_shlef_grid_head);

                        // A fileType 1 book loads its icon with a fallback drawable, shows its
                        // name text and shows a fixed import title in place of a chapter. Any
                        // other book uses displayCover, hides the name text and shows newestHint
                        // directly followed by the last chapter name.
                        int fileType = item.getFileType();
                        if (fileType == 1) {
                            BookImageLoader.loadImage(item.getIcon(), bookImageView, R.drawable.import_book_deafault);
                            bookNameTxt.setText(item.getName());
                            bookNameTxt.setVisibility(View.VISIBLE);
                            // 最新更新
                            self.setText2(R.id.item_book_shelf_new_capter_txt, ResourceUtils.getString(context, R.string.import_book_title_txt));
                        } else {
                            BookImageLoader.displayCover(item.getIcon(), bookImageView);
                            bookNameTxt.setVisibility(View.GONE);
                            // 最新更新
                            self.setText2(R.id.item_book_shelf_new_capter_txt, newestHint + item.getLastCapterName());
                        }

                        // 更新时间
                        self.setText2(R.id.item_book_shelf_new_capter_time_txt, item.getLastUpdateTime());

                        // NEW
                        ImageView flagView = (ImageView) self.getView(R.id.item_book_shelf_new_flag_view);
                        // Book rows show the new flag only when isNew is true and hide it
                        // otherwise, so a recycled row does not keep it.
                        flagView.setVisibility(item.isNew() ? View.VISIBLE : View.GONE);

                        // 置顶标记
                        TextView stickView = (TextView) self.getView(R.id.item_book_shelf_stick_view);
                        // The stick label shows only when the book has a non-empty stick time;
                        // null counts as empty.
                        stickView.setVisibility(TextUtils.isEmpty(item.getStickTime()) ? View.GONE : View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        } else if (viewType == 4) {
            // Shelf mode 2 picks the full-size grid ad layout; any other mode picks the small one.
            int layoutId = GenderManager.getInstance().getShelfMode() == 2 ? R.layout.include_book_shelf_grid : R.layout.include_book_shelf_grid_small;
            View adView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            // Grid ad rows use the cover config, while list ad rows use the shelf native config.
            final ShelfAdManager holderAdLoader = new ShelfAdManager(getContext(), AdConfigManager.getInstance().getCoverConfig(), adView);
            adLoaders.add(holderAdLoader);
            holder = new BaseViewHolder<CollectBook>(adView) {
                @Override
                public void bind(CollectBook item) {
                    super.bind(item);

                    // NEW
                    ImageView flagView = (ImageView) self.getView(R.id.item_book_shelf_new_flag_view);
                    flagView.setVisibility(View.VISIBLE);
                    ImageView imageView = (ImageView) self.getView(R.id.item_book_shelf_edit_image);
                    if (imageView != null) {
                        if (editMode) {
                            imageView.setVisibility(View.VISIBLE);
                            if (selectedBooks.containsKey(item.getCollectId())) {
                                imageView.setImageResource(R.drawable.sj_hook_select);
                            } else {
                                imageView.setImageResource(R.drawable.sj_hook);
                            }
                            holderAdLoader.setAdClickDisabled(true);
                        } else {
                            imageView.setVisibility(View.GONE);
                            holderAdLoader.setAdClickDisabled(false);
                        }
                    }
                }
            };
        } else {
            // Grid book row, also used for any view type other than 1 to 4.
            holder = new BaseViewHolder<CollectBook>(parent, gridWidth) {
                @Override
                public void bind(CollectBook item) {
                    super.bind(item);

                    try {
                        TextView nameView = (TextView) self.getView(R.id.item_book_shlef_grid_name);
                        nameView.setText(item.getName());

                        ImageView imageView = (ImageView) self.getView(R.id.item_book_shelf_edit_image);
                        if (editMode) {
                            imageView.setVisibility(View.VISIBLE);
                            if (selectedBooks.containsKey(item.getCollectId())) {
                                imageView.setImageResource(R.drawable.sj_hook_select);
                            } else {
                                imageView.setImageResource(R.drawable.sj_hook);
                            }
                        } else {
                            imageView.setVisibility(View.GONE);
                        }

                        TextView bookNameTxt = (TextView) self.getView(R.id.item_book_name_txt);
                        BookImageView bookImageView = (BookImageView) self.getView(R.id.item_book_shlef_grid_head);
                        int fileType = item.getFileType();
                        // Same cover rule as the list row: fileType 1 loads the icon with a
                        // fallback and shows the name text, while any other type uses displayCover
                        // and hides it.
                        if (fileType == 1) {
                            BookImageLoader.loadImage(item.getIcon(), bookImageView, R.drawable.import_book_deafault);
                            bookNameTxt.setText(item.getName());
                            bookNameTxt.setVisibility(View.VISIBLE);
                        } else {
                            BookImageLoader.displayCover(item.getIcon(), bookImageView);
                            bookNameTxt.setVisibility(View.GONE);
                        }

                        // Chapter and update time text are written only while listMode is true;
                        // otherwise those views keep what they already held.
                        if (listMode) {
                            if (fileType == 1) {
                                self.setText2(R.id.item_book_shelf_new_capter_txt, ResourceUtils.getString(getContext(), R.string.main_edit_local_book_txt));
                            } else {
                                self.setText2(R.id.item_book_shelf_new_capter_txt, newestHint + item.getLastCapterName());
                            }

                            self.setText2(R.id.item_book_shelf_new_capter_time_txt, item.getLastUpdateTime());
                        }

                        ImageView flagView = (ImageView) self.getView(R.id.item_book_shelf_new_flag_view);
                        if (item.isNew()) {
                            flagView.setVisibility(View.VISIBLE);
                        } else {
                            flagView.setVisibility(View.GONE);
                        }

                        TextView stickView = (TextView) self.getView(R.id.item_book_shelf_stick_view);
                        stickView.setVisibility(TextUtils.isEmpty(item.getStickTime()) ? View.GONE : View.VISIBLE);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        return holder;
    }

    /**
     * The position is a data index passed to getItem. Example: in list mode, the item whose
     * collect id equals headerListNativeKey gives 2 if isNew and 1 if not, and every other item
     * gives 3. In grid mode, the item with headerCoverNativeKey gives 4 and every other item gives
     * 5.
     */
    @Override
    protected int itemViewType(int position) {
        CollectBook item = getItem(position);
        return listMode ? (AppKeys.headerListNativeKey.equals(item.getCollectId()) ? (item.isNew() ? 2 : 1) : 3)
                : (AppKeys.headerCoverNativeKey.equals(item.getCollectId()) ? 4 : 5);
    }

    public void releaseAds() {
        for (ShelfAdManager loader : adLoaders) {
            loader.resume();
        }
    }

    public void pauseAds() {
        for (ShelfAdManager loader : adLoaders) {
            loader.pause();
        }
    }

    public void resumeAds() {
        for (ShelfAdManager loader : adLoaders) {
            loader.destroy();
        }
    }

    /**
     * Returns a new list in selection order, so the caller can change it without touching the
     * selection.
     */
    public List<CollectBook> getSelectedBooks() {
        List<CollectBook> collectBooks = new ArrayList<>();
        for (Map.Entry<String, CollectBook> entry : selectedBooks.entrySet()) {
            collectBooks.add(entry.getValue());
        }
        return collectBooks;
    }

    /**
     * Empties the selection without redrawing and without resetting previousSelectedCount.
     */
    public void clearSelection() {
        selectedBooks.clear();
    }

    /**
     * Turning edit mode on or off drops the current selection and redraws every row, so check
     * marks and ad click states follow the new mode.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        selectedBooks.clear();
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Acts as a toggle and returns the selection size. Example: ten list items, including the list
     * header, with localAdEnabled false; the first call selects nine and records 9, and a second
     * call finds 9 and clears the selection to 0. A selection brought to nine by hand is also
     * cleared by the next call.
     */
    public int selectAll() {
        // 是全选
        try {
            if (selectedBooks.size() == previousSelectedCount) {
                selectedBooks.clear();
            } else {
                List<CollectBook> itemList = getAllData();
                for (CollectBook item : itemList) {
                    String collectId = item.getCollectId();
                    // Only the header matching the current mode is skipped; the other mode's
                    // header key is selected like any book.
                    if ((listMode && AppKeys.headerListNativeKey.equals(collectId) && !localAdEnabled)
                            || (!listMode && AppKeys.headerCoverNativeKey.equals(collectId) && !webAdEnabled)) {
                        // header 不要选中
                    } else {
                        selectedBooks.put(collectId, item);
                    }
                }
                previousSelectedCount = selectedBooks.size();
            }

            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectedBooks.size();
    }

    /**
     * select or unselect the specified item
     */
    public int toggleSelection(int position) {
        try {
            // If getItem fails for this position, the exception is printed, nothing changes and
            // the current size is returned.
            String collectId = getCollectIdAt(position);
            if (selectedBooks.containsKey(collectId)) {
                selectedBooks.remove(collectId);
            } else {
                selectedBooks.put(collectId, getItem(position));
            }
            // The position is a data index; adding getHeaderCount turns it into the adapter
            // position of the row to redraw.
            notifyItemChanged(position + getHeaderCount());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectedBooks.size();
    }

    private String getCollectIdAt(int position) {
        return getItem(position).getCollectId();
    }
}
