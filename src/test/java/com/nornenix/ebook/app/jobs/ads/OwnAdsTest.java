package com.nornenix.ebook.app.jobs.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.ebook.app.AppRunner;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.jobs.pay.AdPlacesTest;
import com.nornenix.ebook.app.ad.AdConfigManager;
import com.nornenix.ebook.app.ad.AdItem;
import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.activity.WebViewActivity;
import com.nornenix.ebook.app.ui.activity.WelComeActivity;
import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.listener.OnSplashAdListener;
import com.xyz.mobads.sdk.ui.AdSplashView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * J49, the app's own ("swl") ads: the config's zones (open-1, shelf-1, home-1 of stubs/server/data/site.json) get
 * their ads from the stand-in server's /swl/ads (data/ads.json), show them and open their targets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class OwnAdsTest {
    private AppRunner runner;

    @Before
    public void setUp() throws Exception {
        AdPlacesTest.adsOn();
        runner = new AppRunner();
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    @Test
    public void ownAdsShowOnTheSplashShelfAndCityAndOpenTheirTargets() throws Exception {
        String base = runner.server.getBaseUrl();
        Activity welcome = runner.launch();
        AdSplashView splash = until(() -> find(welcome.findViewById(R.id.welcome_ad_layout), AdSplashView.class));
        until(() -> ((ImageView) splash.getChildAt(0)).getDrawable());
        assertEquals("swl-open-1", ((BqAdView) splash.getTag()).getAdid());
        splash.performClick();
        assertEquals(base + "/discover/man.html", browserUrl());
        // the start waits past the countdown while the user is in the browser, and goes on once they are back
        runner.run(4000);
        assertTrue(runner.current() instanceof WelComeActivity);
        runner.controller().pause().resume();
        assertTrue(runner.runUntil(MainActivity.class, 3000));
        Activity main = runner.current();

        // the shelf's native row: the server's ad in the book's place; a tap opens it in the app
        RecyclerView shelf = main.findViewById(R.id.fragment_book_shelf_recyclerview);
        TextView title = until(() -> {
            RecyclerView.ViewHolder row = shelf.findViewHolderForAdapterPosition(0);
            TextView name = row == null ? null : row.itemView.findViewById(R.id.item_book_shlef_grid_name);
            return name != null && name.getText().length() > 0 ? name : null;
        });
        assertEquals("本周新书推荐", title.getText().toString());
        View row = shelf.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_shelf_list_layout).getVisibility());
        row.findViewById(R.id.item_shelf_list_layout).performClick();
        assertTrue(runner.runUntil(WebViewActivity.class, 2000));
        assertEquals(base + "/discover/man.html", runner.current().getIntent().getStringExtra("url"));
        runner.current().finish();

        // the book city's banner: the server's image ad, a tap opens the browser, its close button hides the place
        main.findViewById(R.id.main_book_city_bt).performClick();
        ImageView banner = until(() -> {
            ImageView image = find(main.findViewById(R.id.adview_layout), ImageView.class);
            return image != null && image.getTag() instanceof BqAdView && image.getDrawable() != null ? image : null;
        });
        assertEquals("swl-home-1", ((BqAdView) banner.getTag()).getAdid());
        View place = main.findViewById(R.id.adview_layout);
        banner.performClick();
        assertEquals(base + "/discover/lady.html", browserUrl());
        View close = until(() -> place.findViewById(R.id.adview_close_bt).getVisibility() == View.VISIBLE
                ? place.findViewById(R.id.adview_close_bt) : null);
        close.performClick();
        assertEquals(View.GONE, place.getVisibility());
        assertTrue(AdConfigManager.getInstance().homeBannerDisabled);
        assertFalse(AdConfigManager.getInstance().isHomeBannerShown());
    }

    @Test
    public void splashKeepsItsNextAdUntilTheConfiguredTimeAndAnEmptyZoneTakesTheNoAdPath() throws Exception {
        runner.launch();
        assertTrue(runner.runUntil(MainActivity.class, 10000));
        Activity main = runner.current();
        // the shown splash picked and kept the ad of the next launch
        assertEquals("swl-open-1", until(() -> keptAd("swl-open-1")));

        // a zone that data/ads.json has no ads for ends in the failure, on which the start goes on
        keep(null, 0);
        assertEquals("[failure]", splash(main, "no-such-zone"));

        // a kept ad younger than the config's "swladtimer" (2 h) shows without asking the server, and is replaced
        keep("kept", 60 * 60 * 1000L);
        assertEquals("[success kept]", splash(main, "open-1"));
        until(() -> keptAd("swl-open-1"));
        // an older one is dropped and the zone's ads are fetched again
        keep("kept", 3 * 60 * 60 * 1000L);
        assertEquals("[success swl-open-1]", splash(main, "open-1"));
    }

    /** The id of the splash ad kept for the next launch, if it is the expected one. */
    private static String keptAd(String expected) {
        CacheBean row = DataSupport.where("url = ?", "SP_SHOW_OPEN_ADVIEW_KEY").findFirst(CacheBean.class);
        return row != null && row.getData().contains("\"" + expected + "\"") ? expected : null;
    }

    /** Keeps an ad of that id, made that long ago, as the next launch's splash ad (none for null). */
    private void keep(String adId, long age) {
        DataSupport.deleteAll(CacheBean.class, "url = ?", "SP_SHOW_OPEN_ADVIEW_KEY");
        if (adId != null) {
            CacheBean row = new CacheBean();
            row.setUrl("SP_SHOW_OPEN_ADVIEW_KEY");
            row.setData("{\"adid\":\"" + adId + "\",\"adimg\":\"" + runner.server.getBaseUrl() + "/BookFiles/ads/" + adId + ".png\"}");
            row.setTime(System.currentTimeMillis() - age);
            row.save();
        }
    }

    /** Loads a splash ad of the zone; what its listener heard, and the ad it shows. */
    private String splash(Activity activity, String zone) throws Exception {
        List<String> events = new ArrayList<>();
        AdSplashView view = new AdSplashView(activity, new AdItem("swl", zone, ""), 3000);
        view.setAdViewListener(new OnSplashAdListener() {
            public void onSuccess(String zoneId) { events.add("success " + ((BqAdView) view.getTag()).getAdid()); }
            public void onAdShow() { }
            public void onAdClick() { }
            public void onFailure(ErrorInfo errorInfo) { events.add("failure"); }
            public void onAdDismissed() { }
        });
        view.loadAd();
        until(() -> events.isEmpty() ? null : events);
        return events.toString();
    }

    private String browserUrl() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /** Runs the app until the value is there, at most 10 s. */
    private <T> T until(Supplier<T> value) throws Exception {
        for (int i = 0; i < 40 && value.get() == null; i++) {
            runner.run(250);
        }
        assertNotNull(value.get());
        return value.get();
    }

    private static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), cls);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
