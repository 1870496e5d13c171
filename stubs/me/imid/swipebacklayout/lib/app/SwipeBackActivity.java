/*
 * A small working replacement of SwipeBackActivity (me.imid.swipebacklayout.lib.app), which is not served
 * here: an AppCompatActivity whose window content sits in a SwipeBackLayout, so a drag from the left edge
 * closes it.
 */
package me.imid.swipebacklayout.lib.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

public class SwipeBackActivity extends AppCompatActivity {

    private SwipeBackLayout swipeBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        swipeBackLayout = new SwipeBackLayout(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        swipeBackLayout.attachToActivity(this);
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackLayout;
    }

    public void scrollToFinishActivity() {
        swipeBackLayout.scrollToFinishActivity();
    }
}
