/*
 * A small working replacement of the pull-to-refresh library's PtrDefaultHandler (com.chanven.lib.cptr),
 * which is not served here: a pull may start only when the content can't scroll further up.
 */
package com.chanven.lib.cptr;

import android.view.View;

public abstract class PtrDefaultHandler implements PtrHandler {

    public static boolean checkContentCanBePulledDown(PtrFrameLayout frame, View content, View header) {
        return content != null && !content.canScrollVertically(-1);
    }
}
