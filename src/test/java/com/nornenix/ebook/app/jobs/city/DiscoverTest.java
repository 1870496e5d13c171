/*
 * Starts the app on the lady channel, checks that the discover tab is enabled and shown, and
 * checks that tapping it loads the lady discover page from the runner's server under the expected
 * title. A pull-to-refresh must then load the same page again and end its refreshing state. The
 * runner is stopped in finally, so it is stopped even when an assertion fails.
 */
package com.nornenix.ebook.app.jobs.city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.chanven.lib.cptr.PtrClassicFrameLayout;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.cache.AppHelper2;
import com.nornenix.ebook.app.widget.browse.ProgressBarWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J15: the discover tab loads the page the home config names, and reloads it on a pull. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DiscoverTest {

    @Test
    public void theDiscoverTabLoadsTheConfiguredPageAndRefreshes() throws Exception {
        City city = new City(false);
        try {
            assertTrue(AppHelper2.getInstance().isEnabled());
            assertTrue(city.main.findViewById(R.id.main_book_discover_bt).isShown());
            city.tap(R.id.main_book_discover_bt);
            ProgressBarWebView web = city.main.findViewById(R.id.fragment_discover_webview);
            String page = city.runner.server.getBaseUrl() + "/discover/lady.html";
            assertEquals(page, shadowOf(web.getWebView()).getLastLoadedUrl());
            assertEquals("发现", ((TextView) city.main.findViewById(R.id.fragment_discover_title_txt)).getText().toString());

            // Blanking the web view first means the later url check can only pass if the refresh
            // itself loaded the page again.
            web.getWebView().loadUrl("about:blank");
            PtrClassicFrameLayout refresh = city.main.findViewById(R.id.fragment_discover_refresh_layout);
            refresh.autoRefresh();
            // Gives the pull refresh 2.5 s to reload the page and end its refreshing state.
            city.runner.run(2500);
            assertEquals(page, shadowOf(web.getWebView()).getLastLoadedUrl());
            assertFalse(refresh.isRefreshing());
        } finally {
            city.runner.stop();
        }
    }
}
