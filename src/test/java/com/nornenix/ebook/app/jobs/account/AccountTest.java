/*
 * Drives the account screens from the main screen that AccountJob starts, using AppRunner to
 * follow the screens and Steps to type and click. The register test checks each form rule, a name
 * the server already holds, and the hand-back of the new name to the login form. The reset test
 * needs name and email to match. The account page test binds an email, follows each row to its
 * screen and logs out only after the confirmation. Each step asserts on the text
 * Steps.clickAndWait returns, on the screen runner reaches, or on UserManager's login state.
 */
package com.nornenix.ebook.app.jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.cache.UserManager;
import com.nornenix.ebook.app.ui.activity.CompleteInfoActivity;
import com.nornenix.ebook.app.ui.activity.ForgetPasswordActivity;
import com.nornenix.ebook.app.ui.activity.LoginActivity;
import com.nornenix.ebook.app.ui.activity.MyAccountActivity;
import com.nornenix.ebook.app.ui.activity.MyBookListActivity;
import com.nornenix.ebook.app.ui.activity.MyFootprintActivity;
import com.nornenix.ebook.app.ui.activity.MyNewsActivity;
import com.nornenix.ebook.app.ui.activity.PayActivity;
import com.nornenix.ebook.app.ui.activity.RegisterActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J35 register, J36 reset a password, J37 bind an email, J38 the account page and log out. */
public class AccountTest extends AccountJob {

    /**
     * Types into whatever screen runner shows now, so it must be called while RegisterActivity is
     * current.
     */
    private void register(String account, String email, String password, String again) {
        Activity a = runner.current();
        Steps.type(a, R.id.register_account_et, account);
        Steps.type(a, R.id.register_email_et, email);
        Steps.type(a, R.id.register_password_et, password);
        Steps.type(a, R.id.register_password_affirm_et, again);
    }

    @Test
    public void registerChecksTheFormAndTheNameThenHandsTheNameToTheLogin() throws Exception {
        main.findViewById(R.id.function_navigation_login).performClick();
        assertTrue(runner.runUntil(LoginActivity.class, 3000));
        Activity login = runner.current();
        login.findViewById(R.id.login_register_bt).performClick();
        assertTrue(runner.runUntil(RegisterActivity.class, 3000));

        // Each wrong form is rejected with a different text: an empty password, an email without
        // "@", a mismatched confirmation, and the four-letter name "newb".
        register("newreader", "new@example.com", "", "secret1");
        assertEquals(app.getString(R.string.register_account_pwd_isnull_txt), Steps.clickAndWait(runner, R.id.register_register_bt));
        register("newreader", "new.example.com", "secret1", "secret1");
        assertEquals(app.getString(R.string.please_input_correct_email_number), Steps.clickAndWait(runner, R.id.register_register_bt));
        register("newreader", "new@example.com", "secret1", "secret2");
        assertEquals(app.getString(R.string.register_pwd_inconformity_txt), Steps.clickAndWait(runner, R.id.register_register_bt));
        register("newb", "new@example.com", "secret1", "secret1");
        assertEquals(app.getString(R.string.register_account_count_insufficient_txt), Steps.clickAndWait(runner, R.id.register_register_bt));
        // the form passes; the server knows the name
        register("bookworm", "new@example.com", "secret1", "secret1");
        assertEquals(app.getString(R.string.register_username_exist_txt), Steps.clickAndWait(runner, R.id.register_register_bt));

        // The same form with a fresh name succeeds and finishes the register screen.
        register("newreader", "new@example.com", "secret1", "secret1");
        assertEquals(app.getString(R.string.register_success_txt), Steps.clickAndWait(runner, R.id.register_register_bt));
        assertTrue(runner.current().isFinishing());
        // The register screen's result reaches the login screen only through deliverResult, after
        // which the login's account field holds "newreader".
        Steps.deliverResult(runner, login);
        assertEquals("newreader", ((TextView) login.findViewById(R.id.login_account_et)).getText().toString());

        Steps.type(login, R.id.login_password_et, "secret1");
        login.findViewById(R.id.login_login_bt).performClick();
        // The login completes asynchronously, so UserManager is polled instead of being read right
        // after the click.
        assertTrue(Steps.waitFor(runner, () -> UserManager.getInstance().isLoggedIn()));
        assertEquals("newreader", UserManager.getInstance().getLoginName());
    }

