/*
 * Starts TimerService each time this broadcast arrives and ignores the intent's contents, so the
 * service's next run programs the device timer and arms its following alarm.
 */
package com.jd.systempal.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jd.systempal.core.service.TimerService;

/**
 * TimerService 每两小时的闹钟：再次启动 TimerService
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, TimerService.class));
    }
}
