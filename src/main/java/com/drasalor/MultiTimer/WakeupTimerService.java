/*
 * Service that restarts every timer still marked as measuring in the database. onStartCommand
 * binds TimerService through the application context, which creates that service if needed. Once
 * the connection is made, each measuring row's id is sent to TimerService with startService. This
 * service then unbinds and stops itself.
 */
package com.drasalor.MultiTimer;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class WakeupTimerService extends Service {
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // timerService is stored, but the restart itself goes through startService intents
            // rather than calls on the instance.
            timerService = ((TimerBinder) iBinder).getService();//ここでサービス本体を手に入れる

            CustomData timerData[] = db.getTimerDataAll();
            if(timerData!=null && timerData.length>0){
                for (CustomData data : timerData) {
                    // Only rows whose measuring flag is still set are restarted; finished or
                    // paused timers are left alone.
                    if (data.getMeasuring()) {
                        int id = data.getId();
                        startTimer(id);
                    }
                }
            }

            // The binding was made through the application context, so it is dropped there;
            // TimerService keeps running only for ids started above.
            getApplicationContext().unbindService(this);
            WakeupTimerService.this.stopSelf();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            timerService = null;
        }
    };
    private TimerService timerService;
    private DataBaseHelper db;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The helper is created before binding so that it is ready when onServiceConnected runs.
        db=new DataBaseHelper(this);

        Intent timerIntent = new Intent(getApplicationContext(), TimerService.class); //まずはサービスとして確立
        // BIND_AUTO_CREATE creates TimerService, whose onCreate enters the foreground before any
        // timer is started.
        getApplicationContext().bindService(timerIntent, serviceConnection, Context.BIND_AUTO_CREATE); //-> timerservice sided onCreate
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startTimer(int id){
        Intent createTimerIntent = new Intent(getApplicationContext(), TimerService.class);
        createTimerIntent.putExtra("id",id);
        // TimerService ignores an id that is already running, so repeated wakeups do not create
        // duplicate timers.
        getApplicationContext().startService(createTimerIntent); //＠timer foreground service 開始
    }
}
