/*
 * Plain stand-in of the xyz ads SDK (com.xyz.mobads.sdk), whose core is not in the repo and which no
 * registry serves. Its views are plain working Android views that show the ads AdManager fetches.
 */
package com.xyz.mobads.sdk.ui.view;

/** Holds the page listener type that the SDK's pagers take. */
public class NoPreloadViewPager {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }
}
