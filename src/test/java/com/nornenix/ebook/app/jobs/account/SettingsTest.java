/*
 * Checks the settings screen reached from the drawer: the version text, the size and clearing of
 * the books folder, the clearing of cached rows, the disclaimer, and the update check. The first
 * test writes one chapter file and two cache rows before the screen opens, so the sizes and counts
 * it reads come from known data. The second test sees the newest-version toast first. It then
 * lowers the installed version code so the server's release is offered, confirms it and collects
 * the install intent by running the main looper itself.
 */
package com.nornenix.ebook.app.jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.nornenix.ebook.app.AppRunner;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.CacheBean;
import com.nornenix.ebook.app.net.client.StorageHelper;
import com.nornenix.ebook.app.ui.activity.DisclaimerActivity;
import com.nornenix.ebook.app.ui.activity.SetActivity;
import com.nornenix.ebook.app.utils.PathUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SpUtils;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** J43 settings (version, books folder, clearing caches, disclaimer) and J44 the update check from the settings. */
public class SettingsTest extends AccountJob {

    /**
     * Must run before super.setUp, so the app started there builds the helper afresh.
     */
    @Override
    public void setUp() throws Exception {
        // StorageHelper keeps the Application it first saw; each test has a new one, with its own folders
        java.lang.reflect.Field helper = StorageHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
        super.setUp();
    }

    private Activity openSettings() throws Exception {
        main.findViewById(R.id.function_navigation_set).performClick();
        assertTrue(runner.runUntil(SetActivity.class, 3000));
        return runner.current();
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsVersionAndBooksSizeClearsChaptersAndOtherCachesAndShowsTheDisclaimer() throws Exception {
        // 3072 zero bytes make the folder 3 KB, shown as 3.00KB; clearing empties it to 0.00B and
        // deletes this file.
        File chapter = new File(PathUtils.getBooksDir(), "1001/1/100101.txt");
        chapter.getParentFile().mkdirs();
        Files.write(chapter.toPath(), new byte[3072]);
        // One row with clear set to true and one with false: clearing other caches removes the
        // first and keeps the second, so one example row remains.
        for (String clear : new String[]{"true", "false"}) {
            CacheBean row = new CacheBean();
            row.setUrl("http://example/" + clear);
            row.setData("{}");
            row.setClear(clear);
            row.save();
        }
        Activity set = openSettings();
        assertEquals("v1.0", text(set, R.id.set_soft_version_txt));
        assertTrue(Steps.waitFor(runner, () -> "3.00KB".equals(text(set, R.id.set_disk_cache_size_txt))));

        set.findViewById(R.id.clear_disk_cache_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        assertTrue(Steps.waitFor(runner, () -> "0.00B".equals(text(set, R.id.set_disk_cache_size_txt))));
        assertFalse(chapter.exists());

        // Waits past the screen's click guard before the next click, as Steps.clickAndWait does.
        runner.run(600);
        set.findViewById(R.id.clear_other_cache_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        assertTrue(Steps.waitFor(runner, () -> DataSupport.where("url like ?", "http://example/%").find(CacheBean.class).size() == 1));
        assertEquals(1, DataSupport.where("url = ?", "http://example/false").find(CacheBean.class).size());

        runner.run(600);
        set.findViewById(R.id.set_disclaimer_layout).performClick();
        assertTrue(runner.runUntil(DisclaimerActivity.class, 3000));
        Activity disclaimer = runner.current();
        assertTrue(Steps.waitFor(runner, () -> text(disclaimer, R.id.disclaimer_content_txt).startsWith(app.getString(R.string.app_name) + "只提供阅读服务")));
        // Entities in the disclaimer must be turned into text, so no &nbsp; may be left.
        assertFalse(text(disclaimer, R.id.disclaimer_content_txt).contains("&nbsp;"));
    }

    @Test
    public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        Activity set = openSettings();
        set.findViewById(R.id.set_checknew_layout).performClick();
        // Waits until some dialog has been shown, then lets the check finish before the toast is
        // read.
        assertTrue(Steps.waitFor(runner, () -> ShadowDialog.getShownDialogs().size() > 0));
        runner.run(1000);
        // the installed version 1 is the server's newest
        assertEquals(app.getString(R.string.app_new_version_txt), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // an older installed version (0) is offered release 1
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        // Reset so that getLatestDialog and the wait below see only the dialog of this second
        // check.
        ShadowDialog.reset();
        runner.run(600);
        set.findViewById(R.id.set_checknew_layout).performClick();
        assertTrue(Steps.waitFor(runner, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message) != null
                && "首个版本".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString())));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();

        // the looper runs here without AppRunner, which would take the installer's intent as a screen to start
        Intent install = null;
        // Runs up to 50 rounds of 100 ms on the main looper plus 50 ms of real time, about 5 s of
        // looper time in all. Each round drains every started intent and keeps the last
        // ACTION_VIEW one.
        for (int t = 0; t < 50 && install == null; t++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_VIEW.equals(i.getAction())) install = i;
            }
        }
        // The downloaded file's path is stored in SpUtils under this key. The empty default gives
        // a File that is not a file, which fails the assertion.
        String key = runner.server.getBaseUrl() + "/download/ebook.apk1";
        File apk = new File(SpUtils.getInstance().getString(key, ""));
        assertTrue(apk.isFile());
        // An MD5 in hex is 32 characters, so the file could be read and hashed.
        assertEquals(ResourceUtils.getMd5(apk.getPath()).length(), 32);
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}
