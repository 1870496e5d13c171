/*
 * Exercises the drawer's night mode, rate, share and feedback entries on the main screen, after a
 * 600 ms settle that follows AccountJob's start. Night mode is checked through the stored
 * preference, AppCompatDelegate and the two activities it starts. The other entries are checked
 * through the intents they start or the clipboard text, with started polling the looper because
 * these intents name an action rather than a screen. After each test the default night mode goes
 * back to day, because AppCompatDelegate keeps it in static state.
 */
package com.nornenix.ebook.app.jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.app.AppCompatDelegate;

import com.nornenix.ebook.app.AppRunner;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ui.activity.ChangeNightModeActivity;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.utils.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** J42 day/night mode, J45 rate the app, J46 share the app, J47 feedback: the drawer's entries. */
public class AppActionsTest extends AccountJob {

    @Before
    public void settle() throws Exception {
        // Gives the main screen 600 ms of looper time before the first click.
        runner.run(600);
    }

    @After
    public void dayMode() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    /** Runs the looper (not AppRunner, which takes intents that name a screen) until an intent of the action is started. */
    private Intent started(String action) throws Exception {
        // Up to 50 rounds, each running the main looper for 100 ms and sleeping 50 ms of real
        // time.
        for (int t = 0; t < 50; t++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            // Drains every started intent in each round and drops those with other actions, so an
            // earlier intent cannot hide the wanted one.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (action.equals(i.getAction())) return i;
            }
        }
        throw new AssertionError("no " + action);
    }

    @Test
    public void nightModeRestartsTheMainScreenInTheSameTab() throws Exception {
        // Selects the book list tab first, so the restarted main screen can be checked for the
        // same tab.
        main.findViewById(R.id.main_book_list_bt).performClick();
        main.findViewById(R.id.function_navigation_mode_layout).performClick();
        assertTrue(main.isFinishing());
        assertTrue(SpUtils.getInstance().getBoolean("SP_THEME_MODE_KEY", false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // the latest first: the moon screen over the restarted main screen
        assertEquals(ChangeNightModeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The second intent taken is the older one, the main screen's restart; building a
        // MainActivity from it must reselect the book list tab.
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        Activity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertTrue(again.findViewById(R.id.main_book_list_bt).isSelected());
        // In night mode the entry's label offers day mode.
        assertEquals(app.getString(R.string.app_model_day_txt),
                ((android.widget.TextView) again.findViewById(R.id.function_navigation_mode_txt)).getText().toString());
    }

    @Test
    public void rateOpensTheWebPageWithoutAStoreAndTheStoreWhenInstalled() throws Exception {
        main.findViewById(R.id.function_navigation_evaluate).performClick();
        // With no store package installed, the entry opens a page on the local server.
        assertEquals(runner.server.getBaseUrl() + "/discover/man.html", started(Intent.ACTION_VIEW).getDataString());

        // Installing a package of this name sends the next click down the store branch, seen in
        // the market URI and the intent's target package.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        runner.run(600);
        main.findViewById(R.id.function_navigation_evaluate).performClick();
        Intent market = started(Intent.ACTION_VIEW);
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        assertEquals("com.android.vending", market.getPackage());
    }

    @Test
    public void shareCopiesTheServersTextAndFeedbackWritesToTheConfiguredAddress() throws Exception {
        main.findViewById(R.id.function_navigation_share_friend).performClick();
        // The share dialog is polled for until it exists, has an ok button and is showing, because
        // it is not there right after the click.
        assertTrue(Steps.waitFor(runner, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok) != null && ShadowDialog.getLatestDialog().isShowing()));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is a fixed prefix followed by the server's base URL.
        assertEquals("我在用一款好看的阅读软件：" + runner.server.getBaseUrl(), clipboard.getText().toString());

        runner.run(600);
        main.findViewById(R.id.function_navigation_feedback).performClick();
        // Feedback starts an ACTION_SENDTO intent rather than a screen, so started is used instead
        // of runner.
        Intent mail = started(Intent.ACTION_SENDTO);
        assertEquals("mailto:feedback@example.com", mail.getDataString());
        assertEquals(app.getString(R.string.main_send_message_app_txt), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
