/*
 * Resizes an activity's content view when the soft keyboard opens or closes. attach builds an
 * instance that hooks a global layout listener onto the first child of android.R.id.content, and
 * that listener is what keeps the instance alive. On the first layout it records the view's
 * height. On later layouts it compares the visible window frame with the root view height. While
 * the keyboard covers more than a quarter of the screen, it sizes the content to the visible area,
 * and otherwise it restores the recorded height.
 */
package com.nornenix.ebook.app.widget;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class SoftKeyboardResizer {

    private int originalHeight;
    private int statusBarHeight;
    private boolean firstLayout = true;
    private View contentView;
    private Activity activity;
    private int lastUsableHeight;
    private FrameLayout.LayoutParams contentParams;

    public static void attach(Activity activity) {
        new SoftKeyboardResizer(activity);
    }

    private SoftKeyboardResizer(Activity activity) {
        int statusBar = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = activity.getResources().getDimensionPixelSize(statusBar);
        this.activity = activity;
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        // The child's layout params are cast to FrameLayout.LayoutParams, since its parent is the
        // content FrameLayout.
        contentView = content.getChildAt(0);
        ViewTreeObserver observer = contentView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (firstLayout) {
                    originalHeight = contentView.getHeight();
                    firstLayout = false;
                }
                resizeContent();
            }
        });
        contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    private void resizeContent() {
        int usableHeight = computeVisibleHeight();
        // lastUsableHeight starts at 0, so the first layout always runs; after that, work is done
        // only when the visible height changes.
        if (usableHeight != lastUsableHeight) {
            int screenHeight = contentView.getRootView().getHeight();
            int heightDiff = screenHeight - usableHeight;
            // Example: a root height of 2000 and a visible height of 1200 give a difference of
            // 800, which is more than 500, so the keyboard counts as shown and the height becomes
            // 1200, plus the status bar height on KitKat and later.
            boolean keyboardShown = (heightDiff > screenHeight / 4);
            if (keyboardShown) {
                int screenUsable;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    screenUsable = screenHeight - heightDiff + statusBarHeight;
                } else {
                    screenUsable = screenHeight - heightDiff;
                }
                contentParams.height = screenUsable;
            } else {
                contentParams.height = originalHeight;
            }
            contentView.requestLayout();
            lastUsableHeight = usableHeight;
        }
    }

    private int computeVisibleHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }
}
