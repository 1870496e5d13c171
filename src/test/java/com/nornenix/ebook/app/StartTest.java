/*
 * Drives the app start under Robolectric through AppRunner and checks three paths. In a first run
 * a gender is picked on the splash, and the main screen's book city fills from the runner's local
 * server. In a later run, with the gender stored and the server stopped, the app still reaches the
 * main screen after asking for the config. Opening MainActivity directly, before any config
 * request, starts WelComeActivity.
 */
package com.nornenix.ebook.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.nornenix.ebook.app.ad.AdConfigManager;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.activity.WelComeActivity;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.utils.SpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/** J1: the start, from the launcher through the splash to the main screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StartTest {

    private AppRunner runner;

    @Before
    public void setUp() throws Exception {
        // The singleton keeps requested across tests, so each test starts as if no config had been
        // asked for.
        AdConfigManager.getInstance().requested = false;
        runner = new AppRunner();
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    @Test
    public void firstRunChoosesGenderThenShowsShelfAndFilledBookCity() throws Exception {
        runner.launch();
        assertTrue(runner.current() instanceof WelComeActivity);
        runner.run(3000);
        View start = runner.current().findViewById(R.id.view_start_read_bt);
        assertNotNull("first run shows the gender choice", start);
        assertTrue(start.isShown());
        // The women choice is clicked before start, and getGender is then expected to give 1.
        runner.current().findViewById(R.id.cb_choose_women_layout).performClick();
        start.performClick();
        assertTrue(runner.runUntil(MainActivity.class, 5000));
        assertEquals(1, GenderManager.getInstance().getGender());

        Activity main = runner.current();
        assertTrue(main.findViewById(R.id.fragment_book_shelf_recyclerview).isShown());
        main.findViewById(R.id.main_book_city_bt).performClick();
        RecyclerView books = null;
        // The book city loads asynchronously, so the test runs up to 20 rounds of 500 ms, looking
        // the list up again each round, until its adapter has items.
        for (int i = 0; i < 20 && (books == null || books.getAdapter() == null || books.getAdapter().getItemCount() == 0); i++) {
            runner.run(500);
            books = main.findViewById(R.id.fragment_city_main_recyclerview);
        }
        assertNotNull(books);
        assertTrue("the book city is filled from the stand-in server", books.getAdapter().getItemCount() > 0);
    }

    @Test
    public void laterRunGoesStraightToMainEvenWhenTheConfigFails() throws Exception {
        SpUtils.getInstance().putBoolean("SP_SELECT_GENDER_KEY", true);
        GenderManager.getInstance().saveGender(true);
        // With the server stopped, the config request cannot succeed; the test checks that the
        // start still reaches main and that requested was set.
        runner.server.stop();
        runner.launch();
        assertTrue(runner.runUntil(MainActivity.class, 10000));
        assertTrue(AdConfigManager.getInstance().requested);
        // The start button's absence on the main screen shows the gender choice was skipped.
        assertEquals(null, runner.current().findViewById(R.id.view_start_read_bt));
    }

    @Test
    public void mainBeforeTheConfigWasRequestedSendsBackToTheSplash() {
        // Built directly while requested is false, MainActivity sends the user to the splash,
        // which shows as the next started activity.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(WelComeActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AdConfigManager.getInstance().requested);
    }
}
