/*
 * Base activity for paged lists in an EasyRecyclerView. It wires a BaseListAdapter to the view and
 * can turn on pull-to-refresh and load-more. start and limit hold the paging offset and page size
 * of 20 for subclasses, and onRefresh resets start to 0. Load-more is also resumed by hand when
 * scrolling stops at the bottom, and loaddingError is the shared path for a failed fetch.
 */
package com.nornenix.ebook.app.ui;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;
import com.nornenix.ebook.app.listener.LoadMoreListener;
import com.nornenix.ebook.app.listener.RefreshListener;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.lang.reflect.Constructor;

public abstract class BaseRVActivity<T> extends BaseActivity implements BaseListAdapter.OnItemClickListener,
        LoadMoreListener, RefreshListener {

    protected BaseListAdapter<T> mAdapter;
    protected EasyRecyclerView mRecyclerView;
	protected int start = 0;
	protected int limit = 20;

    /**
     * Expects mAdapter to be set already. With a null view nothing is attached; with a null
     * adapter no listeners, load-more or refresh are set up.
     */
    protected void initAdapter(EasyRecyclerView recyclerView,boolean isPullRefresh,boolean isOpenLoadMore) {
        this.mRecyclerView = recyclerView;
		if(this.mRecyclerView!=null) {
            mRecyclerView.setLayoutManager(mRecyclerView.createLayoutManager(this));
            mRecyclerView.addDivider(ContextCompat.getColor(this, R.color.app_division_line_color), 1, 0, 0);
            mRecyclerView.setAdapterWithProgress(mAdapter);
        }
		if(mAdapter!=null) {
            mAdapter.setOnItemClickListener(this);
            // Tapping the error footer retries by resuming load-more.
            mAdapter.setError(R.layout.common_more_error_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAdapter.resumeMore();
                }
            });

            if (isOpenLoadMore){
                mAdapter.setMore(this);
                // The scroll listener is attached without a null check, so load-more needs a
                // non-null view.
                mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            // Resumes loading only when the list cannot scroll further down and
                            // loading is neither stopped nor already running.
                            if (isScollBottom(recyclerView)
                                    && !mAdapter.isStopMore() && !mAdapter.isLoadMoreState()) {
                                mAdapter.resumeMore();
                            }
                        }
                    }
                });
            }

			if(isPullRefresh) {
				if(this.mRecyclerView!=null){
					mRecyclerView.setRefreshListener(this);
				}
			}
		}
    }
    protected void initAdapter(EasyRecyclerView recyclerView, Class<? extends BaseListAdapter<T>> mClazz,boolean isPullRefresh,boolean isOpenLoadMore){
        // Leaves mAdapter null if the class has no usable Context constructor.
        mAdapter = (BaseListAdapter<T>) createInstance(mClazz);
        initAdapter(recyclerView,isPullRefresh,isOpenLoadMore);
    }

    protected void initAdapter(EasyRecyclerView recyclerView, BaseListAdapter<T> adapter, boolean isPullRefresh,boolean isOpenLoadMore){
        this.mAdapter = adapter;
        initAdapter(recyclerView,isPullRefresh,isOpenLoadMore);
    }

    public Object createInstance(Class<?> mClazz){
        Object bean = null;
        try {
            // Needs a constructor taking a single Context. It is called with mContext, so this
            // must run after onCreate. Any failure returns null.
            Constructor mConstructor = mClazz.getDeclaredConstructor(new Class[]{Context.class});
            mConstructor.setAccessible(true);
            bean = mConstructor.newInstance(new Object[]{mContext});
        } catch (Exception e) {

        }
        return bean;
    }

	@Override
	public void onLoadMore() {
		// Only handles the offline case, by pausing load-more.
		if (!ResourceUtils.isNetworkAvailable(getApplicationContext())) {
			mAdapter.pauseMore();
		}
	}
	
	@Override
    public void onRefresh() {
		// Goes back to the first page and clears any stop flag, so load-more can run again after a
		// refresh.
		start = 0;
		mAdapter.clearStopMore();
        if (!ResourceUtils.isNetworkAvailable(getApplicationContext())) {
			mAdapter.pauseMore();
		}
	}

	protected void loaddingError(){
		try {
            mRecyclerView.setRefreshing(false);
            // Stops the refresh spinner, clears an adapter that holds no items, and pauses
            // load-more.
            if (mAdapter.getCount() < 1) {
                mAdapter.clear();
            }
            mAdapter.pauseMore();
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	private boolean isScollBottom(RecyclerView recyclerView){
		return !isCanScollVertically(recyclerView);
	}

	private boolean isCanScollVertically(RecyclerView recyclerView) {
		boolean canScroll = false;
		// Below API 14 the list also counts as scrollable while its scroll offset is less than its
		// height.
		if (Build.VERSION.SDK_INT < 14) {
			if (ViewCompat.canScrollVertically(recyclerView, 1) || recyclerView.getScrollY() < recyclerView.getHeight()){
				canScroll  = true;
			}
		} else {
			canScroll = ViewCompat.canScrollVertically(recyclerView, 1);
		}
		return canScroll ;
	}

}
