/*
 * Binder returned by TimerService.onBind, so that a bound client can get the service instance and
 * call it directly.
 */
package com.drasalor.MultiTimer;

import android.os.Binder;

public class TimerBinder extends Binder {
    TimerService service;

    public TimerBinder(TimerService service) {
        this.service = service;
    }

    public TimerService getService() {
        return service;
    }
}
