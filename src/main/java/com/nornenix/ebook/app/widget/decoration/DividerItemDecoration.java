/*
 * Draws the theme's listDivider drawable between the items of a RecyclerView laid out as a
 * vertical or horizontal list. Through getItemOffsets it also reserves the drawable's intrinsic
 * height or width after each item. The drawable is read once from the context's styled attributes.
 * The orientation must be one of the two LinearLayoutManager constants, or an
 * IllegalArgumentException is thrown.
 */
package com.nornenix.ebook.app.widget.decoration;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.nornenix.ebook.app.utils.DensityUtils;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    private Drawable divider;
    /**
     * Holds LinearLayoutManager.VERTICAL or HORIZONTAL, and chooses between drawVertical and
     * drawHorizontal and the offset axis.
     */
    private int orientation;

    public DividerItemDecoration(Context context, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        a.recycle();
        setOrientation(orientation);
    }

    public void setOrientation(int orientation) {
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        // Vertical dividers are inset 10 dp from each padded edge of the list.
        final int left = parent.getPaddingLeft() + DensityUtils.dpToPx(10);
        final int right = parent.getWidth() - parent.getPaddingRight() - DensityUtils.dpToPx(10);

        final int childCount = parent.getChildCount();
        // Stops one short of the child count, so no line is drawn after the last attached child,
        // although getItemOffsets still reserves space below it.
        for (int i = 0; i < childCount - 1; i++) {
            final View child = parent.getChildAt(i);
            new RecyclerView(parent.getContext());
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Example: a child ending at y 200 with a bottom margin of 4 and a drawable 2 px high
            // gets a line from y 204 to 206.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        // Horizontal dividers span the list's padded height with no extra inset.
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount - 1; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }
}
