/*
 * Swaps the plain list for a FastScrollRecyclerView: the parent's constructor builds the list
 * through createRecyclerView, and getRecyclerView returns it with that type.
 */
package com.nornenix.ebook.app.widget.easyrv;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.nornenix.ebook.app.widget.fastscroll.FastScrollRecyclerView;

/**
 * EasyRecyclerView whose list has a fast-scroll thumb (long chapter lists).
 */
public class EasyFastScrollRecyclerView extends EasyRecyclerView {

    public EasyFastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public EasyFastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected RecyclerView createRecyclerView(Context context) {
        // Runs during the parent's constructor, before this class's own constructor body.
        return new FastScrollRecyclerView(context);
    }

    @Override
    public FastScrollRecyclerView getRecyclerView() {
        return (FastScrollRecyclerView) recyclerView;
    }
}
