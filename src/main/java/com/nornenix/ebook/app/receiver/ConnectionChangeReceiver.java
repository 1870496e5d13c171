/*
 * Turns connectivity-change broadcasts into a ValueHolder event named CONNECTION_CHANGE_KEY with a
 * boolean value, and posts it on the default EventBus. Subscribers such as the base activities and
 * fragments then receive it.
 */
package com.nornenix.ebook.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nornenix.ebook.app.utils.ValueHolder;

import org.greenrobot.eventbus.EventBus;

public class ConnectionChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                // Stays false unless the network is connected and available, and is either Wi-Fi
                // or mobile. A missing extra or any other network type reports false.
                boolean connectSuccess = false;
                if(info!=null) {
                    if (NetworkInfo.State.CONNECTED == info.getState() && info.isAvailable()) {
                        if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_MOBILE) {
                            connectSuccess = true;
                        } else {
                            connectSuccess = false;
                        }
                    }
                }
                ValueHolder object = new ValueHolder();
                object.setName("CONNECTION_CHANGE_KEY");
                object.setValue(connectSuccess);
                EventBus.getDefault().post(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
