/*
 * A small working replacement of the pull-to-refresh layout PtrFrameLayout (com.chanven.lib.cptr), which
 * is not served here. Its one child is the content; when the handler allows it, a downward drag moves the
 * content and the header above it down, and letting go past the header's height starts a refresh, which
 * stays until refreshComplete(). autoRefresh() starts one from code.
 */
package com.chanven.lib.cptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class PtrFrameLayout extends FrameLayout {

    private PtrHandler ptrHandler;
    private View header;
    private boolean refreshing;
    private boolean disableWhenHorizontalMove;
    private boolean dragging;
    private boolean horizontal;
    private float downX;
    private float downY;
    private final int touchSlop;

    public PtrFrameLayout(Context context) {
        this(context, null);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPtrHandler(PtrHandler ptrHandler) {
        this.ptrHandler = ptrHandler;
    }

    /** When on, a drag that is more sideways than down is left to the content (a pager inside). */
    public void disableWhenHorizontalMove(boolean disable) {
        disableWhenHorizontalMove = disable;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** Shows the header and starts a refresh, as a pull released far enough does. */
    public void autoRefresh() {
        if (refreshing) {
            return;
        }
        refreshing = true;
        setOffset(headerHeight());
        onStatus(true, false);
        if (ptrHandler != null) {
            ptrHandler.onRefreshBegin(this);
        }
    }

    /** Ends the refresh: the header goes back up. */
    public void refreshComplete() {
        refreshing = false;
        setOffset(0);
        onStatus(false, true);
    }

    /** The header shown above the content; subclasses give one. */
    protected void setHeaderView(View headerView) {
        header = headerView;
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        header.setVisibility(INVISIBLE);
    }

    /** Told when the state changes, so the header can say what a release would do. */
    protected void onStatus(boolean refreshing, boolean completed) {
    }

    protected void onPulled(boolean releaseToRefresh) {
    }

    /** The content: the child that is not the header. */
    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != header) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private int headerHeight() {
        if (header == null) {
            return 0;
        }
        if (header.getHeight() == 0) {
            header.measure(getWidth() > 0 ? MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            return header.getMeasuredHeight();
        }
        return header.getHeight();
    }

    private void setOffset(float offset) {
        View content = content();
        if (content != null) {
            content.setTranslationY(offset);
        }
        if (header != null) {
            header.setTranslationY(offset - headerHeight());
            header.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View content = content();
        if (content == null || !isEnabled() || refreshing) {
            return super.dispatchTouchEvent(ev);
        }
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                horizontal = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && disableWhenHorizontalMove && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    horizontal = true;
                }
                if (!dragging && !horizontal && dy > touchSlop && ptrHandler != null
                        && ptrHandler.checkCanDoRefresh(this, content, header)) {
                    dragging = true;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragging) {
                    // Half the finger's travel, so the pull feels resisted.
                    float offset = Math.max(0, dy / 2);
                    setOffset(offset);
                    onPulled(offset >= headerHeight());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && dy / 2 >= headerHeight()) {
                        autoRefresh();
                    } else {
                        setOffset(0);
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
