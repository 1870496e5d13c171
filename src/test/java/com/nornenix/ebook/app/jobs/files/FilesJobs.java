package com.nornenix.ebook.app.jobs.files;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.PopupWindow;

import com.nornenix.ebook.app.AppRunner;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfigManager;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.utils.SpUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** The user's way into these jobs: the app started past the gender choice, and the shelf's "more" menu. */
class FilesJobs {

    static AppRunner startToMain() throws Exception {
        AdConfigManager.getInstance().requested = false;
        SpUtils.getInstance().putBoolean("SP_SELECT_GENDER_KEY", true);
        GenderManager.getInstance().saveGender(true);
        // a phone's shared storage is there (Robolectric starts with it unmounted)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppRunner runner = new AppRunner();
        runner.launch();
        assertTrue(runner.runUntil(MainActivity.class, 10000));
        return runner;
    }

    /** Opens the shelf's "more" menu and taps the entry with the given id. */
    static void tapShelfMore(AppRunner runner, int entryId) throws Exception {
        Toolbar toolbar = runner.current().findViewById(R.id.fragment_book_shelf_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.fragment_book_shelf_more, 0);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(entryId).performClick();
        runner.run(500);
    }

    /** Taps the row at the given position of a list. */
    static void tapRow(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    static boolean waitFor(AppRunner runner, java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
            runner.run(250);
        }
        return done.getAsBoolean();
    }

    /**
     * Back from the current screen to the given one below it: the current one finishes and is destroyed, the
     * one below comes to the front again (AppRunner keeps no back stack, so this takes it over for the runner).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void back(AppRunner runner, Activity below) throws Exception {
        Field field = AppRunner.class.getDeclaredField("controller");
        field.setAccessible(true);
        ActivityController<?> top = (ActivityController<?>) field.get(runner);
        top.get().finish();
        top.pause().stop().destroy();
        Constructor<ActivityController> wrap = ActivityController.class.getDeclaredConstructor(Activity.class, Intent.class);
        wrap.setAccessible(true);
        ActivityController<?> front = wrap.newInstance(below, below.getIntent());
        field.set(runner, front);
        front.pause().resume();
        runner.run(500);
    }
}
