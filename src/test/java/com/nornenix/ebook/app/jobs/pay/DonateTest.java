/*
 * Tests the donation flow against the test server; in three tests a PaidStore is bound as the
 * billing service, while the unpaid test binds none. setUp clears the ad config's request flag,
 * removes the cached "pem" entry, clears VIP, marks a gender as chosen and stamps the reminder
 * date with the current time; only the last test backdates that stamp. The paid tests launch, log
 * in, open the donation page from the drawer and press buy; the store records the buy request, and
 * its answer is fed back through callOnActivityResult with request code 10001. Outcomes are read
 * from dialog messages, which are polled, and from VIP status, the store's owned items and stored
 * orders.
 */
package com.nornenix.ebook.app.jobs.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.nornenix.ebook.app.AppRunner;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfigManager;
import com.nornenix.ebook.app.bean.PayOrder;
import com.nornenix.ebook.app.cache.AppHelper;
import com.nornenix.ebook.app.cache.DataCache;
import com.nornenix.ebook.app.cache.UserManager;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.activity.PayActivity;
import com.nornenix.ebook.app.ui.activity.WebViewActivity;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.utils.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/** J48: donating from the drawer, with the store unpaid (the stand-in) or paid (a test store), and the launch's part. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DonateTest {
    /**
     * Milliseconds in a day, 86,400,000, used to backdate stamps and to compute the expected no-ad
     * end date.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private AppRunner runner;

    @Before
    public void setUp() throws Exception {
        AdConfigManager.getInstance().requested = false;
        DataCache.getInstance().remove("pem");
        UserManager.getInstance().setVipInfo(0, "", false);
        SpUtils.getInstance().putBoolean("SP_SELECT_GENDER_KEY", true);
        SpUtils.getInstance().putString("SP_SHOW_PURCHASE_DIALOG_DATE_KEY", String.valueOf(System.currentTimeMillis()));
        GenderManager.getInstance().saveGender(true);
        runner = new AppRunner();
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    /**
     * Binds a new PaidStore for the billing bind intent to com.android.vending and gives the test
     * server that store's public key; the returned store lets a test read the buy request and the
     * owned items.
     */
    private PaidStore payingStore() throws Exception {
        PaidStore store = new PaidStore();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        runner.server.setStoreKey(store.keys.getPublic());
        return store;
    }

    /**
     * Login is polled in 200 ms steps, at most 50 times (10 s of run time), before isLoggedIn is
     * asserted.
     */
    private void launchAndLogIn() throws Exception {
        runner.launch();
        assertTrue(runner.runUntil(MainActivity.class, 10000));
        UserManager.getInstance().login("reader", "123456");
        for (int i = 0; i < 50 && !UserManager.getInstance().isLoggedIn(); i++) {
            runner.run(200);
        }
        assertTrue(UserManager.getInstance().isLoggedIn());
    }

    /** From the drawer to the donation page, whose products come from the server. */
    private PayActivity openDonatePage() throws Exception {
        runner.current().findViewById(R.id.main_left_dashang_bt).performClick();
        assertTrue(runner.runUntil(PayActivity.class, 5000));
        RecyclerView products = runner.current().findViewById(R.id.reward_type_recyclerview);
        // The adapter may be missing or empty until the products arrive, so both cases keep the
        // loop going; the page must then list two.
        for (int i = 0; i < 50 && (products.getAdapter() == null || products.getAdapter().getItemCount() == 0); i++) {
            runner.run(200);
        }
        assertEquals(2, products.getAdapter().getItemCount());
        return (PayActivity) runner.current();
    }

    /**
     * Polls up to 50 times, 200 ms of run time apart, every shown dialog for a showing one whose
     * message differs from before, and returns that text; with none it returns before, so the
     * caller's assertEquals fails with it. With before = "" any non-empty message counts.
     */
    private String dialogText(String before) throws Exception {
        for (int i = 0; i < 50; i++) {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView message = dialog.findViewById(R.id.dialog_message);
                if (dialog.isShowing() && message != null && !message.getText().toString().equals(before)) {
                    return message.getText().toString();
                }
            }
            runner.run(200);
        }
        return before;
    }

    /**
     * Formats a string resource with args the way the app does, so expected messages match its own
     * text.
     */
    private String text(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    @Test
    public void unpaidStoreMakesNoPurchaseAndOtherChannelsAndTipsWork() throws Exception {
        launchAndLogIn();
        PayActivity pay = openDonatePage();

        RecyclerView others = pay.findViewById(R.id.pay_other_type_recyclerview);
        // A click on the first row of the other-channels list puts its number on the clipboard.
        others.findViewHolderForAdapterPosition(0).itemView.performClick();
        ClipboardManager clip = (ClipboardManager) pay.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("6222 0000 0000 0000", clip.getText().toString());

        TextView tips = pay.findViewById(R.id.pay_other_des_two_txt);
        Spanned spanned = (Spanned) tips.getText();
        // Calls the first ClickableSpan's onClick with the text view, as a tap on that span would;
        // the intent it starts is then taken from the shadow.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(tips);
        Intent web = shadowOf(pay).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(runner.server.getBaseUrl() + "/v4/kssqgoogle/paydstips.html", web.getStringExtra("url"));

        // No PaidStore is bound in this test, so the buy ends in the failure dialog and VIP stays
        // off.
        pay.findViewById(R.id.pay_bt).performClick();
        assertEquals(text(R.string.google_pay_failed), dialogText(""));
        assertFalse(UserManager.getInstance().isVip());
    }

    @Test
    public void paidPurchaseIsVerifiedConsumedAndShowsTheNoAdTime() throws Exception {
        PaidStore store = payingStore();
        launchAndLogIn();
        PayActivity pay = openDonatePage();

        pay.findViewById(R.id.pay_bt).performClick();
        for (int i = 0; i < 50 && store.lastBuy == null; i++) {
            runner.run(200);
        }
        assertNotNull("the store's buy screen was asked for", store.lastBuy);
        // The first element of the recorded buy request must contain the product id donate_30.
        assertTrue(store.lastBuy[0].contains("donate_30"));
        // Hands the store's buy-screen answer back as an OK result for request code 10001.
        shadowOf(pay).callOnActivityResult(10001, Activity.RESULT_OK, store.buyScreenResult());

        // The expected end of the no-ad time is today plus 180 days as yyyy-MM-dd, the date the
        // success message gives after 免广告至.
        String until = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 180 * DAY));
        assertEquals(text(R.string.google_pay_user_upgrade_vip, "免广告至" + until), dialogText(""));
        runner.run(1000);
        // After success the purchase is consumed, so the store owns nothing, and no PayOrder row
        // is left.
        assertTrue(store.owned.isEmpty());
        assertEquals(0, DataSupport.count(PayOrder.class));
        assertTrue(UserManager.getInstance().isVip());
        assertFalse(AdConfigManager.getInstance().isOpenConfigShown());
    }

    @Test
    public void purchaseWhoseAnswerWasLostIsRestoredAtTheNextLaunch() throws Exception {
        PaidStore store = payingStore();
        launchAndLogIn();
        openDonatePage().findViewById(R.id.pay_bt).performClick();
        for (int i = 0; i < 50 && store.lastBuy == null; i++) {
            runner.run(200);
        }
        // the app goes away before the buy screen answers; the store owns the item
        assertEquals(1, store.owned.size());
        assertFalse(UserManager.getInstance().isVip());

        // At this launch the app finds the owned item; the loop waits until it is consumed, after
        // which VIP must be on with a 免广告至 title.
        runner.launch();
        assertTrue(runner.runUntil(MainActivity.class, 10000));
        for (int i = 0; i < 50 && !store.owned.isEmpty(); i++) {
            runner.run(200);
        }
        assertTrue(store.owned.isEmpty());
        assertTrue(UserManager.getInstance().isVip());
        assertTrue(UserManager.getInstance().getVipTitle().startsWith("免广告至"));
    }

    @Test
    public void purchasesThatDoNotVerifyGrantNothing() throws Exception {
        PaidStore store = payingStore();
        launchAndLogIn();
        PayActivity pay = openDonatePage();
        pay.findViewById(R.id.pay_bt).performClick();
        for (int i = 0; i < 50 && store.lastBuy == null; i++) {
            runner.run(200);
        }
        // an answer signed by another key is refused by the app
        Intent forged = store.buyScreenResult().putExtra("INAPP_DATA_SIGNATURE", new PaidStore().sign("donate_30", "oid=1")[1]);
        shadowOf(pay).callOnActivityResult(10001, Activity.RESULT_OK, forged);
        assertEquals(text(R.string.google_pay_failed), dialogText(""));
        assertFalse(UserManager.getInstance().isVip());

        // a well signed item for an order the server never made is refused by the server at launch
        store.owned.clear();
        // The owned count stays 1 after the launch: the app does not consume an item whose order
        // oid=404 is refused.
        store.own(store.sign("donate_30", "oid=404&dashang=180"));
        runner.launch();
        assertTrue(runner.runUntil(MainActivity.class, 10000));
        runner.run(3000);
        assertEquals(1, store.owned.size());
        assertFalse(UserManager.getInstance().isVip());
    }

    @Test
    public void donationReminderAtLaunchFollowsItsThresholds() throws Exception {
        // Eleven days back is past the first-10-days rule checked at the end, so the launch shows
        // the reminder; OK opens the donation page and sets the shown flag.
        SpUtils.getInstance().putString("SP_SHOW_PURCHASE_DIALOG_DATE_KEY", String.valueOf(System.currentTimeMillis() - 11 * DAY));
        runner.launch();
        assertTrue(runner.runUntil(MainActivity.class, 10000));
        assertEquals(text(R.string.app_vip_donate_message), dialogText(""));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        assertTrue(runner.runUntil(PayActivity.class, 3000));
        assertTrue(SpUtils.getInstance().getBoolean("SP_IS_SHOW_PURCHASE_DIALOG_KEY", false));

        // after it was shown: again only after 30 days
        SpUtils.getInstance().putString("SP_SHOW_PURCHASE_DIALOG_DATE_KEY", String.valueOf(System.currentTimeMillis() - 29 * DAY));
        assertFalse(AppHelper.shouldShowPurchaseDialog());
        // 29 and 31 days fall on either side of the 30-day rule that applies once the reminder has
        // been shown.
        SpUtils.getInstance().putString("SP_SHOW_PURCHASE_DIALOG_DATE_KEY", String.valueOf(System.currentTimeMillis() - 31 * DAY));
        assertTrue(AppHelper.shouldShowPurchaseDialog());
        // never for a VIP
        UserManager.getInstance().setVipInfo(1, "VIP1", false);
        assertFalse(AppHelper.shouldShowPurchaseDialog());
        // and not in the first 10 days
        UserManager.getInstance().setVipInfo(0, "", false);
        SpUtils.getInstance().putBoolean("SP_IS_SHOW_PURCHASE_DIALOG_KEY", false);
        // With the shown flag cleared the 10-day rule applies, and 9 days is below it.
        SpUtils.getInstance().putString("SP_SHOW_PURCHASE_DIALOG_DATE_KEY", String.valueOf(System.currentTimeMillis() - 9 * DAY));
        assertFalse(AppHelper.shouldShowPurchaseDialog());
    }
}
