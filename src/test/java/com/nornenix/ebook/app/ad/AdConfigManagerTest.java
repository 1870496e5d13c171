/*
 * Feeds AdConfigManager a cached home config and checks what it derives from it. The config is
 * stored as a CacheBean under the default URL with a fresh timestamp. load sets the install date,
 * replaces the cache entry, calls loadConfig on a plain activity, and waits until the callback has
 * added its answer to answers. One test expects ads on with adswitch 1 ten days after install. The
 * other expects them off with adswitch 0, and also with adswitch 1 two days after install.
 */
package com.nornenix.ebook.app.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.presenter.LocalServer;
import com.nornenix.ebook.app.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The home config that the start loads (here from its cache, as when the config host cannot be
 * reached) decides which ad slots show, with which items and intervals.
 */
@RunWith(RobolectricTestRunner.class)
public class AdConfigManagerTest {
    /**
     * One day in milliseconds, used for install dates 10 * DAY and 2 * DAY in the past.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Collects each boolean the load callback passes; it is shared across load calls, so the
     * second test clears it before loading again.
     */
    private final List<Boolean> answers = new ArrayList<>();

    private AdConfigManager load(int adSwitch, long installedAt) throws Exception {
        SpUtils.getInstance().putString("SP_INSTALL_APP_DATE_KEY", String.valueOf(installedAt));
        // Deleting the old entry first leaves one cache row for the URL, so each load reads only
        // the config written here.
        DataSupport.deleteAll(CacheBean.class, "url = ?", ServerUrls.getDefaultUrl());
        CacheBean cached = new CacheBean();
        cached.setUrl(ServerUrls.getDefaultUrl());
        // The config has adswitch as given, swladtimer 0.5, an open slot with interval 5 and two
        // items, and a bottom banner with close 1 and an empty list; it sets no shelf native slot.
        cached.setData("{\"data\":{\"adswitch\":" + adSwitch + ",\"swladtimer\":\"0.5\","
                + "\"open\":{\"Interval\":5,\"list\":[{\"adpt\":\"swl\",\"adid\":\"z1\"},"
                + "{\"adpt\":\"gleins\",\"adid\":\"u2\",\"adidmiddle\":\"m2\"}]},"
                + "\"bannerbottom\":{\"close\":\"1\",\"list\":[]}}}");
        cached.setTime(System.currentTimeMillis());
        cached.save();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdConfigManager config = new AdConfigManager();
        config.loadConfig(activity, answers::add);
        // loadConfig answers asynchronously, so the test waits for the callback before reading the
        // config.
        LocalServer.waitFor(() -> !answers.isEmpty());
        return config;
    }

    @Test
    public void homeConfigSwitchesAdsOnAndGivesEachSlotItsItemsAndIntervals() throws Exception {
        AdConfigManager config = load(1, System.currentTimeMillis() - 10 * DAY);

        assertEquals("[true]", answers.toString());
        assertTrue(config.requested);
        assertTrue(config.isOpenConfigShown());
        List<AdItem> items = config.parseAdList(config.getOpenConfig());
        assertEquals(2, items.size());
        // The gleins item's adidmiddle comes back through getImageUrl.
        assertEquals("gleins", items.get(1).getType());
        assertEquals("u2", items.get(1).getAdId());
        assertEquals("m2", items.get(1).getImageUrl());
        // Skipping gleins leaves only the swl item, whose adid reads through getZoneid.
        List<AdItem> splash = config.parseAdListSkipGleins(config.getOpenConfig());
        assertEquals(1, splash.size());
        assertEquals("z1", splash.get(0).getZoneid());
        // Interval 5 reads as 5000 ms, and swladtimer 0.5 as 0.5 * 60 * 60 * 1000 = 1800000 ms.
        assertEquals(5000L, config.getIntervalMillis(config.getOpenConfig()));
        assertEquals(1800000L, config.swlAdIntervalMillis);
        // an empty list hides the slot; its close flag still reads
        assertFalse(config.isBottomBannerShown());
        assertTrue(config.isCloseFlagSet(config.getBottomBannerConfig()));
        assertNull(config.getShelfNativeConfig());
        assertTrue(config.getBannerHeightPx() > 0);
    }

    @Test
    public void adsStayOffWhenTheServerSwitchIsOffOrInTheFirstDaysAfterInstall() throws Exception {
        AdConfigManager off = load(0, System.currentTimeMillis() - 10 * DAY);
        assertEquals("[false]", answers.toString());
        assertFalse(off.isOpenConfigShown());
        // With ads off, the banner height is 0.
        assertEquals(0, off.getBannerHeightPx());

        answers.clear();
        AdConfigManager fresh = load(1, System.currentTimeMillis() - 2 * DAY);
        // Waits again for the open slot to report hidden, rather than assuming it already does
        // once the callback has answered.
        LocalServer.waitFor(() -> !fresh.isOpenConfigShown());
        assertFalse(fresh.isOpenConfigShown());
        assertFalse(fresh.isInsertAdSwitchOn());
    }
}
