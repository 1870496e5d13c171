package com.nornenix.ebook.app.jobs.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.nornenix.ebook.app.AppRunner;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.cache.UserManager;
import com.nornenix.ebook.app.ui.activity.LoginActivity;

import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** The user's steps these tests share: a later run's start, typing, waiting, handing a result back, logging in. */
class Steps {

    /** Starts the app past the gender choice and returns the main screen. */
    static Activity start(AppRunner runner) throws Exception {
        return runner.launchToMain();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static boolean waitFor(AppRunner runner, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
            runner.run(300);
        }
        return done.getAsBoolean();
    }

    /** Clicks and waits for a toast or for the screen to close; returns the latest toast's text. */
    static String clickAndWait(AppRunner runner, int id) throws Exception {
        runner.run(600); // past the click guard of the screen's SafeClickListener
        Activity a = runner.current();
        ShadowToast.reset();
        a.findViewById(id).performClick();
        waitFor(runner, () -> ShadowToast.shownToastCount() > 0 || a.isFinishing() || runner.current() != a);
        runner.run(300);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Hands the result of the finished current screen back to the screen that started it for a result. */
    static void deliverResult(AppRunner runner, Activity caller) {
        Activity done = runner.current();
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** From the main screen's drawer: the login screen, account and password, login. */
    static void login(AppRunner runner, Activity main, String name, String password) throws Exception {
        main.findViewById(R.id.function_navigation_login).performClick();
        assertTrue(runner.runUntil(LoginActivity.class, 3000));
        type(runner.current(), R.id.login_account_et, name);
        type(runner.current(), R.id.login_password_et, password);
        clickAndWait(runner, R.id.login_login_bt);
        assertTrue(UserManager.getInstance().isLoggedIn());
    }
}
