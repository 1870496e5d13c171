/*
 * Holds two RecyclerView decorations. GridItemDecoration reserves dividerSize after each body
 * item, at the bottom in vertical layouts and at the right in horizontal ones, and paints a solid
 * colour bar there in onDrawOver. The bar spans the parent's padded width or height, less the
 * start and end insets. When the adapter is a BaseListAdapter, its header and footer counts mark
 * rows that get no bar unless drawHeadersFooters is true. drawLast decides the bar under the last
 * body item. The nested DividerBuilder instead strokes the chosen edges of each child cell.
 */
package com.nornenix.ebook.app.widget.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import com.nornenix.ebook.app.adapter.holder.BaseListAdapter;

public class GridItemDecoration extends RecyclerView.ItemDecoration {

    private ColorDrawable divider;
    /**
     * Used directly as pixels, both for the offset and for the bar's thickness.
     */
    private int dividerSize;
    /**
     * Trims the start of each bar, at the left when vertical and at the top when horizontal.
     */
    private int startInset;
    private int endInset;
    /**
     * When false, the last body item gets no bar drawn, though getItemOffsets still reserves its
     * space.
     */
    private boolean drawLast = true;
    private boolean drawHeadersFooters = false;

    public GridItemDecoration(int color, int dividerSize, int startInset, int endInset) {
        this.divider = new ColorDrawable(color);
        this.dividerSize = dividerSize;
        this.startInset = startInset;
        this.endInset = endInset;
    }

    public void setDrawLast(boolean drawLast) {
        this.drawLast = drawLast;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int childPosition = parent.getChildAdapterPosition(view);
        int headerCount = 0;
        int footerCount = 0;
        // Other adapters count as having no headers or footers.
        if (parent.getAdapter() instanceof BaseListAdapter) {
            headerCount = ((BaseListAdapter) parent.getAdapter()).getHeaderCount();
            footerCount = ((BaseListAdapter) parent.getAdapter()).getFooterCount();
        }
        // Used when the layout manager is none of the three checked types.
        int orientation = OrientationHelper.HORIZONTAL;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof StaggeredGridLayoutManager)
            orientation = ((StaggeredGridLayoutManager) layoutManager).getOrientation();
        else if (layoutManager instanceof GridLayoutManager)
            orientation = ((GridLayoutManager) layoutManager).getOrientation();
        else if (layoutManager instanceof LinearLayoutManager)
            orientation = ((LinearLayoutManager) layoutManager).getOrientation();
        // Example: with 1 header, 1 footer and 10 items, positions 1 to 8 get an offset, while
        // positions 0 and 9 get none unless drawHeadersFooters is set.
        if ((childPosition >= headerCount && childPosition < (parent.getAdapter().getItemCount() - footerCount)) || drawHeadersFooters) {
            if (orientation == OrientationHelper.VERTICAL)
                outRect.bottom = dividerSize;
            else
                outRect.right = dividerSize;
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int headerCount = 0;
        int size;
        if (parent.getAdapter() instanceof BaseListAdapter) {
            headerCount = ((BaseListAdapter) parent.getAdapter()).getHeaderCount();
            ((BaseListAdapter) parent.getAdapter()).getFooterCount();
            // For a BaseListAdapter, the count comes from getCount rather than getItemCount.
            size = ((BaseListAdapter) parent.getAdapter()).getCount();
        } else {
            size = parent.getAdapter().getItemCount();
        }
        // Shifted by the header count so that size - 1 is compared with adapter positions; with 2
        // headers and a count of 5, positions 2 to 5 always get a bar and position 6 gets one only
        // if drawLast is set.
        size = headerCount + size;
        // Zero equals OrientationHelper.HORIZONTAL, matching the default in getItemOffsets.
        int orientation = 0;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof StaggeredGridLayoutManager)
            orientation = ((StaggeredGridLayoutManager) layoutManager).getOrientation();
        else if (layoutManager instanceof GridLayoutManager)
            orientation = ((GridLayoutManager) layoutManager).getOrientation();
        else if (layoutManager instanceof LinearLayoutManager)
            orientation = ((LinearLayoutManager) layoutManager).getOrientation();

