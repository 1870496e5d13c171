/*
 * A small working replacement of SwipeBackLayout (me.imid.swipebacklayout.lib), which is not served here:
 * it wraps an activity's window content; a drag that starts at the left edge moves the content to the
 * right, and letting go past a third of the width slides it out and finishes the activity.
 */
package me.imid.swipebacklayout.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SwipeBackLayout extends FrameLayout {

    private Activity activity;
    private View content;
    private boolean enableGesture = true;
    private boolean dragging;
    private float downX;

    public SwipeBackLayout(Context context) {
        super(context);
    }

    public void setEnableGesture(boolean enable) {
        enableGesture = enable;
    }

    /** Moves the activity's window content into this layout. */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        content = decor.getChildAt(0);
        decor.removeView(content);
        addView(content);
        decor.addView(this);
    }

    /** Slides the content out to the right, then finishes the activity. */
    public void scrollToFinishActivity() {
        if (content == null) {
            activity.finish();
            return;
        }
        content.animate().translationX(getWidth()).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (enableGesture && content != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && ev.getX() < 20 * getResources().getDisplayMetrics().density) {
            downX = ev.getX();
            dragging = true;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && dragging && ev.getX() - downX > 0) {
            return true;
        } else if (ev.getActionMasked() != MotionEvent.ACTION_MOVE) {
            dragging = false;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return super.onTouchEvent(ev);
        }
        float dx = Math.max(0, ev.getX() - downX);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                content.setTranslationX(dx);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && dx > getWidth() / 3f) {
                    scrollToFinishActivity();
                } else {
                    content.animate().translationX(0).setDuration(200).setListener(null);
                }
                break;
            default:
                break;
        }
        return true;
    }
}
