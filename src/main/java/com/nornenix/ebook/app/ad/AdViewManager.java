/*
 * Shows the head of a parsed ad list inside a shelf layout and rotates that list on a timer.
 * showAd parses the list once and schedules one rotation if none is pending. It can also wire a
 * close button, and it places an AdTextView for "swl" entries. rotateRunnable then moves the head
 * to the tail and clears isScheduled, so the next showAd call schedules again. The Handler is
 * static, so every instance posts to the same queue.
 */
package com.nornenix.ebook.app.ad;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.xyz.mobads.sdk.ui.AdTextView;

import java.util.List;

import org.json.JSONObject;

public class AdViewManager {

    /**
     * Parsed on the first showAd call that finds it null; release sets it back to null so the next
     * showAd parses again.
     */
    private List<AdItem> adList;

    private Activity activity;

    private AdTextView adTextView;

    private long switchInterval;

    private static Handler handler = new Handler();

    /**
     * True while a rotation is posted, so repeated showAd calls don't stack rotations.
     */
    private boolean isScheduled;

    public void showAd(View infoView, Activity activity, JSONObject jsonObject, AdConfigManager.InsertAdCloseListener closeListener) {

        LinearLayout adViewLayout = infoView.findViewById(R.id.view_shelf_adview_layout);

        this.activity = activity;

        if (adList == null) {
            adList = AdConfigManager.getInstance().parseAdList(jsonObject);
        }

        if (adList == null || adList.size() == 0) {
            return;
        }

        if (!isScheduled) {

            isScheduled = true;

            switchInterval = AdConfigManager.getInstance().getIntervalMillis(jsonObject);

            handler.removeCallbacks(rotateRunnable);
            handler.postDelayed(rotateRunnable, switchInterval);

        }

        boolean hasCloseFlag = AdConfigManager.getInstance().isCloseFlagSet(jsonObject);

        if (hasCloseFlag) {

            final ImageView closeBt = infoView.findViewById(R.id.adview_close_bt);

            // The close button appears one second after the ad rather than at once.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeBt.setVisibility(View.VISIBLE);
                }
            }, 1000);

            closeBt.setOnClickListener(new SafeClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    if (closeListener != null) {
                        closeListener.onInsertAdClosed(40);
                    }
                }
            });

        }

        try {

            // Only the head is shown; the last rotation decides which entry that is.
            AdItem adItem = this.adList.get(0);

            String adType = adItem.getType();

            String adDesc = adItem.getAdId();

            if ("swl".equals(adType)) {

                adTextView = new AdTextView(this.activity, adDesc);

                adTextView.setTxtGravity(3);

                adTextView.loadAd();

                try {

                    adViewLayout.addView(adTextView);

                    // Keeps just the newly added view: with three children after the add, two are
                    // removed from index 0 and the new last child stays.
                    int childCount = adViewLayout.getChildCount();

                    if (childCount > 1) {

                        int deleteCount = childCount - 1;

                        for (int i = 0; i < deleteCount; i++) {
                            adViewLayout.removeViewAt(0);
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private Runnable rotateRunnable = new Runnable() {
        @Override
        public void run() {

            rotateAdList(0);

            isScheduled = false;

        }
    };

    private void rotateAdList(int index) {

        try {

            if (adList != null) {
                // Moves one entry from the front to the back, so [A, B, C] becomes [B, C, A].
                adList.add(adList.remove(index));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void release() {
        // Clears every pending callback on the shared static handler, including the delayed
        // close-button reveal and those posted by other instances.
        handler.removeCallbacksAndMessages(null);
        adList = null;
    }

}
