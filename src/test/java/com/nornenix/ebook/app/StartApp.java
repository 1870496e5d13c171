package com.nornenix.ebook.app;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): starts the app against the stand-in server as Android would, prints the screen that
 * shows and writes a screenshot of it to target/start-screen.png. Not a test: it asserts nothing and the default
 * test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppRunner runner = new AppRunner();
        try {
            runner.launch();
            runner.run(3000);
            // On the first run the splash asks for the reader's gender: the user taps "start reading".
            Activity splash = runner.current();
            View startButton = splash.findViewById(R.id.view_start_read_bt);
            if (startButton != null && startButton.isShown()) {
                System.out.println(runner.describe());
                startButton.performClick();
            }
            runner.run(8000);
            show(runner, "target/start-screen.png");
            // Then the book city, as the user's tap on its tab opens it.
            View cityTab = runner.current().findViewById(R.id.main_book_city_bt);
            if (cityTab != null) {
                cityTab.performClick();
                runner.run(5000);
                show(runner, "target/start-bookcity.png");
            }
        } finally {
            runner.stop();
        }
    }

    private static void show(AppRunner runner, String path) throws Exception {
        System.out.println(runner.describe());
        File png = new File(path);
        runner.screenshot(png);
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
