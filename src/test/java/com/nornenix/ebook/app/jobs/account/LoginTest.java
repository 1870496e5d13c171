/*
 * Logs in through LoginActivity from the drawer, and separately through a connectivity broadcast
 * with a stored User row. The first test cancels the progress dialog with back, then checks the
 * wrong-password text, a successful login, the drawer's header and the shelf sync that follows the
 * login. The second saves a User with LitePal and sends a connected Wi-Fi broadcast, after which
 * UserManager must report a login with that account's signature.
 */
package com.nornenix.ebook.app.jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bean.User;
import com.nornenix.ebook.app.cache.UserManager;
import com.nornenix.ebook.app.ui.activity.LoginActivity;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** J34: log in from the drawer against the stand-in server; the re-login when the network comes back. */
public class LoginTest extends AccountJob {

    @Test
    public void wrongPasswordShowsTheServersMessageThenTheRightOneFillsDrawerAndShelf() throws Exception {
        main.findViewById(R.id.function_navigation_login).performClick();
        assertTrue(runner.runUntil(LoginActivity.class, 3000));
        Steps.type(runner.current(), R.id.login_account_et, "reader");
        Steps.type(runner.current(), R.id.login_password_et, "000000");
        // the login's progress dialog is cancelable: back closes it
        runner.run(600);
        runner.current().findViewById(R.id.login_login_bt).performClick();
        // Taken right after the click, the latest dialog is the login's progress dialog; a back
        // key down and up pair must dismiss it.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        loading.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        loading.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(loading.isShowing());
        // Clicking again sends the wrong password, and the login screen stays open.
        assertEquals("用户名或密码错误", Steps.clickAndWait(runner, R.id.login_login_bt));
        assertFalse(runner.current().isFinishing());

        Steps.type(runner.current(), R.id.login_password_et, "123456");
        // The returned text is not checked; success is judged by the screen finishing and by
        // UserManager.
        Steps.clickAndWait(runner, R.id.login_login_bt);
        assertTrue(runner.current().isFinishing());
        assertTrue(UserManager.getInstance().isLoggedIn());
        // Once logged in, the drawer shows the name and head layout and hides the login layout.
        assertEquals("reader", ((TextView) main.findViewById(R.id.function_navigation_name_txt)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.function_navigation_head_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.function_navigation_login_layout).getVisibility());
        // the login started the shelf sync, which brought the server's shelf of "reader" (books 1001 and 1005)
        assertTrue(Steps.waitFor(runner, () -> DataSupport.where("collectId = ?", "1005").find(CollectBook.class).size() == 1));
        // Book 1005 has already arrived, so book 1001 is checked at once without another wait.
        assertEquals(1, DataSupport.where("collectId = ?", "1001").find(CollectBook.class).size());
    }

    @Test
    public void theStoredUserIsLoggedInAgainWhenTheNetworkComesBack() throws Exception {
        User stored = new User();
        stored.setName("reader");
        stored.setPwd("123456");
        // The saved User row is the only login data the test provides before the broadcast, and no
        // one is logged in yet.
        stored.save();
        assertFalse(UserManager.getInstance().isLoggedIn());

        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Built with ShadowNetworkInfo so the broadcast carries a connected Wi-Fi network.
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // The re-login completes asynchronously, so UserManager is polled.
        assertTrue(Steps.waitFor(runner, () -> UserManager.getInstance().isLoggedIn()));
        assertEquals("书中自有黄金屋", UserManager.getInstance().getSignature());
    }
}
