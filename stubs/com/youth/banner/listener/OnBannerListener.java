/*
 * A small working replacement of the banner library's click listener (com.youth.banner.listener), which is
 * not served here: told the position (from 0) of the image that was tapped.
 */
package com.youth.banner.listener;

public interface OnBannerListener {

    void OnBannerClick(int position);
}
