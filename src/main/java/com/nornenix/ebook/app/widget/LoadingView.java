/*
 * Full-size overlay that shows a loading panel or a failure panel and hides itself once loading
 * succeeds. It starts in the loading state. Callers move it with setType, and retry taps reach
 * OnReloadListener only when the state is not loading.
 */
package com.nornenix.ebook.app.widget;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.utils.SafeClickListener;

public class LoadingView extends RelativeLayout implements View.OnClickListener {
    private LoadingState state;
    private LinearLayout failedLayout;
    private LinearLayout contentLayout;
    private OnReloadListener reloadListener;
    public interface OnReloadListener {
        void onReload();
    }

    public enum LoadingState{
        loading,success,failed
    }


    public LoadingView(Context context) {
        super(context);
        init(context);

    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // When the app's stored night mode setting is off, the activity's delegate is forced to
        // day mode before inflating; that branch needs the context to be an AppCompatActivity.
        if (!AppContext.getInstance().loadNightMode()) {
            ((AppCompatActivity) context).getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        View view = View.inflate(context, R.layout.view_loading_layout, null);
        addView(view);
        // The inflated layout fills this RelativeLayout, so the panels cover whatever lies
        // beneath.
        RelativeLayout.LayoutParams params = new RelativeLayout
                .LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);

        contentLayout = (LinearLayout) view.findViewById(R.id.view_loading_layout);
        failedLayout = (LinearLayout) view.findViewById(R.id.view_loading_faild_layout);
        // Registering a listener makes both panels clickable, so taps on them are consumed here
        // instead of reaching views underneath.
        contentLayout.setOnClickListener(this);
        failedLayout.setOnClickListener(this);

        view.findViewById(R.id.activity_book_reload_bt).setOnClickListener(retryClickListener);

        setType(LoadingState.loading);

    }

    public LoadingState getType() {
        return state;
    }

    /**
     * Loading and failed each show one panel and hide the other. Success hides this whole view,
     * and neither other state sets it visible again.
     */
    public void setType(LoadingState type) {
        this.state = type;
        if(type == LoadingState.loading) {
            contentLayout.setVisibility(VISIBLE);
            failedLayout.setVisibility(GONE);
        } else if(type == LoadingState.failed) {
            contentLayout.setVisibility(GONE);
            failedLayout.setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }

    public void setOnReloadListener(OnReloadListener reloadListener) {
        this.reloadListener = reloadListener;
    }


    private SafeClickListener retryClickListener = new SafeClickListener() {

        @Override
        protected void onSafeClick(View view) {
            // Retries are ignored while loading, so repeated taps during a reload do not start
            // another.
            if(state == LoadingState.loading) {
                return;
            }
            if(reloadListener != null) {
                reloadListener.onReload();
            }
        }

    };

    /**
     * Left empty; it exists so the panels take clicks.
     */
    @Override
    public void onClick(View view) {
    }
}
