/*
 * Same paged-list setup as BaseListFragment, but on a plain EasyRecyclerView, and it adds
 * loaddingError. Subclasses hand in an adapter and read start and limit (page size 10) when
 * fetching. They call loaddingError when a fetch fails. onRefresh only resets the stop flag and
 * shows the spinner.
 */
package com.nornenix.ebook.app.ui;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.listener.LoadMoreListener;
import com.nornenix.ebook.app.listener.RefreshListener;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

public abstract class BaseListFragment2<T> extends BaseFragment implements BaseListAdapter.OnItemClickListener,
        LoadMoreListener, RefreshListener {

    protected EasyRecyclerView recyclerView;
    protected BaseListAdapter<T> adapter;
	protected int start = 0;
	protected int limit = 10;

    /**
     * Reached only through the public overload, which stores the adapter first. A null adapter
     * skips all listener wiring.
     */
    private void initAdapter(EasyRecyclerView recyclerView, boolean isPullRefresh, boolean isOpenLoadMore) {
        this.recyclerView = recyclerView;
		if(this.recyclerView !=null) {
            this.recyclerView.setLayoutManager(this.recyclerView.createLayoutManager(getActivity()));
            this.recyclerView.addDivider(ContextCompat.getColor(getActivity(), R.color.app_division_line_color), 1, 0, 0);
            this.recyclerView.setAdapterWithProgress(adapter);
        }
		if(adapter!=null) {
            adapter.setOnItemClickListener(this);
            // The error footer retries by resuming load-more on tap.
            adapter.setError(R.layout.common_more_error_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapter.resumeMore();
                }
            });

            if (isOpenLoadMore){
                adapter.setMore(this);
                this.recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        // Checks only when scrolling stops, so a fling that ends at the bottom
                        // resumes once. It does nothing while loading is already running or
                        // stopped.
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (isScollBottom(recyclerView)
                                    && !adapter.isStopMore() && !adapter.isLoadMoreState()) {
                                adapter.resumeMore();
                            }
                        }
                    }
                });
            }

			if(isPullRefresh) {
				if(this.recyclerView !=null){
					this.recyclerView.setRefreshListener(this);
				}
			}
		}
    }

    protected void initAdapter(EasyRecyclerView recyclerView, BaseListAdapter<T> adapter, boolean isPullRefresh, boolean isOpenLoadMore){
        this.adapter = adapter;
        initAdapter(recyclerView,isPullRefresh,isOpenLoadMore);
    }
    
    @Override
	public void onLoadMore() {
	}
	
	@Override
    public void onRefresh() {
		// start is left as it is here; clearing the stop flag is what lets load-more run again.
		adapter.clearStopMore();
        recyclerView.setRefreshing(true);
	}

    protected void loaddingError() {
        try {
            // Stops the spinner, clears an empty adapter and pauses load-more. Any exception, such
            // as one from a call before initAdapter, is only logged.
            recyclerView.setRefreshing(false);
            if (adapter.getCount() < 1) {
                adapter.clear();
            }
            adapter.pauseMore();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Both checks must hold. The last visible child's bottom must equal the list bottom minus its
	 * bottom padding, and that child's position must be getItemCount() - 1. With 10 items it must
	 * be position 9.
	 */
	private boolean isScollBottom(RecyclerView recyclerView){
		// 判断滚动到底部
		return (recyclerView.getLayoutManager().getChildAt(recyclerView.getLayoutManager().getChildCount() - 1).getBottom() == recyclerView.getBottom() - recyclerView.getPaddingBottom())
				&& (recyclerView.getLayoutManager().getPosition(recyclerView.getLayoutManager().getChildAt(recyclerView.getLayoutManager().getChildCount() - 1)) == recyclerView
				.getLayoutManager().getItemCount() - 1);
	}
}
