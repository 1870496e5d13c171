/*
 * Forwards every received broadcast to the listener as a request to query purchases again. It
 * never checks the intent's action, so what it reacts to depends only on how it is registered.
 */
package com.nornenix.ebook.app.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {
    public interface IabBroadcastListener{
        void queryPurchases();
    }
    private final IabBroadcastListener listener;

    public IabBroadcastReceiver(IabBroadcastListener listener){
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener makes the receiver do nothing.
        if(listener != null){
            listener.queryPurchases();
        }
    }
}
