/*
 * A base RecyclerView adapter that holds a list of items and can add one footer row after them,
 * showing either a spinning loader or a no-more-data message. The footer has its own view type,
 * Integer.MIN_VALUE. It is reported only for the position just past the last item while
 * showLoadMore is set, and getItemCount adds one for it. Subclasses give a layout for each view
 * type and fill rows in bindData. Item clicks are wired when a holder is created, and per-child
 * clicks each time a row is bound.
 */
package com.nornenix.ebook.app.adapter.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.widget.ProgressWheel;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class LoadMoreAdapter<T> extends RecyclerView.Adapter {

    public interface ViewClickCallback {
        void onViewClick(View itemView, View v, Integer position);
    }

    /**
     * Receives the row view, the clicked child and the position captured when that row was last
     * bound.
     */
    public interface ViewClickListener {
        void onViewClick(View itemView, View v, Integer position);
    }

    public interface ItemClickListener {
        void onItemClick(View itemView, int position);
    }

    protected final Context context;
    protected LayoutInflater inflater;

    /**
     * A LinkedList, so get by position walks the list.
     */
    private final List<T> items = new LinkedList<>();
    /**
     * Maps a child view id to its listener; it stays null until the first setViewClickListener
     * call.
     */
    public Map<Integer, ViewClickListener> viewClickListeners;
    protected ItemClickListener itemClickListener;

    /**
     * 是否显示 加载更多
     */
    private boolean showLoadMore;

    /**
     * 是否加载中
     */
     private boolean loading;

    /**
     * Both footer texts are read once in the constructor.
     */
    private String loadingText;
    private String noMoreText;

    public LoadMoreAdapter(Context context) {
        this.context=context;
        inflater = LayoutInflater.from(context);
        loadingText = ResourceUtils.getString(context, R.string.progress_loading_txt);
        noMoreText = ResourceUtils.getString(context, R.string.progress_no_more_data_txt);
    }
    protected abstract int getLayoutId(int viewType);


    public CommonViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        CommonViewHolder holder;
        // The footer type gets its own layout and a LoadMoreViewHolder; every other type goes
        // through the subclass's getLayoutId.
        if (viewType == Integer.MIN_VALUE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_load_more, parent, false);
            holder = new LoadMoreViewHolder(parent.getContext(), view);
        } else {
            holder = createItemViewHolder(parent, viewType);
        }
        return holder;
    }

    /**
     * The click reads getLayoutPosition when it fires, so it follows the holder after reuse. The
     * listener is attached only if one was set by the time the holder was created, so
     * attachItemClick must be called before rows are created.
     */
    protected void attachClick(CommonViewHolder holder) {
        if(itemClickListener!=null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemClickListener.onItemClick(holder.itemView, holder.getLayoutPosition());
                }
            });
        }
    }

    private CommonViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        CommonViewHolder holder = new CommonViewHolder(context, inflater.inflate(getLayoutId(viewType), parent, false));
        attachClick(holder);
        return holder;
    }

    public abstract void bindData(CommonViewHolder holder, int position, T item);

    public void bindViewHolder(CommonViewHolder holder, int position) {
        //是否开启瀑布流
        if (holder instanceof LoadMoreViewHolder) {
            // In a staggered grid the footer is told to span all columns instead of sitting in a
            // single cell.
            if (holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
                StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                if (params != null) {
                    params.setFullSpan(true);
                }
            }
        }
        if (holder instanceof LoadMoreViewHolder) {
            // The footer's look depends on the loading flag at bind time. A flag change shows only
            // after the footer is bound again.
            if (loading) {
                ((LoadMoreViewHolder) holder).progressWheel.setVisibility(View.VISIBLE);
                ((LoadMoreViewHolder) holder).progressWheel.spin();
                ((LoadMoreViewHolder) holder).contentText.setText(loadingText);
            } else {
                ((LoadMoreViewHolder) holder).progressWheel.stopSpinning();
                ((LoadMoreViewHolder) holder).progressWheel.setVisibility(View.GONE);
                ((LoadMoreViewHolder) holder).contentText.setText(noMoreText);
            }
        } else {
            // Positions outside the data, such as the footer slot, are not bound as items.
            if (position >= 0 && position < getDataSize()) {
                bindData(holder, position, items.get(position));
                // Child listeners capture this bind's position, which is why they are set again on
                // every bind.
                bindViewClickListeners(holder.itemView, position);
            }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((CommonViewHolder) holder, position);
    }
    @Override
    public int getItemViewType(int position) {
        // For example, with 10 items and showLoadMore set, position 10 is the footer and
        // getItemCount returns 11.
        if (position == getSize() && showLoadMore) {
            return Integer.MIN_VALUE;
        }
        return 0;
    }
    public int getDataSize() {
        return items.size();
    }

    public List<T> getData() {
        return items;
    }

    /**
     * Null items are ignored here, in insert and in addAll; no notify call is made.
     */
    public void add(T item) {
        if (item != null) {
            items.add(item);
        }
    }

    public void insert(int position, T item) {
        if (item != null) {
            items.add(position,item);
        }
    }
    public void addAll(List<T> item) {
        if (item != null) {
            items.addAll(item);
        }
    }
    /**
     * Prepends the list; any exception from the insertion is printed and swallowed.
     */
    public void addAllFirst(List<T> item) {
        try {
            if (item != null) {
                items.addAll(0,item);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Returns the removed item, or null when the index is rejected or the removal throws.
     */
    public T remove(int position) {
        T item = null;
        try {
            if (items != null && position >= 0 && position <= items.size()) {
                item=items.remove(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    public void clear() {
        items.clear();
    }
    private int getSize() {
        return items.size();
    }
    @Override
    public int getItemCount() {
        int size = getSize();
        return size+(showLoadMore?1:0);
    }

    /**
     * Returns null for any position outside the data, including the footer slot.
     */
    public T getItem(int position) {
        T item=null;
        if(position<items.size()&&position>=0){
            item= items.get(position);
        }
        return item;
    }

    private void bindViewClickListeners(final View itemView, final Integer position) {
        if (viewClickListeners != null) {
            // Each registered id is looked up inside this row, and only ids the row actually
            // contains get a listener.
            for (final Integer key : viewClickListeners.keySet()) {
                View child = itemView.findViewById(key);
                final ViewClickListener listener = viewClickListeners.get(key);
                if (child != null && listener != null) {
                    child.setOnClickListener(new SafeClickListener() {
                        @Override
                        protected void onSafeClick(View v) {
                            listener.onViewClick(itemView, v, position);
                        }
                    });
                }
            }
        }
    }

    /**
     * 绑定一个ViewClickListener
     */
    public void setViewClickListener(Integer id,
                                     ViewClickListener listener) {
        if (viewClickListeners == null) {
            viewClickListeners = new HashMap<>();
        }
        // A second call with the same id replaces the earlier listener. Rows pick it up only when
        // they are next bound.
        viewClickListeners.put(id, listener);
    }

    public void attachItemClick(ItemClickListener clickListener) {
        itemClickListener = clickListener;
    }

    /**
     * Both setters only store a flag. The caller must notify the adapter for the row count or the
     * footer to change on screen.
     */
    public void setShowLoadMore(boolean showLoadMore) {
        this.showLoadMore = showLoadMore;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }


    /**
     * Looks up the footer's spinner and text once in the constructor instead of through the
     * parent's cache.
     */
    public static class LoadMoreViewHolder extends CommonViewHolder {

        public final ProgressWheel progressWheel;
        public final TextView contentText;

        public LoadMoreViewHolder(Context context, View itemView) {
            super(context, itemView);
            progressWheel = (ProgressWheel)itemView.findViewById(R.id.progress_view);
            contentText = (TextView)itemView.findViewById(R.id.tv_content);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + contentText.getText();
        }
    }

}
