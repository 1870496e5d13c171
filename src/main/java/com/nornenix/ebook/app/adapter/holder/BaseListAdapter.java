/*
 * Wraps a RecyclerView adapter around a data list, with header and footer rows built by
 * HeaderFooterHolder callbacks and one extra row at the end for paging. Each row type is chosen by
 * position: headers count down from TYPE_HEADER, footers count down from TYPE_FOOTER, and the last
 * row is TYPE_MORE or TYPE_ERROR. Data rows use the subclass's itemViewType and
 * OnCreateViewHolder. Paging state lives in moreState and loadingMore: binding the more row posts
 * startLoadMore, and the next add or addAll ends that load, with an empty page switching to
 * no-more.
 */
package com.nornenix.ebook.app.adapter.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.recycler.LoadMoreAdapter;
import com.nornenix.ebook.app.listener.LoadMoreListener;
import com.nornenix.ebook.app.widget.ProgressWheel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * List adapter with header rows, data rows, footer rows and one "more" row after them. Positions
 * handed to listeners and to getItem are data positions, without the headers. Once setMore has
 * been called, the more row shows while there is data: loading (it asks the LoadMoreListener for
 * the next page when it comes into view), the error view of setError after pauseMore, or the
 * no-more text after stopMore.
 */
public abstract class BaseListAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(int position);
    }

    public interface HeaderFooterHolder {
        View onCreateView(ViewGroup parent);

        void onBindView(View headerView);
    }

    /**
     * Header i gets type -10000 - i and footer i gets -20000 - i, so there must be fewer than
     * 10000 of each to stay in their ranges, and a subclass's itemViewType must stay above -10000.
     */
    private static final int TYPE_HEADER = -10000;
    private static final int TYPE_FOOTER = -20000;
    private static final int TYPE_MORE = -30000;
    private static final int TYPE_ERROR = -30001;

    /**
     * STATE_MORE lets the more row ask for pages, STATE_ERROR shows the error view if one was set,
     * and STATE_NO_MORE shows the no-more text.
     */
    private static final int STATE_MORE = 0;
    private static final int STATE_ERROR = 1;
    private static final int STATE_NO_MORE = 2;

    private final Context context;
    private final List<T> items = new ArrayList<>();
    private final List<HeaderFooterHolder> headers = new ArrayList<>();
    private final List<HeaderFooterHolder> footers = new ArrayList<>();
    /**
     * Keyed by view id, so registering the same id again replaces its listener; insertion order is
     * the order children are wired in bindClicks.
     */
    private final Map<Integer, LoadMoreAdapter.ViewClickListener> viewClickListeners = new LinkedHashMap<>();
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private LoadMoreListener loadMoreListener;
    private View errorView;
    private int moreState = STATE_MORE;
    /**
     * True from the moment onLoadMore is called until data arrives or pauseMore, stopMore,
     * resumeMore or clearStopMore runs; it blocks repeated requests.
     */
    private boolean loadingMore;

    public BaseListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Called only for view types outside the reserved header, footer and more ranges.
     */
    public abstract BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType);

    /**
     * Receives the data position, without headers; the default puts every data row in type 0.
     */
    protected int itemViewType(int position) {
        return 0;
    }

    protected Context getContext() {
        return context;
    }

    // ---- data ----

    public void add(T item) {
        // Counts as a page of one item, so a single add also ends a running load.
        items.add(item);
        onDataArrived(1);
    }

    public void addAll(List<T> list) {
        // A null list counts as zero items, so during a load it marks the list as having no more.
        int count = list == null ? 0 : list.size();
        if (list != null) {
            items.addAll(list);
        }
        onDataArrived(count);
    }

    /**
     * Neither remove nor clear notifies the RecyclerView or touches the paging state; the caller
     * must notify.
     */
    public void remove(T item) {
        items.remove(item);
    }

    public void remove(int position) {
        items.remove(position);
    }

    /**
     * After clear the more row disappears, because hasMoreRow needs data, but a no-more state
     * stays until clearStopMore or setMore.
     */
    public void clear() {
        items.clear();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Returns a copy, so changing it leaves the adapter's list as it is.
     */
    public List<T> getAllData() {
        return new ArrayList<>(items);
    }

    // ---- headers and footers ----

    public void addHeader(HeaderFooterHolder header) {
        // Does not notify; a header added after the first layout appears on the next full refresh.
        headers.add(header);
    }

    public void addFooter(HeaderFooterHolder footer) {
        footers.add(footer);
    }

    public int getHeaderCount() {
        return headers.size();
    }

    /** The footers, and the more row while it shows. */
    public int getFooterCount() {
        return footers.size() + (hasMoreRow() ? 1 : 0);
    }

    // ---- load more ----

    public void setMore(LoadMoreListener listener) {
        // Resets moreState but not loadingMore and does not notify.
        loadMoreListener = listener;
        moreState = STATE_MORE;
    }

    /**
     * Without an error view, the paused state falls back to the plain more row showing the no-more
     * text.
     */
    public View setError(int layoutRes) {
        errorView = LayoutInflater.from(context).inflate(layoutRes, null, false);
        return errorView;
    }

    /** Asks for the next page now, as a retry after an error does. */
    public void resumeMore() {
        // loadingMore is cleared first so startLoadMore's guard passes. The rebind caused by
        // notifyDataSetChanged then posts another startLoadMore, which the guard blocks because
        // loadingMore is now true.
        moreState = STATE_MORE;
        loadingMore = false;
        startLoadMore();
        notifyDataSetChanged();
    }

    public void pauseMore() {
        // The row changes only through the notify here; the listener is not asked again until
        // resumeMore.
        moreState = STATE_ERROR;
        loadingMore = false;
        notifyDataSetChanged();
    }

    public void stopMore() {
        moreState = STATE_NO_MORE;
        loadingMore = false;
        notifyDataSetChanged();
    }

    public void clearStopMore() {
        // Unlike the other state setters this does not notify, so the more row keeps its old look
        // until it is bound again.
        moreState = STATE_MORE;
        loadingMore = false;
    }

    public boolean isStopMore() {
        return moreState == STATE_NO_MORE;
    }

    public boolean isLoadMoreState() {
        return loadingMore;
    }

    /** A page that came in ends the running load; an empty page means there is no more. */
    private void onDataArrived(int count) {
        // Data added while no load is running leaves the state alone. Example: during a load,
        // addAll(empty list) gives count 0, so moreState becomes STATE_NO_MORE, shown at the next
        // bind.
        if (loadMoreListener != null && loadingMore) {
            loadingMore = false;
            if (count == 0) {
                moreState = STATE_NO_MORE;
            }
        }
    }

    private void startLoadMore() {
        // Each bind of the more row posts this call, but only the first one while moreState is
        // STATE_MORE and nothing is loading reaches the listener.
        if (loadMoreListener != null && moreState == STATE_MORE && !loadingMore) {
            loadingMore = true;
            loadMoreListener.onLoadMore();
        }
    }

    private boolean hasMoreRow() {
        // With an empty list there is no more row, so the first page must be loaded by the caller,
        // not by scrolling.
        return loadMoreListener != null && !items.isEmpty();
    }

    // ---- clicks ----

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    /** The listener gets the row view, the clicked child and the data position. */
    public void setOnInViewClickListener(int viewId, LoadMoreAdapter.ViewClickListener listener) {
        viewClickListeners.put(viewId, listener);
    }

    // ---- RecyclerView.Adapter ----

    @Override
    public int getItemCount() {
        return headers.size() + items.size() + getFooterCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: two headers, five items, one footer and a listener set. Positions 0 and 1 give
        // -10000 and -10001, positions 2 to 6 give itemViewType(0 to 4), position 7 gives -20000,
        // and position 8 is the more row; getItemCount returns 9.
        if (position < headers.size()) {
            return TYPE_HEADER - position;
        }
        position -= headers.size();
        if (position < items.size()) {
            return itemViewType(position);
        }
        position -= items.size();
        if (position < footers.size()) {
            return TYPE_FOOTER - position;
        }
        return moreState == STATE_ERROR && errorView != null ? TYPE_ERROR : TYPE_MORE;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_ERROR) {
            // There is one shared error view, and a view can have only one parent, so it is
            // detached from its old row before being used again.
            if (errorView.getParent() != null) {
                ((ViewGroup) errorView.getParent()).removeView(errorView);
            }
            view = errorView;
        } else if (viewType == TYPE_MORE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_load_more, parent, false);
        } else if (viewType <= TYPE_FOOTER && viewType > TYPE_MORE) {
            // The footer index is the distance from TYPE_FOOTER, for example -20001 gives footer
            // 1.
            view = footers.get(TYPE_FOOTER - viewType).onCreateView(parent);
        } else if (viewType <= TYPE_HEADER && viewType > TYPE_FOOTER) {
            view = headers.get(TYPE_HEADER - viewType).onCreateView(parent);
        } else {
            return OnCreateViewHolder(parent, viewType);
        }
        // Non-data rows get an empty holder subclass; bind is never called on them.
        return new BaseViewHolder<T>(view) {
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(final BaseViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType <= TYPE_HEADER && viewType > TYPE_FOOTER) {
            // Headers come first, so the adapter position is the header index.
            headers.get(position).onBindView(holder.itemView);
        } else if (viewType <= TYPE_FOOTER && viewType > TYPE_MORE) {
            footers.get(position - headers.size() - items.size()).onBindView(holder.itemView);
        } else if (viewType == TYPE_MORE) {
            bindMoreRow(holder.itemView);
        } else if (viewType != TYPE_ERROR) {
            final int dataPosition = position - headers.size();
            holder.bind(items.get(dataPosition));
            // Listeners keep the data position from bind time; it changes only when the row is
            // bound again.
            bindClicks(holder.itemView, dataPosition);
        }
    }

    private void bindMoreRow(final View view) {
        ProgressWheel progressWheel = (ProgressWheel) view.findViewById(R.id.progress_view);
        TextView contentText = (TextView) view.findViewById(R.id.tv_content);
        // STATE_NO_MORE, and STATE_ERROR when no error view was set, both land in the else branch
        // and show the no-more text.
        if (moreState == STATE_MORE) {
            progressWheel.setVisibility(View.VISIBLE);
            progressWheel.spin();
            contentText.setText(R.string.progress_loading_txt);
            // Asked after the layout pass, since the listener may change the data.
            view.post(new Runnable() {
                @Override
                public void run() {
                    startLoadMore();
                }
            });
        } else {
            progressWheel.stopSpinning();
            progressWheel.setVisibility(View.GONE);
            contentText.setText(R.string.progress_no_more_data_txt);
        }
    }

    private void bindClicks(final View itemView, final int dataPosition) {
        // Each listener is attached only if it was set before this bind; setting one later takes
        // effect from the next bind.
        if (onItemClickListener != null) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(dataPosition);
                }
            });
        }
        if (onItemLongClickListener != null) {
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return onItemLongClickListener.onItemLongClick(dataPosition);
                }
            });
        }
        // Rows without a view of the registered id are skipped.
        for (final Map.Entry<Integer, LoadMoreAdapter.ViewClickListener> entry : viewClickListeners.entrySet()) {
            View child = itemView.findViewById(entry.getKey());
            if (child != null) {
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        entry.getValue().onViewClick(itemView, v, dataPosition);
                    }
                });
            }
        }
    }
}
