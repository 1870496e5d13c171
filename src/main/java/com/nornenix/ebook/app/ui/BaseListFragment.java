/*
 * Base fragment for paged lists in an EasyFastScrollRecyclerView, with a BaseListAdapter and
 * optional pull-to-refresh and load-more. start and limit hold the paging offset and a page size
 * of 10 for subclasses. onLoadMore is empty here, and onRefresh only clears the stop flag and
 * shows the spinner, so fetching is left to subclasses.
 */
package com.nornenix.ebook.app.ui;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.listener.LoadMoreListener;
import com.nornenix.ebook.app.listener.RefreshListener;
import com.nornenix.ebook.app.widget.easyrv.EasyFastScrollRecyclerView;

public abstract class BaseListFragment<T> extends BaseFragment implements BaseListAdapter.OnItemClickListener,
        LoadMoreListener, RefreshListener {

    protected EasyFastScrollRecyclerView recyclerView;
    protected BaseListAdapter<T> adapter;
	protected int start = 0;
	protected int limit = 10;

    /**
     * The parameter hides the field. The adapter must be stored before this runs, which the public
     * overload does.
     */
    private void initAdapter(EasyFastScrollRecyclerView recyclerView, boolean isPullRefresh, boolean isOpenLoadMore) {
        this.recyclerView = recyclerView;
		if(this.recyclerView !=null) {
            this.recyclerView.setLayoutManager(this.recyclerView.createLayoutManager(getActivity()));
            this.recyclerView.addDivider(ContextCompat.getColor(getActivity(), R.color.app_division_line_color), 1, 0, 0);
            this.recyclerView.setAdapterWithProgress(adapter);
        }
		if(adapter!=null) {
            adapter.setOnItemClickListener(this);
            adapter.setError(R.layout.common_more_error_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapter.resumeMore();
                }
            });

            if (isOpenLoadMore){
                adapter.setMore(this);
                // Needs a non-null view when load-more is on, because the scroll listener is
                // attached without a check.
                this.recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            // Resumes only when idle at the true bottom, and only while loading is
                            // neither stopped nor running.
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

    protected void initAdapter(EasyFastScrollRecyclerView recyclerView, BaseListAdapter<T> adapter, boolean isPullRefresh, boolean isOpenLoadMore){
        this.adapter = adapter;
        initAdapter(recyclerView,isPullRefresh,isOpenLoadMore);
    }
    
    @Override
	public void onLoadMore() {
	}
	
	@Override
    public void onRefresh() {
		// Clears the stop flag so load-more can run again, and shows the spinner. start is left
		// unchanged.
		adapter.clearStopMore();
        recyclerView.setRefreshing(true);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Bottom means two things: the last laid-out child ends at the list's inner bottom edge, and
	 * it is also the adapter's last item. With 20 items that child must be at position 19. It
	 * reads the last child directly, so it expects at least one child.
	 */
	private boolean isScollBottom(RecyclerView recyclerView){
		// 判断滚动到底部
		return (recyclerView.getLayoutManager().getChildAt(recyclerView.getLayoutManager().getChildCount() - 1).getBottom() == recyclerView.getBottom() - recyclerView.getPaddingBottom())
				&& (recyclerView.getLayoutManager().getPosition(recyclerView.getLayoutManager().getChildAt(recyclerView.getLayoutManager().getChildCount() - 1)) == recyclerView
				.getLayoutManager().getItemCount() - 1);
	}
}