    @Test
    public void aForgottenPasswordIsResetWhenNameAndEmailMatch() throws Exception {
        main.findViewById(R.id.function_navigation_login).performClick();
        assertTrue(runner.runUntil(LoginActivity.class, 3000));
        runner.current().findViewById(R.id.forget_password_bt).performClick();
        assertTrue(runner.runUntil(ForgetPasswordActivity.class, 3000));
        Activity forget = runner.current();
        Steps.type(forget, R.id.login_account_et, "reader");
        Steps.type(forget, R.id.login_email_et, "reader@example.com");
        Steps.type(forget, R.id.register_password_et, "abcdef");
        // The confirmation differs from the password only in its last letter, which is enough for
        // the mismatch text.
        Steps.type(forget, R.id.register_password_affirm_et, "abcdeg");
        assertEquals(app.getString(R.string.register_pwd_inconformity_txt), Steps.clickAndWait(runner, R.id.login_login_bt));
        Steps.type(forget, R.id.register_password_affirm_et, "abcdef");
        // Matching passwords with an email that does not belong to "reader" keep the screen open.
        Steps.type(forget, R.id.login_email_et, "other@example.com");
        assertEquals("用户名与邮箱不匹配", Steps.clickAndWait(runner, R.id.login_login_bt));
        assertFalse(forget.isFinishing());
        Steps.type(forget, R.id.login_email_et, "reader@example.com");
        // Only the matching name and email pair resets the password and closes the screen.
        assertEquals("密码已重置", Steps.clickAndWait(runner, R.id.login_login_bt));
        assertTrue(forget.isFinishing());

        // Logging in with the new password shows that the reset took effect.
        Steps.login(runner, main, "reader", "abcdef");
    }

    @Test
    public void theAccountPageBindsAnEmailOpensItsRowsAndLogsOutAfterTheConfirmation() throws Exception {
        Steps.login(runner, main, "bookworm", "654321");
        main.findViewById(R.id.function_navigation_user_info_layout).performClick();
        assertTrue(runner.runUntil(MyAccountActivity.class, 3000));
        Activity account = runner.current();
        assertEquals(app.getString(R.string.user_comple_email_no_txt),
                ((TextView) account.findViewById(R.id.my_account_comple_email_txt)).getText().toString());

        // J37: unbound, so resetting asks for an email first; binding one shows it masked
        account.findViewById(R.id.my_account_reset_pwd_layout).performClick();
        runner.run(600);
        // The reset click opened no new screen: with no email bound, the account page is still
        // current.
        assertTrue(runner.current() == account);
        account.findViewById(R.id.my_account_band_email_layout).performClick();
        assertTrue(runner.runUntil(CompleteInfoActivity.class, 3000));
        Steps.type(runner.current(), R.id.comple_info_email_et, "bookworm@example.com");
        assertEquals("邮箱已绑定", Steps.clickAndWait(runner, R.id.login_login_bt));
        assertTrue(runner.current().isFinishing());
        // Delivering the bind screen's result updates the page: the name part keeps its first four
        // letters and the rest becomes four asterisks, e.g. "bookworm" gives "book****".
        Steps.deliverResult(runner, account);
        assertEquals("book****@example.com", ((TextView) account.findViewById(R.id.my_account_email_txt)).getText().toString());
        assertEquals(app.getString(R.string.user_comple_email_finish_txt),
                ((TextView) account.findViewById(R.id.my_account_comple_email_txt)).getText().toString());

        // J38: each row opens its screen
        int[] rows = {R.id.my_account_dashang_layout, R.id.my_account_reset_pwd_layout, R.id.my_account_my_message_layout,
                R.id.my_account_my_footprint_layout, R.id.my_account_my_booklist_layout};
        // Paired by index with rows: rows[i] must start screens[i].
        Class<?>[] screens = {PayActivity.class, ForgetPasswordActivity.class, MyNewsActivity.class, MyFootprintActivity.class,
                MyBookListActivity.class};
        for (int i = 0; i < rows.length; i++) {
            runner.run(600);
            account.findViewById(rows[i]).performClick();
            // Read right after each click, so the intent taken is the one this row started.
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }

        runner.run(600);
        account.findViewById(R.id.my_account_logout_bt).performClick();
        // Cancel leaves the user logged in; only the ok button of a second dialog logs out.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        assertTrue(UserManager.getInstance().isLoggedIn());
        runner.run(600);
        account.findViewById(R.id.my_account_logout_bt).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        // After the confirmed logout, the account page finishes and the drawer shows the login
        // layout again.
        runner.run(1000);
        assertFalse(UserManager.getInstance().isLoggedIn());
        assertTrue(account.isFinishing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.function_navigation_login_layout).getVisibility());
    }
}
