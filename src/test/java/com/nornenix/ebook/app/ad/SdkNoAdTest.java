/*
 * Builds a splash ad view on a bare Robolectric activity and records each listener callback as a
 * string. It then loads the ad and blocks until at least one callback has arrived. At the moment
 * the wait ends, the list must hold exactly one event, a failure, with no show, click or dismissal
 * before it.
 */
package com.nornenix.ebook.app.ad;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.nornenix.ebook.app.presenter.LocalServer;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.listener.OnSplashAdListener;
import com.xyz.mobads.sdk.ui.AdSplashView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * With no ad served, the splash ad reports a failure, on which the start goes on to the main
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkNoAdTest {

    @Test
    public void splashAdWithoutAnAdReportsFailureSoTheStartMovesOn() throws Exception {
        // Each callback appends its own name here, and the list's toString gives the bracketed
        // form compared at the end, e.g. "[failure]".
        final List<String> events = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdSplashView splash = new AdSplashView(activity, new AdItem("swl", "z1", ""), 3000);
        splash.setAdViewListener(new OnSplashAdListener() {
            public void onSuccess(String zoneId) { events.add("success"); }
            public void onAdShow() { events.add("show"); }
            public void onAdClick() { events.add("click"); }
            public void onFailure(ErrorInfo errorInfo) { events.add("failure"); }
            public void onAdDismissed() { events.add("dismissed"); }
        });

        splash.loadAd();
        // LocalServer.waitFor blocks until the list is non-empty, so the assertion runs only after
        // the first callback.
        LocalServer.waitFor(() -> !events.isEmpty());

        assertEquals("[failure]", events.toString());
    }
}
