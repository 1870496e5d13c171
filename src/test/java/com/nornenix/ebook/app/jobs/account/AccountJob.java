package com.nornenix.ebook.app.jobs.account;

import android.app.Activity;
import android.app.Application;

import com.nornenix.ebook.app.AppRunner;
import com.nornenix.ebook.app.cache.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Where each account job starts: a later run of the app on its main screen; logged out and stopped after. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class AccountJob {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected AppRunner runner;
    protected Activity main;

    @Before
    public void setUp() throws Exception {
        runner = new AppRunner();
        main = Steps.start(runner);
    }

    @After
    public void tearDown() {
        UserManager.getInstance().logout(app);
        runner.stop();
    }
}
