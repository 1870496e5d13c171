package com.nornenix.ebook.app.jobs.reader;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.nornenix.ebook.app.AppRunner;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.bean.BookChapter;
import com.nornenix.ebook.app.ui.activity.BookDetailActivity;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.book.BookReadActivity;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.utils.SpUtils;
import com.nornenix.ebook.app.widget.BookContentTextView;
import com.nornenix.ebook.app.widget.viewpager.RecyclerViewPager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** The user's steps into and inside the reader, shared by the reader's job tests. */
public class ReaderSteps {

    public final AppRunner runner;
    /** The reader screen last opened (it stays under the screens it starts). */
    public BookReadActivity reader;

    public ReaderSteps() throws Exception {
        runner = new AppRunner();
    }

    /** Starts the app past the gender picker and lands on the main screen. */
    public void start() throws Exception {
        SpUtils.getInstance().putBoolean("SP_SELECT_GENDER_KEY", true);
        GenderManager.getInstance().saveGender(true);
        // the battery's state, as the device sends it (sticky) to every receiver that registers
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        runner.launch();
        assertTrue(runner.runUntil(MainActivity.class, 10000));
    }

    /** Opens a book's detail page (as a book row does) and taps "start reading". */
    public BookReadActivity readFromDetail(String bookId) throws Exception {
        Book book = new Book();
        book.setId(bookId);
        Intent intent = new Intent(runner.current(), BookDetailActivity.class);
        intent.putExtra("book", book);
        runner.current().startActivity(intent);
        runner.run(2000);
        runner.current().findViewById(R.id.activity_book_detail_read_bt).performClick();
        return waitForPages();
    }

    public BookReadActivity waitForPages() throws Exception {
        assertTrue(runner.runUntil(BookReadActivity.class, 5000));
        reader = (BookReadActivity) runner.current();
        for (int i = 0; i < 20 && page() == null; i++) {
            runner.run(300);
        }
        runner.run(600);
        return reader;
    }

    public RecyclerViewPager pager() {
        return reader.findViewById(R.id.book_read_listview);
    }

    /** The page the pager shows. */
    public BookChapter page() {
        RecyclerViewPager pager = pager();
        if (pager == null || pager.getAdapter() == null || pager.getAdapter().getItemCount() == 0) {
            return null;
        }
        View child = pager.getLayoutManager().findViewByPosition(pager.getCurrentPosition());
        BookContentTextView content = child == null ? null : child.findViewById(R.id.item_read_content_view);
        return content == null ? null : content.getBookChapter();
    }

    /** The lines of the page the pager shows. */
    public String pageText() {
        return String.join("\n", page().getValues());
    }

    public String chapterId() {
        BookChapter page = page();
        return page == null ? null : page.getChapterId();
    }

    /** A finger tap at (x, y) of the reader's window. */
    public void tap(float x, float y) throws Exception {
        Activity a = runner.current();
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        runner.run(800);
    }

    public void tapRightEdge() throws Exception {
        View root = runner.current().getWindow().getDecorView();
        tap(root.getWidth() - 5, root.getHeight() / 2f);
    }

    public void tapCenter() throws Exception {
        View root = runner.current().getWindow().getDecorView();
        tap(root.getWidth() / 2f, root.getHeight() / 2f);
    }

    /** A key press on the reader. */
    public void key(int code) throws Exception {
        Activity a = reader;
        a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        runner.run(800);
    }

    /** The shown view with this id in any window (popups and dialogs first), or null. */
    public View find(int id) {
        return find(v -> v.getId() == id);
    }

    /** The shown text view with this text in any window, or null. */
    public View findText(String text) {
        return find(v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    private View find(Predicate<View> test) {
        List<View> roots = new ArrayList<>(ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"));
        roots.add(runner.current().getWindow().getDecorView());
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = find(roots.get(i), test);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private View find(View v, Predicate<View> test) {
        if (!v.isShown()) {
            return null;
        }
        if (test.test(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view, or the nearest clickable view around it. */
    public void click(View v) throws Exception {
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        frames();
    }

    /** Draws the window for a while, as the screen's frames do, so that animations settle. */
    public void frames() throws Exception {
        View root = runner.current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 8; i++) {
            root.draw(new Canvas(bitmap));
            runner.run(100);
        }
    }

    public void click(int id) throws Exception {
        click(find(id));
    }

    public void clickText(String text) throws Exception {
        click(findText(text));
    }

    /** Clicks the text view with this id and text (a row of one list among several). */
    public void clickText(int id, String text) throws Exception {
        click(find(v -> v.getId() == id && text.equals(((TextView) v).getText().toString())));
    }

    /** Clicks the button of the dialog on top. */
    public void dialog(int buttonId) throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(buttonId).performClick();
        runner.run(800);
    }
}