        int startPoint;
        int endPoint;
        // Vertical lists get bars across the width; horizontal lists get bars down the height.
        if (orientation == OrientationHelper.VERTICAL) {
            startPoint = parent.getPaddingLeft() + startInset;
            endPoint = parent.getWidth() - parent.getPaddingRight() - endInset;
        } else {
            startPoint = parent.getPaddingTop() + startInset;
            endPoint = parent.getHeight() - parent.getPaddingBottom() - endInset;
        }
        // Only attached children are visited, so only on-screen items are drawn.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int childPosition = parent.getChildAdapterPosition(child);
            if ((childPosition >= headerCount && childPosition < size - 1) || (childPosition == size - 1 && drawLast) || ((childPosition < headerCount || childPosition >= size) && drawHeadersFooters)) {
                if (orientation == OrientationHelper.VERTICAL) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The bar starts below the child's bottom margin, matching the space that
                    // getItemOffsets reserves.
                    int top = child.getBottom() + params.bottomMargin;
                    int bottom = top + dividerSize;
                    divider.setBounds(startPoint, top, endPoint, bottom);
                    divider.draw(c);
                } else {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // In horizontal layouts the bar starts right of the child's right margin and
                    // is dividerSize wide.
                    int left = child.getRight() + params.rightMargin;
                    int right = left + dividerSize;
                    divider.setBounds(left, startPoint, right, endPoint);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * Builds a decoration that outlines each cell of a grid: the chosen edges of every child are
     * drawn in the colour and size given, the horizontal ones inset by the margins.
     */
    public static class DividerBuilder {
        private int color;
        /**
         * Lines are 1 px thick unless setSize is called.
         */
        private int size = 1;
        private int marginLeft;
        private int marginRight;
        private boolean showLeft;
        private boolean showRight;
        private boolean showTop;
        private boolean showBottom;

        public DividerBuilder(Context context) {
        }

        public DividerBuilder setColor(int color) { this.color = color; return this; }

        public DividerBuilder setSize(int size) { this.size = size; return this; }

        public DividerBuilder setMarginLeft(int marginLeft) { this.marginLeft = marginLeft; return this; }

        public DividerBuilder setMarginRight(int marginRight) { this.marginRight = marginRight; return this; }

        public DividerBuilder setShowLeft(boolean showLeft) { this.showLeft = showLeft; return this; }

        public DividerBuilder setShowRight(boolean showRight) { this.showRight = showRight; return this; }

        public DividerBuilder setShowTop(boolean showTop) { this.showTop = showTop; return this; }

        public DividerBuilder setShowBottom(boolean showBottom) { this.showBottom = showBottom; return this; }

        /**
         * The colour is fixed here when the drawable is made, but the size, margins and show flags
         * are read from this builder on every draw, so setter calls after build still change how
         * the lines look.
         */
        public RecyclerView.ItemDecoration build() {
            final ColorDrawable line = new ColorDrawable(color);
            return new RecyclerView.ItemDecoration() {
                @Override
                public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        View child = parent.getChildAt(i);
                        // Edges come from the child's layout bounds; no offsets are reserved, so
                        // each line is painted over the child's own edge pixels.
                        int l = child.getLeft(), t = child.getTop(), r = child.getRight(), b = child.getBottom();
                        // Example: a child spanning x 0 to 300, with both margins 16 and size 2,
                        // gets a top line from x 16 to 284 and y t to t+2.
                        if (showTop) { line.setBounds(l + marginLeft, t, r - marginRight, t + size); line.draw(c); }
                        if (showBottom) { line.setBounds(l + marginLeft, b - size, r - marginRight, b); line.draw(c); }
                        // Side lines use the full child height and ignore the left and right
                        // margins.
                        if (showLeft) { line.setBounds(l, t, l + size, b); line.draw(c); }
                        if (showRight) { line.setBounds(r - size, t, r, b); line.draw(c); }
                    }
                }
            };
        }
    }
}
