/*
 * Stacks three children in one FrameLayout: the pull-to-refresh layout holding the list, a centred
 * progress wheel and a centred empty text, added in that order so the last two draw over the list.
 * The show methods switch between them: showProgress hides the list, hideProgress brings it back,
 * and showRecycler and showEmpty each call hideProgress and then set the empty text. Adapter
 * changes reach onDataChanged through the observer registered in setAdapterWithProgress, and the
 * handler made by setRefreshListener passes refresh starts to the caller.
 */
package com.nornenix.ebook.app.widget.easyrv;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.chanven.lib.cptr.PtrClassicFrameLayout;
import com.chanven.lib.cptr.PtrDefaultHandler;
import com.chanven.lib.cptr.PtrFrameLayout;
import com.chanven.lib.cptr.PtrHandler;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.listener.RefreshListener;
import com.nornenix.ebook.app.widget.ProgressWheel;
import com.nornenix.ebook.app.widget.decoration.GridItemDecoration;

/**
 * A RecyclerView inside a pull-to-refresh layout, with a progress wheel and an empty text over it.
 * setAdapterWithProgress shows the wheel until the adapter's data changes, or not at all when it
 * already holds rows; then the list shows, or the empty text when the adapter holds nothing. With
 * setAutoAddItem(false) the list shows at once and the caller shows and hides the wheel itself.
 * setRefreshing(true) starts a refresh as a pull does, so the RefreshListener is called.
 */
public class EasyRecyclerView extends FrameLayout {

    protected RecyclerView recyclerView;
    private final PtrClassicFrameLayout ptrLayout;
    private final ProgressWheel progressView;
    private final TextView emptyView;
    private PtrHandler ptrHandler;
    /**
     * True by default, so setAdapterWithProgress shows the wheel and watches the adapter; it only
     * has an effect when set before that call.
     */
    private boolean autoAddItem = true;

    public EasyRecyclerView(Context context) {
        this(context, null);
    }

    public EasyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ptrLayout = new PtrClassicFrameLayout(context);
        // createRecyclerView is called here, inside the constructor, so an override runs before
        // the fields of its own subclass are initialised.
        recyclerView = createRecyclerView(context);
        ptrLayout.addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(ptrLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        int size = Math.round(40 * getResources().getDisplayMetrics().density);
        progressView = new ProgressWheel(context);
        addView(progressView, new LayoutParams(size, size, Gravity.CENTER));
        progressView.setVisibility(GONE);

        emptyView = new TextView(context);
        emptyView.setText(R.string.easy_recyclerview_empty_txt);
        emptyView.setGravity(Gravity.CENTER);
        addView(emptyView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        emptyView.setVisibility(GONE);
    }

    protected RecyclerView createRecyclerView(Context context) {
        return new RecyclerView(context);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public PtrClassicFrameLayout getPtrClassicFrameLayout() {
        return ptrLayout;
    }

    public RecyclerView.LayoutManager createLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    /** A line of the given colour and height under each row, inset on the left and right. */
    public void addDivider(int color, int height, int paddingLeft, int paddingRight) {
        recyclerView.addItemDecoration(new GridItemDecoration(color, height, paddingLeft, paddingRight));
    }

    public void setAutoAddItem(boolean autoAddItem) {
        this.autoAddItem = autoAddItem;
    }

    public void setAdapterWithProgress(RecyclerView.Adapter adapter) {
        recyclerView.setAdapter(adapter);
        // A null adapter is still set on the list, and the current views are left as they are.
        if (adapter == null) {
            return;
        }
        if (!autoAddItem) {
            showRecycler();
            return;
        }
        showProgress();
        // Each call registers a new observer on the adapter it is given; only full changes,
        // insertions and removals re-run onDataChanged, not item updates or moves.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                onDataChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                onDataChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                onDataChanged();
            }
        });
        // An adapter that already holds rows sends no change of its own, so the list is shown at
        // once instead of leaving the wheel up.
        if (adapter.getItemCount() > 0) {
            onDataChanged();
        }
    }

    private void onDataChanged() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Reads the list's current adapter; for a BaseListAdapter, its getCount decides emptiness
        // in place of getItemCount.
        int count = adapter instanceof BaseListAdapter ? ((BaseListAdapter) adapter).getCount() : adapter.getItemCount();
        if (count == 0) {
            showEmpty();
        } else {
            showRecycler();
        }
    }

    public void setOnScrollListener(RecyclerView.OnScrollListener listener) {
        recyclerView.addOnScrollListener(listener);
    }

    public void setRefreshListener(final RefreshListener listener) {
        ptrHandler = new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Tests the list rather than the content view passed in, so a pull only begins
                // when the list cannot scroll further up.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, recyclerView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                listener.onRefresh();
            }
        };
        ptrLayout.setPtrHandler(ptrHandler);
    }

    public void setRefreshing(boolean refreshing) {
        if (refreshing) {
            ptrLayout.autoRefresh();
        } else if (ptrLayout.isRefreshing()) {
            ptrLayout.refreshComplete();
        }
    }

    public void scrollToPosition(int position) {
        recyclerView.scrollToPosition(position);
    }

    public void showProgress() {
        progressView.setVisibility(VISIBLE);
        progressView.spin();
        emptyView.setVisibility(GONE);
        // INVISIBLE rather than GONE keeps the list's layout size while the wheel shows.
        ptrLayout.setVisibility(INVISIBLE);
    }

    public void hideProgress() {
        // stopSpinning also resets the arc's angle and ends the wheel's frame loop.
        progressView.stopSpinning();
        progressView.setVisibility(GONE);
        ptrLayout.setVisibility(VISIBLE);
    }

    public void showRecycler() {
        hideProgress();
        // Also clears an empty text left over from an earlier showEmpty.
        emptyView.setVisibility(GONE);
    }

    private void showEmpty() {
        hideProgress();
        emptyView.setVisibility(VISIBLE);
    }
}
