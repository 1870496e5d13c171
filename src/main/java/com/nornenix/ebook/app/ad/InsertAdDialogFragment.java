/*
 * Shows a caller-supplied ad view in a full-screen dialog with a close button. setAdView and
 * setCloseListener may be called before or after the view is made: the fields keep the values and
 * onCreateView applies them. A tap on the close button only calls the listener with a fixed code;
 * the dialog does not dismiss itself.
 */
package com.nornenix.ebook.app.ad;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nornenix.ebook.app.R;

public class InsertAdDialogFragment extends DialogFragment implements View.OnClickListener {

    private LinearLayout adContainer;
    private ImageView closeButton;
    private View adView;
    private AdConfigManager.InsertAdCloseListener closeListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar and a full-screen theme, so the ad can take the whole screen.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Touches outside the content do not cancel the dialog, so closing goes through the close
        // button.
        getDialog().setCanceledOnTouchOutside(false);
        // noinspection ConstantConditions
        View dialogView = inflater.inflate(R.layout.dialog_insert_screen_fragment, container, false);
        Window window = getDialog().getWindow();
        // A transparent background, zero padding and MATCH_PARENT size let the layout fill the
        // screen.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes((WindowManager.LayoutParams) lp);

        adContainer = (LinearLayout) dialogView.findViewById(R.id.adview_layout);
        closeButton = (ImageView) dialogView.findViewById(R.id.adview_close_bt);
        closeButton.setOnClickListener(this);
        // The button is made visible only once a listener exists; otherwise it keeps the layout's
        // own visibility.
        if (closeListener != null) {
            closeButton.setVisibility(View.VISIBLE);
        }

        if (adView != null) {
            // Adding is posted to run after the current layout pass, and removeAllViews first
            // keeps the ad from sitting in the container twice.
            adContainer.post(new Runnable() {
                @Override
                public void run() {
                    adContainer.removeAllViews();
                    adContainer.addView(adView);
                }
            });
        }
        return dialogView;
    }

    public void setAdView(View adView) {
        this.adView = adView;
        // Before the view exists the ad is only stored; afterwards it replaces the container's
        // content at once.
        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer.addView(adView);
        }
    }

    /**
     * Shows the close button: at once if the view exists, else when it is made.
     */
    public void setCloseListener(AdConfigManager.InsertAdCloseListener closeListener) {
        this.closeListener = closeListener;
        if (closeButton !=null) {
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Only the close button acts, and the listener gets the fixed code 42.
        if (id == R.id.adview_close_bt) {
            if (closeListener != null) {
                closeListener.onInsertAdClosed(42);
            }
        }
    }
}
