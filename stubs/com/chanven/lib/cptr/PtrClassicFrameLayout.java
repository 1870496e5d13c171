/*
 * A small working replacement of the pull-to-refresh library's PtrClassicFrameLayout
 * (com.chanven.lib.cptr), which is not served here: a PtrFrameLayout with a text header that says what
 * to do and, when a relate object is given, when that object's content was last refreshed.
 */
package com.chanven.lib.cptr;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PtrClassicFrameLayout extends PtrFrameLayout {

    private final TextView headerText;
    private String lastUpdateKey;

    public PtrClassicFrameLayout(Context context) {
        this(context, null);
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerText = new TextView(context);
        headerText.setGravity(Gravity.CENTER);
        headerText.setTextColor(Color.DKGRAY);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        headerText.setPadding(pad, pad, pad, pad);
        setHeaderView(headerText);
    }

    /** The header shows when the content of this object (by its class) was last refreshed. */
    public void setLastUpdateTimeRelateObject(Object object) {
        lastUpdateKey = object.getClass().getName();
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("cptr_classic_last_update", Context.MODE_PRIVATE);
    }

    private String withLastUpdate(String text) {
        long time = lastUpdateKey == null ? 0 : prefs().getLong(lastUpdateKey, 0);
        return time == 0 ? text : text + "\n上次更新: "
                + new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
    }

    @Override
    protected void onPulled(boolean releaseToRefresh) {
        headerText.setText(withLastUpdate(releaseToRefresh ? "释放刷新" : "下拉刷新"));
    }

    @Override
    protected void onStatus(boolean refreshing, boolean completed) {
        if (completed && lastUpdateKey != null) {
            prefs().edit().putLong(lastUpdateKey, System.currentTimeMillis()).apply();
        }
        headerText.setText(withLastUpdate(refreshing ? "正在刷新..." : "刷新完成"));
    }
}
