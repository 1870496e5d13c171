package com.nornenix.ebook.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenix.ebook.app.ad.AdConfigManager;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.utils.SpUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import server.StandInServer;

/**
 * Does the host's part of a start under Robolectric: runs the stand-in server, starts the launcher activity from
 * the manifest (Robolectric has already created the Application named there), lets the main looper and the
 * workers run, and starts each activity that the app asks for, as Android would.
 */
public class AppRunner {

    public final StandInServer server;
    private final Application app;
    private ActivityController<? extends Activity> controller;

    public AppRunner() throws Exception {
        server = StandInServer.start(0);
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity of the manifest. */
    public Activity launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(intent);
        return current();
    }

    /** A later run of the app: the gender already chosen, the config asked anew; returns the main screen. */
    public Activity launchToMain() throws Exception {
        AdConfigManager.getInstance().requested = false;
        SpUtils.getInstance().putBoolean("SP_SELECT_GENDER_KEY", true);
        GenderManager.getInstance().saveGender(true);
        launch();
        assertTrue(runUntil(MainActivity.class, 10000));
        return current();
    }

    public Activity current() {
        return controller.get();
    }

    /** The lifecycle of the current activity, for the user leaving the app and coming back. */
    public ActivityController<? extends Activity> controller() {
        return controller;
    }

    /** Runs the main looper (and lets the workers run) for the given time, following started activities. */
    public void run(long millis) throws Exception {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                start(next);
            }
        }
    }

    /** Runs until the current activity is of the given class, or the time is up. */
    public boolean runUntil(Class<? extends Activity> cls, long millis) throws Exception {
        for (long t = 0; t < millis && !cls.isInstance(current()); t += 500) {
            run(500);
        }
        return cls.isInstance(current());
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> previous = controller;
        controller = Robolectric.buildActivity(cls, intent).setup();
        if (previous != null && previous.get().isFinishing()) {
            previous.pause().stop().destroy();
        }
    }

    /** The visible views of the current window that have an id or a text, one a line, indented by depth. */
    public String describe() {
        StringBuilder out = new StringBuilder(current().getClass().getName()).append('\n');
        describe(current().getWindow().getDecorView(), 1, out);
        return out.toString();
    }

    private void describe(View view, int depth, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        String id = view.getId() > 0 ? idName(view.getId()) : null;
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        boolean hasText = text != null && text.length() > 0;
        if (id != null || hasText) {
            for (int i = 0; i < depth; i++) {
                out.append("  ");
            }
            out.append(view.getClass().getSimpleName());
            if (id != null) {
                out.append(" #").append(id);
            }
            if (hasText) {
                out.append(" \"").append(text.toString().replace('\n', ' ')).append('"');
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), depth + 1, out);
            }
        }
    }

    private String idName(int id) {
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return null;
        }
    }

    /** Draws the current window into a PNG file. */
    public void screenshot(File file) throws Exception {
        View root = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public void stop() {
        server.stop();
    }
}
