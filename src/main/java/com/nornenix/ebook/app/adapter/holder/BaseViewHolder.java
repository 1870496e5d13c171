package com.nornenix.ebook.app.adapter.holder;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Generic holder; subclasses override bind to fill views from the model.
 */
public abstract class BaseViewHolder<M> extends RecyclerView.ViewHolder {

    /** The layout id. */
    private int layoutId;

    /** The context. */
    protected Context context;

    private SparseArray<View> views = new SparseArray<>();

    /**
     * Lets anonymous subclasses reach the holder's helpers, as TaskDownloadAdapter does.
     */
    protected BaseViewHolder<M> self = this;

    /**
     * Instantiates a new base view holder.
     *
     * @param itemView the item view
     */
    public BaseViewHolder(View itemView) {
        super(itemView);
        this.context = this.itemView.getContext();
    }

    /**
     * Instantiates a new base view holder.
     *
     * @param parent   the parent
     * @param layoutId the layout id
     */
    public BaseViewHolder(ViewGroup parent, @LayoutRes int layoutId) {
        // The item is inflated without attaching it, so the RecyclerView can add it itself while
        // the parent's layout params still apply.
        super(LayoutInflater.from(parent.getContext()) .inflate(layoutId, parent, false));
        this.layoutId = layoutId;
        this.context = itemView.getContext();
    }

    // binding data to every single view
    public void bind(M model) {
    }

    /**
     * Gets the context.
     *
     * @return the context
     */
    protected Context getContext() {
        // The constructors always set context, so this fallback only matters if a subclass clears
        // it.
        if (context == null) {
            context = itemView.getContext();
        }
        return context;
    }

    /**
     * @param viewId
     *            视图的id
     * @return 返回想要的view
     */
    public <V extends View> V getView(int viewId) {
        // Lookups are cached per id; an id that is not found stays null and is searched again next
        // time. The cast is unchecked, so a wrong type fails at the caller.
        View v = views.get(viewId);
        if (v == null) {
            v = itemView.findViewById(viewId);
            views.put(viewId, v);
        }
        return (V) v;
    }

    /**
     * @param viewId
     *            要显示的文本的view
     * @param text
     *            想要显示的文本
     * @return 返回链式调用
     */
    public BaseViewHolder setText2(int viewId, String text) {
        // Unlike CommonViewHolder.setText, this throws when the view is missing.
        TextView view = getView(viewId);
        view.setText(text);
        return this;
    }

    public BaseViewHolder setText(int viewId, String text) {
        return setText2(viewId, text);
    }

    public BaseViewHolder setImageResource(int viewId, int resId) {
        ImageView view = getView(viewId);
        view.setImageResource(resId);
        return this;
    }

}
