package com.nornenix.ebook.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.nornenix.ebook.app.cache.DataCache;
import com.nornenix.ebook.app.utils.ValueHolder;

import org.greenrobot.eventbus.EventBus;

/**
 * 阅读界面的电量和时间: 电量变化时记下电量百分比(页脚的电池图标读取), 电量变化和每分钟的时间变化都通知阅读界面重绘页脚
 */
public class BatteryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            DataCache.getInstance().put("battery_broadcast_value_action", scale > 0 ? level * 100 / scale : level);
        }
        ValueHolder valueHolder = new ValueHolder();
        valueHolder.setName("refresh_time_action");
        EventBus.getDefault().post(valueHolder);
    }
}
