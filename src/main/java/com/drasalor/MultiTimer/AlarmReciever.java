package com.drasalor.MultiTimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm that MainActivity.startTimer sets 15 s before a timer's target, and starts
 * WakeupTimerService, which brings the countdowns of measuring timers back into TimerService.
 */
public class AlarmReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only starts the service; the broadcast's own intent is not read, so any alarm that
        // reaches here has the same effect.
        context.startService(new Intent(context, WakeupTimerService.class));
    }
}
