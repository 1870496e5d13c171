package com.nornenix.ebook.app.jobs.city;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.nornenix.ebook.app.AppRunner;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.ad.AdConfigManager;
import com.nornenix.ebook.app.bean.Book;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.book.GenderManager;
import com.nornenix.ebook.app.utils.SpUtils;
import com.nornenix.ebook.app.widget.easyrv.EasyRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The app started past the channel choice, on the stand-in server, and ways to look at and tap its lists. */
class City {
    final AppRunner runner;
    /** The main screen; it stays usable while other screens are opened over it. */
    final Activity main;

    City(boolean male) throws Exception {
        AdConfigManager.getInstance().requested = false;
        runner = new AppRunner();
        SpUtils.getInstance().putBoolean("SP_SELECT_GENDER_KEY", true);
        GenderManager.getInstance().saveGender(male);
        runner.launch();
        assertTrue(runner.runUntil(MainActivity.class, 10000));
        main = runner.current();
    }

    Activity current() {
        return runner.current();
    }

    /** Taps a view of the main screen by id, then lets the app run a little. */
    void tap(int id) throws Exception {
        main.findViewById(id).performClick();
        runner.run(300);
    }

    /** Runs the app until done holds, at most 10 s. */
    void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
            runner.run(250);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The first fragment of that class on the current screen, at any depth. */
    <T> T fragment(Class<T> cls) {
        return find(((FragmentActivity) current()).getSupportFragmentManager(), cls);
    }

    private static <T> T find(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
            T inner = f.isAdded() ? find(f.getChildFragmentManager(), cls) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    static RecyclerView list(View root) {
        return ((EasyRecyclerView) root.findViewById(R.id.easy_recyclerview)).getRecyclerView();
    }

    /** Taps the row at that adapter position of a shown list. */
    void tapRow(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        runner.run(200);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        runner.run(300);
    }

    static List<String> names(List<Book> books) {
        List<String> names = new ArrayList<>();
        for (Book book : books) {
            names.add(book.getName());
        }
        return names;
    }
}
