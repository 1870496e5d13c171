/*
 * A small working replacement of the pull-to-refresh library's PtrHandler (com.chanven.lib.cptr), which is
 * not served here: asked whether a pull may start a refresh, and told when a refresh begins.
 */
package com.chanven.lib.cptr;

import android.view.View;

public interface PtrHandler {

    boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);

    void onRefreshBegin(PtrFrameLayout frame);
}
