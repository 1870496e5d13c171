package com.nornenix.ebook.app.jobs.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nornenix.ebook.app.AppRunner;
import com.nornenix.ebook.app.ad.AdConfigManager;
import com.nornenix.ebook.app.cache.UserManager;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.utils.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J49: the ad places follow the home config; with no ad served the start goes on; VIP and offline turn them off. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AdPlacesTest {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private AppRunner runner;

    @Before
    public void setUp() throws Exception {
        SpUtils.getInstance().putString("SP_INSTALL_APP_DATE_KEY", String.valueOf(System.currentTimeMillis() - 10 * DAY));
        // a new process: the install age is read when the config manager is made
        java.lang.reflect.Field instance = AdConfigManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AdConfigManager.getInstance().requested = false;
        UserManager.getInstance().setVipInfo(0, "", false);
        SpUtils.getInstance().putBoolean("SP_SELECT_GENDER_KEY", true);
        GenderManager.getInstance().saveGender(true);
        runner = new AppRunner();
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    @Test
    public void adPlacesFollowTheConfigAndStepAsideForVipOfflineAndMissingAds() throws Exception {
        runner.launch();
        // the splash slot asks the ad network, which has no ad: the start goes on
        assertTrue(runner.runUntil(MainActivity.class, 10000));
        AdConfigManager ads = AdConfigManager.getInstance();
        assertTrue(ads.isOpenConfigShown());
        assertTrue(ads.isShelfBannerShown());
        assertTrue(ads.isBottomBannerShown());
        assertFalse("a slot without items stays off", ads.isDetailBannerShown());
        assertTrue(ads.getBannerHeightPx() > 0);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(ads.isShelfBannerShown());
        assertEquals(0, ads.getBannerHeightPx());
        shadowOf(cm).setActiveNetworkInfo(online);

        ads.bottomBannerDisabled = true;
        assertFalse("a closed place stays hidden for the session", ads.isBottomBannerShown());
        ads.bottomBannerDisabled = false;

        UserManager.getInstance().setVipInfo(1, "VIP1", false);
        runner.launch();
        assertTrue(runner.runUntil(MainActivity.class, 10000));
        assertFalse(ads.isOpenConfigShown());
        assertFalse(ads.isShelfBannerShown());
    }
}
