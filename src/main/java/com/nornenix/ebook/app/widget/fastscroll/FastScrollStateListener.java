package com.nornenix.ebook.app.widget.fastscroll;

/**
 * Told when the user starts and stops dragging the fast-scroll thumb.
 */
public interface FastScrollStateListener {
    void onScrollStart();

    void onScrollEnd();
}
