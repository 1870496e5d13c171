/*
 * Holds the ad placement settings read from a server config and answers, per placement, whether an
 * ad may be shown now. loadConfig runs on a background executor. It fetches the JSON, reads the
 * global ad switch and the channel hosts, and then hands the "data" object to applyConfig, which
 * stores one JSON object per placement. Last, it posts to the UI thread to start the ad SDK and
 * tell the listener. Each isXShown check joins an optional local disabled flag, a non-empty "list"
 * array in that placement's config, and canShowAds. canShowAds needs the network, the server
 * switch, and an install older than a week.
 */
package com.nornenix.ebook.app.ad;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.nornenix.ebook.app.app.AppContext;
import com.nornenix.ebook.app.app.ServerUrls;
import com.nornenix.ebook.app.cache.AppHelper2;
import com.nornenix.ebook.app.cache.UserManager;
import com.nornenix.ebook.app.net.client.HttpHelper;
import com.nornenix.ebook.app.ui.book.ThreadTaskExecutor;
import com.nornenix.ebook.app.utils.AppUtils;
import com.nornenix.ebook.app.utils.DensityUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SpUtils;
import com.nornenix.ebook.app.utils.date.DateUtils;
import com.xyz.mobads.sdk.AdManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdConfigManager {
    /**
     * Public flags callers can set to turn one placement off locally; each is tested first in its
     * isXShown method, before the server list, and only ten placements have such a flag.
     */
    public boolean homeBannerDisabled;
    public boolean homeBanner2Disabled;
    public boolean shelfBannerDisabled;
    public boolean readOverBannerDisabled;
    public boolean shelfNativeDisabled;
    public boolean insertRectDisabled;
    public boolean coverDisabled;
    public boolean bottomBannerDisabled;
    public boolean shudanBannerDisabled;
    public boolean detailBannerDisabled;
    /**
     * Set to true at the start of every loadConfig background run, before the fetch, so it reads
     * true even when the fetch then fails.
     */
    public boolean requested;
    /**
     * Interval for clearing AdManager's cached ads, derived from "swladtimer" in hours; zero means
     * no timer is started.
     */
    public long swlAdIntervalMillis;
    /**
     * Shared instance that callers reach through getInstance.
     */
    private static AdConfigManager instance;
    private String swlSdkHost;
    /**
     * Stays false until loadConfig reads adswitch == 1 for a non-VIP user, or setAdSwitch sets it;
     * every show check depends on it through isSwitchOn.
     */
    private boolean adSwitchOn = false;
    /**
     * True while the first-run timestamp is under 8 days old; while true, isSwitchOn returns false
     * for every placement.
     */
    private boolean installedRecently;
    /**
     * The "data" object of the last fetched response; it stays null until a fetch yields one, and
     * a later failed fetch leaves the earlier value in place.
     */
    private JSONObject dataConfig;
    /**
     * Each placement field below holds the server object for one slot, whose "list" array names
     * the ad entries; applyConfig sets a field to null when its key is absent.
     */
    private JSONObject shelfBannerConfig;
    private JSONObject shelfTextLinkConfig;
    private JSONObject searchNativeConfig;
    private JSONObject categoryListConfig;
    private JSONObject topWeekConfig;
    private JSONObject shelfNativeConfig;
    private JSONObject coverConfig;
    private JSONObject homeBannerConfig;
    private JSONObject homeBanner2Config;
    private JSONObject bottomBannerConfig;
    private JSONObject detailBannerConfig;
    private JSONObject binfoLast1Config;
    private JSONObject binfoLast2Config;
    private JSONObject binfoLast3Config;
    private JSONObject readOverBannerConfig;
    private JSONObject lastCoverConfig;
    private JSONObject shudanListConfig;
    private JSONObject insertRectConfig;
    private JSONObject textLinkConfig;
    private JSONObject insertPageReadOverConfig;
    private JSONObject openConfig;
    private JSONObject footprintConfig;
    private JSONObject shudanBannerConfig;

    /**
     * Stores the first-run time in preferences once and derives installedRecently on a background
     * thread, so until that task finishes the field keeps its default false.
     */
    public AdConfigManager() {
        ThreadTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Only the first run writes the key, so later launches keep measuring from the
                // original install time.
                if (!SpUtils.getInstance().contains("SP_INSTALL_APP_DATE_KEY")) {
                    SpUtils.getInstance().putString("SP_INSTALL_APP_DATE_KEY", String.valueOf(System.currentTimeMillis()));
                }
                String s = SpUtils.getInstance().getString("SP_INSTALL_APP_DATE_KEY", String.valueOf(System.currentTimeMillis()));
                long l = Long.parseLong(s);
                int daysBetween = DateUtils.daysBetween(l, System.currentTimeMillis());
                // Example: a stored time 7 days back gives 7 < 8, still recent; 8 days gives false
                // and ads may show; the absolute value makes a negative day count compare by its
                // size.
                installedRecently = Math.abs(daysBetween) < 8;
            }
        });
    }

    public static AdConfigManager getInstance() {
        // Double-checked: the unsynchronized test skips the lock once the instance exists, and the
        // inner test stops two threads that both passed the first test from each building one.
        if (null == instance) {
            synchronized (AdConfigManager.class) {
                if (null == instance) {
                    instance = new AdConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * Both conditions must hold: the app is not a recent install and the server switch is on.
     */
    private boolean isSwitchOn() {
        return !installedRecently && adSwitchOn;
    }

    /**
     * No network returns false before the switch is even read, so no placement shows offline.
     */
    private boolean canShowAds() {
        if (!ResourceUtils.isNetworkAvailable(AppContext.getInstance())) {
            return false;
        }
        return isSwitchOn();
    }

    public void setAdSwitch(boolean switchOn) {
        this.adSwitchOn = switchOn;
    }

    public JSONObject getBottomBannerConfig() {
        return bottomBannerConfig;
    }

    /**
     * Same pattern as the other isXShown methods: local flag, then a non-empty server list, then
     * network and switch; with && the later checks run only when the earlier pass.
     */
    public boolean isBottomBannerShown() {
        return !bottomBannerDisabled
                && hasAdList(bottomBannerConfig)
                && canShowAds();
    }

    public JSONObject getDetailBannerConfig() {
        return detailBannerConfig;
    }

    public boolean isDetailBannerShown() {
        return !detailBannerDisabled
                && hasAdList(detailBannerConfig)
                && canShowAds();
    }

    public boolean isBinfoLast1Shown() {
        return hasAdList(binfoLast1Config) && canShowAds();
    }

    public JSONObject getBinfoLast1Config() {
        return binfoLast1Config;
    }

    public boolean isBinfoLast2Shown() {
        return hasAdList(binfoLast2Config) && canShowAds();
    }

    public JSONObject getBinfoLast2Config() {
        return binfoLast2Config;
    }

    public boolean isBinfoLast3Shown() {
        return hasAdList(binfoLast3Config) && canShowAds();
    }

    public JSONObject getBinfoLast3Config() {
        return binfoLast3Config;
    }

    public JSONObject getShelfBannerConfig() {
        return shelfBannerConfig;
    }

    public JSONObject getShelfTextLinkConfig() {
        return shelfTextLinkConfig;
    }

    public boolean isShelfBannerShown() {
        // The shelf banner counts as available when either the text-link config or the banner
        // config has entries.
        return !shelfBannerDisabled
                && (hasAdList(shelfTextLinkConfig) || hasAdList(shelfBannerConfig))
                && canShowAds();
    }

    public JSONObject getShelfNativeConfig() {
        return shelfNativeConfig;
    }

    public boolean isShelfNativeShown() {
        return !shelfNativeDisabled
                && hasAdList(shelfNativeConfig)
                && canShowAds();
    }

    public JSONObject getCoverConfig() {
        return coverConfig;
    }

    public boolean isCoverShown() {
        return !coverDisabled
                && hasAdList(coverConfig)
                && canShowAds();
    }

    public JSONObject getOpenConfig() {
        return openConfig;
    }

    public boolean isOpenConfigShown() {
        return hasAdList(openConfig) && canShowAds();
    }

    public boolean isSearchNativeShown() {
        return hasAdList(searchNativeConfig) && canShowAds();
    }

    public JSONObject getSearchNativeConfig() {
        return searchNativeConfig;
    }

    public boolean isCategoryListShown() {
        return hasAdList(categoryListConfig) && canShowAds();
    }

    public JSONObject getCategoryListConfig() {
        return categoryListConfig;
    }

    public boolean isTopWeekShown() {
        return hasAdList(topWeekConfig) && canShowAds();
    }

    public JSONObject getTopWeekConfig() {
        return topWeekConfig;
    }

    public boolean isFootprintShown() {
        return hasAdList(footprintConfig) && canShowAds();
    }

    public JSONObject getFootprintConfig() {
        return footprintConfig;
    }

    public JSONObject getHomeBannerConfig() {
        return homeBannerConfig;
    }

    public boolean isHomeBannerShown() {
        return !homeBannerDisabled
                && hasAdList(homeBannerConfig) && canShowAds();
    }

    public JSONObject getHomeBanner2Config() {
        return homeBanner2Config;
    }

    public boolean isHomeBanner2Shown() {
        return !homeBanner2Disabled
                && hasAdList(homeBanner2Config) && canShowAds();
    }

    public boolean isInsertAdSwitchOn() {
        // Unlike the isXShown checks, this needs neither network nor a placement list, only the
        // install age and the server switch.
        return isSwitchOn();
    }

    public boolean isTextLinkAdSwitchOn() {
        return isSwitchOn();
    }

    public JSONObject getReadOverBannerConfig() {
        return readOverBannerConfig;
    }

    public boolean isReadOverBannerShown() {
        return !readOverBannerDisabled
                && hasAdList(readOverBannerConfig) && canShowAds();
    }

    public JSONObject getLastCoverConfig() {
        return lastCoverConfig;
    }

    public boolean isLastCoverShown() {
        return hasAdList(lastCoverConfig) && canShowAds();
    }

    public JSONObject getInsertPageReadOverConfig() {
        return insertPageReadOverConfig;
    }

    public boolean isInsertPageReadOverShown() {
        return hasAdList(insertPageReadOverConfig) && canShowAds();
    }

    public JSONObject getShudanBannerConfig() {
        return shudanBannerConfig;
    }

    public boolean isShudanBannerShown() {
        return !shudanBannerDisabled
                && hasAdList(shudanBannerConfig)
                && canShowAds();
    }

    public boolean isShudanListShown() {
        return hasAdList(shudanListConfig) && canShowAds();
    }

    public JSONObject getShudanListConfig() {
        return shudanListConfig;
    }

    /**
     * Height to reserve for a banner: 50 dp in pixels when ads can show, else 0 so the reserved
     * space collapses.
     */
    public int getBannerHeightPx() {
        if (canShowAds()) {
            return DensityUtils.dpToPx(50.0F);
        }
        return 0;
    }

    public interface InsertAdCloseListener {
        void onInsertAdClosed(int code);
    }

    public interface AdConfigListener {
        void onConfigLoaded(boolean isAdSwitchOn);
    }

    public void loadConfig(final Context context, final AdConfigListener listener) {
        // Touches the AdManager singleton on the calling thread before any background work starts.
        AdManager.getInstance();
        ThreadTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    requested = true;
                    String homeUrl = ServerUrls.getDefaultUrl();
                    // The default server URL is fetched with HttpHelper's cached JSON call; a null
                    // result skips all parsing below, so the old switch and placements stay as
                    // they were.
                    JSONObject jo = HttpHelper.getJsonCached(homeUrl, true);
                    if (null != jo) {
                        // If the response has no "data" object, optInt below throws on null; the
                        // outer catch takes it, so the switch keeps its old value.
                        dataConfig = jo.optJSONObject("data");
                        int adSwitch = dataConfig.optInt("adswitch");
                        swlSdkHost = dataConfig.optString("swlsdkhost");
                        openConfig = dataConfig.optJSONObject("open");
                        String statHost = dataConfig.optString("imagehost");
                        // The image host is saved to preferences only when non-empty, so an empty
                        // value keeps the one stored before.
                        if (!TextUtils.isEmpty(statHost)) {
                            SpUtils.getInstance().putString("SP_IMAGE_SERVICE_ADDRESS_KEY", statHost);
                        }
                        String configHost = dataConfig.optString("bakhost");
                        if (!TextUtils.isEmpty(configHost)) {
                            // "bakhost" is set first as the default; the channel and applist hosts
                            // below may call setChannel again later and so win over it.
                            AppHelper2.getInstance().setChannel(configHost);
                        }
                        try {
                            // channel
                            JSONArray ca = dataConfig.optJSONArray("channel");
                            // Finds the first entry whose "to" equals this build's channel.
                            // Example: bakhost A, a matching channel with inithost B, and an
                            // applist entry for this package with inithost C leave C set last.
                            if (null != ca && ca.length() > 0) {
                                for (int i = 0; i < ca.length(); i++) {
                                    JSONObject c = ca.optJSONObject(i);
                                    if (null != c) {
                                        String channel = AppUtils.getChannel(AppContext.getInstance());
                                        String to = c.optString("to");
                                        String channelHost = c.optString("inithost");
                                        // optString gives an empty string for a missing "to", so
                                        // entries without it match only an empty channel name.
                                        if (to.equals(channel)) {
                                            if (!TextUtils.isEmpty(channelHost)) {
                                                AppHelper2.getInstance().setChannel(channelHost);
                                            }
                                            JSONArray applistJo = c.optJSONArray("applist");
                                            if (null != applistJo && applistJo.length() > 0) {
                                                String pkg = context.getPackageName();
                                                for (int k = 0; k < applistJo.length(); k++) {
                                                    try {
                                                        // Each applist entry has its own try, so one bad
                                                        // entry does not stop the rest of the loop.
                                                        JSONObject applist = applistJo.optJSONObject(k);
                                                        if (applist == null) {
                                                            continue;
                                                        }
                                                        String to2 = applist.optString("mktpgk");
                                                        if (pkg.equals(to2)) {
                                                            String channelHost2 = applist.optString("inithost");
                                                            if (!TextUtils.isEmpty(channelHost2)) {
                                                                AppHelper2.getInstance().setChannel(channelHost2);
                                                            }
                                                        }
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            }
                                            // only the first matching channel is used
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The switch is set only after the hosts are parsed, and VIP status forces
                        // it off whatever the server sent.
                        adSwitchOn = adSwitch == 1;
                        if (UserManager.getInstance().isVip()) {
                            adSwitchOn = false;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs whenever a "data" object exists, even one left from an earlier call when
                // this fetch failed, so placements are applied again from the last good config.
                if (dataConfig != null) {
                    applyConfig(context, dataConfig);
                }
                try {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The SDK is started before the listener runs, so a listener that
                                // sees true finds it already set up; with the switch off the SDK
                                // is not started.
                                if (adSwitchOn) {
                                    try {
                                        AppContext.getInstance().initAdSdk(swlSdkHost);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (listener != null) {
                                    listener.onConfigLoaded(adSwitchOn);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Copies each placement object out of the config and sets up the timer that clears cached ads;
     * any exception is printed and the rest is skipped.
     */
    private void applyConfig(Context context, JSONObject data2) {
        try {
            String bdzKey = data2.optString("bdznkey");
            // Passes the "bdznkey" value and the "discover" object, together with the package
            // name, on to AppHelper2.
            AppHelper2.getInstance().setBdzKey(bdzKey);
            JSONObject dis = data2.optJSONObject("discover");
            AppHelper2.getInstance().parseConfig(context.getPackageName(), dis);
            // Every placement is replaced on each call; a key missing from this config sets its
            // field to null, which makes that isXShown return false.
            shelfBannerConfig = data2.optJSONObject("bannershelf");
            shelfTextLinkConfig = data2.optJSONObject("shelftxtlink");
            searchNativeConfig = data2.optJSONObject("searchnative");
            categoryListConfig = data2.optJSONObject("categorylist");
            topWeekConfig = data2.optJSONObject("topweek");
            shelfNativeConfig = data2.optJSONObject("shelfnative");
            coverConfig = data2.optJSONObject("cover");
            homeBannerConfig = data2.optJSONObject("bannerbshome");
            homeBanner2Config = data2.optJSONObject("bannerbshome2");
            shudanListConfig = data2.optJSONObject("shudanlist");
            bottomBannerConfig = data2.optJSONObject("bannerbottom");
            shudanBannerConfig = data2.optJSONObject("bannershudan");
            detailBannerConfig = data2.optJSONObject("bannerdetail");
            binfoLast1Config = data2.optJSONObject("binfolast1");
            binfoLast2Config = data2.optJSONObject("binfolast2");
            binfoLast3Config = data2.optJSONObject("binfolast3");
            readOverBannerConfig = data2.optJSONObject("bannerreadover");
            lastCoverConfig = data2.optJSONObject("coverlast");
            insertRectConfig = data2.optJSONObject("insertRect");
            textLinkConfig = data2.optJSONObject("textlink");
            insertPageReadOverConfig = data2.optJSONObject("insertPagereadover");
            footprintConfig = data2.optJSONObject("myfootprint");

            try {
                String swlAdTimer = data2.optString("swladtimer");
                if (!TextUtils.isEmpty(swlAdTimer)) {
                    // Hours to milliseconds: "0.5" gives 0.5 × 60 × 60 × 1000 = 1,800,000 ms; a
                    // non-number throws, and the inner catch skips the timer.
                    swlAdIntervalMillis = (long) (Float.parseFloat(swlAdTimer) * 60.0f * 60.0f * 1000.0f);
                }
                // An empty "swladtimer" keeps the earlier interval, so a positive old value still
                // starts a timer here, and each such call starts its own new Timer.
                if (swlAdIntervalMillis > 0) {
                    // First run comes one interval after scheduling, then again every interval,
                    // clearing AdManager's cached ads.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                AdManager.getInstance().clearAdCacheAds();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, swlAdIntervalMillis, swlAdIntervalMillis);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isCloseFlagSet(JSONObject configObject) {
        // Only the exact string "1" counts; a missing key, another value, or a null config gives
        // false.
        return configObject != null && "1".equals(configObject.optString("close"));
    }

    public long getIntervalMillis(JSONObject config) {
        // "Interval" is in seconds: 30 gives 30,000 ms; a missing key or a null config gives 0.
        if (config != null) {
            return config.optLong("Interval", 0L) * 1000L;
        } else {
            return 0L;
        }
    }

    public List<AdItem> parseAdList(JSONObject configObj) {
        // Returns null when the config or its "list" is missing and an empty list when "list" is
        // empty; otherwise one AdItem per entry, in order.
        if (null != configObj) {
            JSONArray adList = configObj.optJSONArray("list");
            if (null != adList) {
                List<AdItem> adItems = new ArrayList<>();
                int len = adList.length();
                for (int i = 0; i < len; i++) {
                    JSONObject adItemJo = adList.optJSONObject(i);
                    String adpt = adItemJo.optString("adpt");
                    String adid = adItemJo.optString("adid");
                    String adidmiddle = adItemJo.optString("adidmiddle");
                    adItems.add(new AdItem(adpt, adid, adidmiddle));
                }
                return adItems;
            }
        }
        return null;
    }

    public List<AdItem> parseAdListSkipGleins(JSONObject configObj) {
        // Same as parseAdList but leaves out entries whose "adpt" is "gleins"; null and empty
        // results follow the same rules.
        if (null != configObj) {
            JSONArray adList = configObj.optJSONArray("list");
            if (null != adList) {
                List<AdItem> adItems = new ArrayList<>();
                int len = adList.length();
                for (int i = 0; i < len; i++) {
                    JSONObject adItemJo = adList.optJSONObject(i);
                    String adpt = adItemJo.optString("adpt");
                    if (!"gleins".equals(adpt)) {
                        String adid = adItemJo.optString("adid");
                        String adidmiddle = adItemJo.optString("adidmiddle");
                        adItems.add(new AdItem(adpt, adid, adidmiddle));
                    }
                }
                return adItems;
            }
        }
        return null;
    }

    public boolean hasAdList(JSONObject configObject) {
        // True only when the config has a "list" array with at least one entry.
        if (configObject != null) {
            if (configObject != null) {
                JSONArray adList = configObject.optJSONArray("list");
                return null != adList && adList.length() > 0;
            }
        }
        return false;
    }
}
