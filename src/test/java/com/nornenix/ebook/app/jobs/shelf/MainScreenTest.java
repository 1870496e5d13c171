/*
 * Exercises the main screen after AppRunner has launched the app to it: bottom tab switching, the
 * side drawer and its entries, a type extra delivered to the running instance, and the Back
 * sequence that ends by stopping AppService and killing the process. Visibility checks go through
 * shown, and clicks go through settle, which advances the runner and draws the decor view onto a
 * bitmap canvas six times so the drawer animation moves on. newIntent calls onNewIntent by
 * reflection on the same activity instead of starting a new one.
 */
package com.nornenix.ebook.app.jobs.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import com.nornenix.ebook.app.AppRunner;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppService;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.activity.MyFootprintActivity;
import com.nornenix.ebook.app.ui.activity.SetActivity;
import com.nornenix.ebook.app.ui.activity.LoginActivity;
import com.nornenix.ebook.app.ui.fragment.BookShelfFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/** J3: the main screen's tabs, drawer, deep-link tab and Back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainScreenTest {

    /**
     * The Robolectric application, read for the stopped service in the exit check.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AppRunner runner;
    /**
     * Set per test by launchToMain; every helper looks up views through it.
     */
    private Activity main;

    @Before
    public void startToMain() throws Exception {
        runner = new AppRunner();
        main = runner.launchToMain();
    }

    @After
    public void tearDown() {
        runner.stop();
    }

    /**
     * A view counts as shown only when it exists and isShown holds, which needs it and all its
     * ancestors visible, so a hidden fragment's list gives false.
     */
    private boolean shown(int id) {
        View view = main.findViewById(id);
        return view != null && view.isShown();
    }

    /** Clicks, then runs and draws the window for a while, as the screen would (the drawer slides while drawn). */
    private void click(int id) throws Exception {
        main.findViewById(id).performClick();
        settle();
    }

    private void settle() throws Exception {
        View root = main.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1x1, since a root that has not been laid out has a
        // width or height of 0 and createBitmap rejects zero sizes.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
        // Six rounds of 100 ms give about 600 ms of running, with a draw after each step.
        for (int i = 0; i < 6; i++) {
            runner.run(100);
            root.draw(canvas);
        }
    }

    /** The screen the runner started last (it follows started activities). */
    private String nextStarted() {
        // Depends on AppRunner.current following started activities, so after a drawer click it
        // names the activity that click started.
        return runner.current().getClass().getName();
    }

    @Test
    public void tabsDrawerAndTypeExtraSwitchTheScreen() throws Exception {
        assertTrue(shown(R.id.fragment_book_shelf_recyclerview));
        click(R.id.main_book_city_bt);
        assertTrue(shown(R.id.fragment_city_main_recyclerview));
        assertFalse(shown(R.id.fragment_book_shelf_recyclerview));
        click(R.id.main_book_list_bt);
        assertFalse(shown(R.id.fragment_city_main_recyclerview));
        assertTrue(main.findViewById(R.id.main_book_list_bt).isSelected());
        assertTrue("the config enables discover", shown(R.id.main_book_discover_bt));
        click(R.id.main_book_discover_bt);
        assertTrue(main.findViewById(R.id.main_book_discover_bt).isSelected());

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        click(R.id.main_toolbar_head_layout);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        click(R.id.function_navigation_set);
        assertEquals(SetActivity.class.getName(), nextStarted());
        click(R.id.function_navigation_myfootprint);
        assertEquals(MyFootprintActivity.class.getName(), nextStarted());

        click(R.id.function_navigation_mybooklist);
        assertEquals("my book lists need a login first", LoginActivity.class.getName(), nextStarted());

        // The detail page's "to shelf" and the read-end page start the singleTask main screen with a "type".
        newIntent(1002);
        // After type 1002 the city list shows; 1001 brings the shelf back, and 1003 selects the
        // city tab and moves its pager to index 1.
        assertTrue(shown(R.id.fragment_city_main_recyclerview));
        newIntent(1001);
        assertTrue(shown(R.id.fragment_book_shelf_recyclerview));
        newIntent(1003);
        assertTrue(main.findViewById(R.id.main_book_city_bt).isSelected());
        assertEquals("the city opens on its category page", 1, ((ViewPager) main.findViewById(R.id.fragment_city_viewPager)).getCurrentItem());
        assertFalse(shown(R.id.fragment_book_shelf_recyclerview));
    }

    /**
     * The 300 ms run after delivery lets the tab switch apply before the caller checks views.
     */
    private void newIntent(int type) throws Exception {
        Intent intent = new Intent(main, MainActivity.class).putExtra("type", type);
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        runner.run(300);
    }

    @Test
    public void backClosesTheDrawerLeavesEditModeThenTwoBacksEndTheApp() throws Exception {
        // The shelf fragment is found by its class name tag, so the lookup depends on MainActivity
        // adding it under that tag.
        BookShelfFragment shelf = (BookShelfFragment) ((MainActivity) main).getSupportFragmentManager()
                .findFragmentByTag(BookShelfFragment.class.getName());
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        click(R.id.main_toolbar_head_layout);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // The first Back only closes the open drawer; the activity keeps running.
        main.onBackPressed();
        settle();
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(main.isFinishing());

        // Edit mode is switched on directly, and the next Back leaves it instead of exiting.
        shelf.setEditMode(true, -1);
        main.onBackPressed();
        assertFalse(shelf.isEditMode());
        assertFalse(main.isFinishing());

        // Back from the plain shelf only warns, and the real 2100 ms sleep passes the 2 s window,
        // so the following Back warns again instead of exiting.
        main.onBackPressed();
        Thread.sleep(2100);
        main.onBackPressed();
        assertFalse("a second Back after more than 2 s only warns again", main.isFinishing());
        runner.run(1000);
        // This Back follows the last warning within the window, so it finishes the activity, stops
        // AppService and kills the process.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals(AppService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
