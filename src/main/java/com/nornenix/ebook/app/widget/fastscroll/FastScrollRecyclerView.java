/*
 * Draws a thumb over the list and turns presses near the right edge into jumps.
 * onInterceptTouchEvent claims the gesture and sets dragging; onTouchEvent then scrolls a
 * LinearLayoutManager to the item at the finger's height until the finger lifts, and the state
 * listener hears the start and the end. The thumb only appears, and a drag only starts, when the
 * content is taller than the view.
 */
package com.nornenix.ebook.app.widget.fastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

/**
 * RecyclerView with a thumb on its right edge: dragging the thumb jumps through the list in
 * proportion to the drag.
 */
public class FastScrollRecyclerView extends RecyclerView {

    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int thumbWidth;
    private final int thumbHeight;
    private boolean dragging;
    private FastScrollStateListener stateListener;

    public FastScrollRecyclerView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        thumbWidth = Math.round(8 * density);
        thumbHeight = Math.round(48 * density);
        thumbPaint.setColor(0x88888888);
    }

    public void setStateChangeListener(FastScrollStateListener listener) {
        stateListener = listener;
    }

    private float thumbTop() {
        // With a scroll range of 3000, an extent of 1000 and an offset of 500, the fraction is 500
        // / 2000 = 0.25; in a 1000-pixel view with a 96-pixel thumb, the top is 226.
        int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
        float fraction = range <= 0 ? 0 : (float) computeVerticalScrollOffset() / range;
        return fraction * (getHeight() - thumbHeight);
    }

    @Override
    public void draw(Canvas c) {
        // Drawn after the list itself, so the thumb sits on top of the rows.
        super.draw(c);
        if (computeVerticalScrollRange() > getHeight()) {
            float top = thumbTop();
            c.drawRect(getWidth() - thumbWidth, top, getWidth(), top + thumbHeight, thumbPaint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // The grab band is three thumb widths wide and runs the full height, so a press anywhere
        // along the right edge starts a drag.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && e.getX() >= getWidth() - 3 * thumbWidth
                && computeVerticalScrollRange() > getHeight()) {
            dragging = true;
            if (stateListener != null) {
                stateListener.onScrollStart();
            }
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!dragging) {
            return super.onTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
            // The intercepted press itself arrives here, so a press jumps even before any move.
            case MotionEvent.ACTION_DOWN:
                if (getAdapter() != null && getLayoutManager() instanceof LinearLayoutManager) {
                    float fraction = Math.max(0, Math.min(1, e.getY() / getHeight()));
                    // With 200 items, a finger at half height gives round(0.5 × 199) = 100, which
                    // is then scrolled to the top edge.
                    int position = Math.round(fraction * (getAdapter().getItemCount() - 1));
                    ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (stateListener != null) {
                    stateListener.onScrollEnd();
                }
                break;
            default:
                break;
        }
        return true;
    }
}
