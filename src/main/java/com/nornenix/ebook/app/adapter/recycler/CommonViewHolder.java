/*
 * Caches a list row's child views by id, so getView, getTextView, getImageView and both setters
 * share one findView lookup. findView calls findViewById on the first request for an id and keeps
 * what it finds. The setters return the holder, so calls can be chained.
 */
package com.nornenix.ebook.app.adapter.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class CommonViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    private SparseArray<View> views;

    public CommonViewHolder(Context context, final View itemView) {
        super(itemView);
        this.context=context;
        views = new SparseArray<View>();

    }

    private <T extends View> T findView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        // The cast is unchecked, so a view of the wrong type only fails with ClassCastException
        // where the caller uses the result.
        return (T) view;
    }

    public View getView(int viewId){
        return findView(viewId);
    }

    public TextView getTextView(int viewId) {
        return (TextView) getView(viewId);
    }

    public ImageView getImageView(int viewId) {
        return (ImageView) getView(viewId);
    }

    /**
     * A missing view is skipped here, while setImageResource throws on it.
     */
    public CommonViewHolder setText(int viewId, String value) {
        TextView view = findView(viewId);
        if (view != null) {
            view.setText(value);
        }
        return this;
    }

    public CommonViewHolder setImageResource(int viewId, int resId) {
        ImageView view = findView(viewId);
        view.setImageResource(resId);
        return this;
    }
}
