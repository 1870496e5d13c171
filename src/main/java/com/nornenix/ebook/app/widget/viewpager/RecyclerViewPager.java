/*
 * Pages through an adapter's items, one item per page. Horizontally a PagerSnapHelper snaps one
 * page per fling; vertically the list scrolls freely. Page changes reach the OnPageChangeListener
 * through selectPage, which scrollToPosition and each return to idle call; it fires onPageSelected
 * only when the settled page differs from the last one notified. During a vertical scroll,
 * onScrolled reports each new top page through onPageScrolled. A drag that ends against either end
 * of the list also fires onScrollToEnd or onScrollToStart.
 */
package com.nornenix.ebook.app.widget.viewpager;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 阅读页列表: 每一项为一页, 左右翻页时一次滑动一页, 上下滚动时连续滚动
 */
public class RecyclerViewPager extends RecyclerView {

    public enum ViewPagerType {
        horizontal, vertical
    }

    public interface OnPageChangeListener {
        /**
         * 停在新的一页; isBottom 为已到列表末尾, isPrevious 为向前翻
         */
        void onPageSelected(int currentPosition, boolean isBottom, boolean isPrevious);

        /**
         * 滚动中顶部的页变化
         */
        void onPageScrolled(int dir);

        void onScrollToEnd();

        void onScrollToStart();
    }

    private ViewPagerType viewPagerType = ViewPagerType.horizontal;
    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private OnPageChangeListener pageChangeListener;
    /**
     * The page the view is on, set by selectPage and, during a vertical scroll, by onScrolled; it
     * is -1 after setAdapter until a page settles.
     */
    private int currentPosition = -1;
    /** 最近一次通知选中的页 */
    private int selectedPosition = -1;
    /** 控制器重建列表期间为 true, 此时不接受手势滚动 */
    private boolean scrollEnabled;
    /** 朗读中不接受手势滚动 */
    private boolean voice;
    /** 相邻页的跳转使用平滑滚动(自动翻页) */
    private boolean upSmoothScroll;
    /**
     * Set when a drag starts and cleared at the next idle, so the end and start callbacks fire
     * only for scrolls the user began, including the fling after a drag, and never for
     * programmatic scrolls.
     */
    private boolean userScrolled;

    public RecyclerViewPager(Context context) {
        this(context, null);
    }

    public RecyclerViewPager(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerViewPager(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScrollType(ViewPagerType.horizontal);
    }

    /**
     * A new layout manager starts at offset 0, so the current page is restored; calling super
     * skips the smooth-scroll and notify path of scrollToPosition.
     */
    public void setScrollType(ViewPagerType type) {
        viewPagerType = type;
        int orientation = type == ViewPagerType.horizontal ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL;
        setLayoutManager(new LinearLayoutManager(getContext(), orientation, false));
        // Snapping applies only to horizontal paging; passing null detaches the helper, so
        // vertical scrolling stays continuous.
        snapHelper.attachToRecyclerView(type == ViewPagerType.horizontal ? this : null);
        if (currentPosition >= 0) {
            super.scrollToPosition(currentPosition);
        }
    }

    public ViewPagerType getViewPagerType() {
        return viewPagerType;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void setScrollEnabled(boolean enabled) {
        this.scrollEnabled = enabled;
    }

    public boolean isScrollEnabled() {
        return scrollEnabled;
    }

    public void setVoice(boolean voice) {
        this.voice = voice;
    }

    public void setUpSmoothScroll(boolean upSmoothScroll) {
        this.upSmoothScroll = upSmoothScroll;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        // 新的列表: 下一次跳转一定通知选中
        currentPosition = -1;
        selectedPosition = -1;
    }

    @Override
    public void scrollToPosition(int position) {
        // 新的列表(currentPosition 为 -1)上的跳转不算相邻页
        if (upSmoothScroll && currentPosition >= 0 && Math.abs(position - currentPosition) == 1) {
            // Example: from page 4, a jump to 5 scrolls smoothly. selectPage is not called here;
            // the page is notified when the scroll goes idle in onScrollStateChanged.
            smoothScrollToPosition(position);
            return;
        }
        super.scrollToPosition(position);
        selectPage(position);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // While either flag is set, the list never intercepts touches, so child views still
        // receive them, and onTouchEvent consumes whatever reaches it without scrolling.
        if (scrollEnabled || voice) {
            return false;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (scrollEnabled || voice) {
            return true;
        }
        return super.onTouchEvent(e);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // Only vertical mode reports pages mid-scroll, and only while moving. selectPage compares
        // with selectedPosition, not currentPosition, so onPageSelected still fires once the
        // scroll settles.
        if (viewPagerType == ViewPagerType.vertical && getScrollState() != SCROLL_STATE_IDLE) {
            int position = findPagePosition();
            if (position != NO_POSITION && position != currentPosition) {
                currentPosition = position;
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrolled(position);
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_DRAGGING) {
            userScrolled = true;
        } else if (state == SCROLL_STATE_IDLE) {
            // Each return to idle selects the settled page, whether a drag, a fling or a smooth
            // scroll produced it.
            int position = findPagePosition();
            if (position != NO_POSITION) {
                selectPage(position);
            }
            if (userScrolled && pageChangeListener != null) {
                boolean vertical = viewPagerType == ViewPagerType.vertical;
                // canScroll(1) false means nothing lies further right or down. The end is checked
                // first, so a list that fits entirely on screen reports only onScrollToEnd.
                if (vertical ? !canScrollVertically(1) : !canScrollHorizontally(1)) {
                    pageChangeListener.onScrollToEnd();
                } else if (vertical ? !canScrollVertically(-1) : !canScrollHorizontally(-1)) {
                    pageChangeListener.onScrollToStart();
                }
            }
            userScrolled = false;
        }
    }

    /**
     * 左右翻页取吸附的页, 上下滚动取顶部可见的页
     */
    private int findPagePosition() {
        LayoutManager manager = getLayoutManager();
        if (!(manager instanceof LinearLayoutManager)) {
            return NO_POSITION;
        }
        if (viewPagerType == ViewPagerType.horizontal) {
            View snapView = snapHelper.findSnapView(manager);
            // With no child near the snap point there is no snap view, and NO_POSITION is
            // returned.
            return snapView == null ? NO_POSITION : getChildAdapterPosition(snapView);
        }
        return ((LinearLayoutManager) manager).findFirstVisibleItemPosition();
    }

    /**
     * 停下的页与上次选中的不同时通知选中
     */
    private void selectPage(int position) {
        Adapter adapter = getAdapter();
        // Out-of-range positions, such as 10 on a 10-item adapter, are ignored and change neither
        // position field.
        if (adapter == null || position < 0 || position >= adapter.getItemCount()) {
            return;
        }
        // Set even when no notice follows, so a repeated jump to the same page keeps
        // currentPosition in step.
        currentPosition = position;
        if (position == selectedPosition) {
            return;
        }
        // After setAdapter, selectedPosition is -1, so the first selection is never previous.
        // Selected 3 then 2 gives isPrevious true; 3 then 4 gives false.
        boolean isPrevious = position < selectedPosition;
        selectedPosition = position;
        if (pageChangeListener != null) {
            // With 10 items, only position 9 is the bottom.
            boolean isBottom = position == adapter.getItemCount() - 1;
            pageChangeListener.onPageSelected(position, isBottom, isPrevious);
        }
    }
}
