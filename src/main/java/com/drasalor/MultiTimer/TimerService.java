/*
 * Foreground service that runs up to 30 countdowns, each tracked by its own java.util.Timer that
 * polls the timer's database row every 200 ms. onStartCommand takes a free slot, records the
 * mapping from id to slot, and schedules a task that works out the remaining time from the stored
 * target time. The task writes the rest time back and broadcasts ACT_TIMER_UPDATE. When time runs
 * out, it saves the stopped state once, starts NotifyService and broadcasts again. stopTimer,
 * called from the stop-notify broadcast or by a bound client, frees the slot, updates the
 * status-bar count and stops the service when no timers remain.
 */
package com.drasalor.MultiTimer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseIntArray;

import androidx.core.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;

public class TimerService extends Service {
    /**
     * A slot is free exactly when its entry is null; index() scans for one, and stopTimer nulls
     * the entry on release.
     */
    private final Timer[] timer=new Timer[30]; //0-29までのタイマーを格納
    private final boolean reachTarget[]=new boolean[30]; //タイマーが終了しているかどうか。targetTimeに到達+通知を要求済のとき、タイマーを再開するまではtrue
    /**
     * Incremented in onStartCommand and decremented in stopTimer; when it drops to zero the
     * service stops itself.
     */
    private int timerNumber; //現在動作中のタイマーの数
    static final String CHANNEL_ID="MultiTimerChannel"; //通知チャンネルIDを設定
    private NotificationCompat.Builder ntBuilder;
    private StopNotify_receiver stopReceiver; //通知停止のreceiver
    private DataBaseHelper db;
    /**
     * A missing id reads as -1 through get(id, -1); an id's presence here blocks a second start of
     * the same timer.
     */
    private SparseIntArray map = new SparseIntArray(); //idとtimerの紐づけ
    static final String TAG="multitimer";
    static final String ACT_TIMER_UPDATE = "com.drasalor.MultiTimer.action_timer_update"; //タイマーの状態を更新するためのパラメータ
    static final String EXT_RESTTIME = "rest"; //上のパラメータを追加するときに使用。
    // Only senders holding this signature permission, this app alone, reach the stop and update
    // receivers.
    static final String PERMISSION = "com.drasalor.MultiTimer.permission.TIMER_BROADCAST";

    @Override
    public void onCreate() { //最初にこれが呼ばれる
        Log.v(TAG,"timer service onCreate");
        createNotificationChannel();

        //通知タップ時にアプリを開くインテントの設定
        Intent ntIntent = new Intent(Intent.ACTION_MAIN);
        ntIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        ntIntent.setClassName(getApplicationContext().getPackageName(), MainActivity.class.getName());
        ntIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0, so the tap
        // target is rebuilt on each create.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, ntIntent,PendingIntent.FLAG_IMMUTABLE| PendingIntent.FLAG_CANCEL_CURRENT);

        int notifyid=1;
        ntBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);

        //通知の設定
        ntBuilder.setSmallIcon(R.drawable.ic_stat_hourglass15);
        ntBuilder.setContentTitle(getString(R.string.app_name));
        ntBuilder.setContentIntent(pendingIntent);

        // Uses notification id 1, the same id updateStatusbar reposts with, so later updates
        // replace this notification.
        startForeground(notifyid, ntBuilder.build()); //Serviceを通知として立ち上げ

        for(int i=0;i<30;i++) { //完全な初期化
            timer[i]=null;
            reachTarget[i]=false;
        }

        //全自動変数の初期化
        timerNumber=0;
        db = new DataBaseHelper(this);
        stopReceiver = new StopNotify_receiver();

        //stop通知レシーバーを受けるフィルターの設定
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.drasalor.multitimer.action_stop_notify");
        registerReceiver(stopReceiver,filter,PERMISSION,null); //レシーバー登録。受け取った後の処理はStopNotify_receiverから行う

        map=new SparseIntArray();

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG,"timerservice onstart");

        final int index;
        // The system redelivers a null intent when it restarts this sticky service, and there is
        // then no id to start.
        if(intent == null){
            return START_STICKY;
        }
        // A start request without an "id" extra is treated as id 0.
        final int id=intent.getIntExtra("id",0);

        // Ignoring an id that is already running keeps at most one Timer per id.
        if(map.get(id,-1)>=0){ //id=idがすでにmap内にあるとき
            return START_STICKY;
        }

        index=index();
        // When all 30 slots are busy, the request is dropped, with no change to the count or the
        // notification.
        if(index<0) return START_STICKY;

        timerNumber++;
        timer[index] = new Timer();
        reachTarget[index] = false;

        map.put(id,index);

        // The task runs on the Timer's own background thread, first at once (delay 0) and then
        // every 200 ms.
        timer[index].scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                long extra;

                // The row is reread on every tick, so changes to its target time made elsewhere
                // take effect at the next run.
                CustomData timerData = db.getTimerData(id);
                // stopTimer does not halt a run already under way, which then finds the row of a
                // deleted or cleared timer gone.
                if (timerData == null) return;

                extra=timerData.getTargetTime() - System.currentTimeMillis(); //extra=残り時間

                if (extra <= 0) {
                    // reachTarget makes the finish step run once per start; later ticks with extra
                    // still at or below zero fall through to the rest-time update below.
                    if (!reachTarget[index]) { //タイマー終了・通知・データ更新等

                        reachTarget[index] = true;

                        //残り時間をデータベースに保存。タイマー再開などで使用
                        timerData.setMeasuring(false);
                        // extra is zero or negative here, and it is stored as the rest time.
                        timerData.setRestTime(extra);
                        db.updateTimerData(id,timerData);

                        //バイブや音を止めながら通知を出すサービスを起動
                        Intent ServiceIntent = new Intent(getApplicationContext(), NotifyService.class);
                        ServiceIntent.putExtra("id",id);
                        getApplicationContext().startService(ServiceIntent);

                        //メインアクティビティに反映するようにtimerupdateを送信
                        Intent ServiceToMainIntent = new Intent();
                        ServiceToMainIntent.setPackage(getPackageName());
                        ServiceToMainIntent.setAction(ACT_TIMER_UPDATE);
                        ServiceToMainIntent.putExtra("id",id);
                        ServiceToMainIntent.putExtra(EXT_RESTTIME,extra);
                        getApplicationContext().sendBroadcast(ServiceToMainIntent);
                        return;
                    }
                }

                // Example: stored 10000 and extra 8900 give diff 1100, so the rest time becomes
                // 9000; diff under 1000 writes and broadcasts nothing.
                long diff=timerData.getRestTime()-extra; //前回保存したrestTimeからの経過時間
                if (diff >= 1000) { //1sec 経過時(計測中)または通知が鳴っているとき
                    // Example: stored 30000 and extra 15000 give diff 15000, so the rest time is
                    // reset straight to 15000 instead of stepping down.
                    if (diff > 10*1000) { //現在時刻が大きくずれた場合、改めて時刻を設定
                        timerData.setRestTime(extra);
                        db.updateTimer(id,extra);
                    } else { //1sec進んだときはrestTimeから1sec引く
                        // Stepping exactly 1000 moves the stored value one second per update, even
                        // though the ticks land on 200 ms boundaries.
                        long time = timerData.getRestTime() - 1000;
                        timerData.setRestTime(time);
                        db.updateTimer(id,time);
                    }

                    //メインアクティビティに反映するようにtimerupdateを送信
                    Intent ServiceToMainIntent = new Intent();
                    ServiceToMainIntent.setPackage(getPackageName());
                    ServiceToMainIntent.setAction(ACT_TIMER_UPDATE);
                    ServiceToMainIntent.putExtra("id",id);
                    // The broadcast carries the live remaining time, not the stepped value just
                    // written to the database.
                    ServiceToMainIntent.putExtra(EXT_RESTTIME,extra);
                    getApplicationContext().sendBroadcast(ServiceToMainIntent);
                }
            }
        }, 0, 200); //200msec毎にタイマーを更新

        // Runs after timerNumber is incremented, so the notification shows the new count.
        updateStatusbar();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { //activityと通信
        // Each bind gets a new binder that wraps this same service instance.
        return new TimerBinder(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        for(int i=0;i<30;i++){ //タイマーの掃除
            if(timer[i]!=null) {
                // cancel stops future runs, and purge then drops the cancelled tasks from the
                // Timer's queue.
                timer[i].cancel();
                timer[i].purge();
            }
        }

        // Pairs with the registration in onCreate.
        unregisterReceiver(stopReceiver);
    }

    public void stopTimer(int id){ //タイマーを終了させる関数
        Log.v(TAG,"stop timer"+id);

        // An id that is not running has nothing to stop and leaves the count unchanged.
        int index = map.get(id,-1);
        if(index<0) return;

        timerNumber--;
        map.delete(id);

        if (timer[index] != null) {
            timer[index].cancel();
            timer[index].purge();
            // Nulling the slot lets index() hand it out to the next started timer.
            timer[index] = null;
        }

        updateStatusbar();

        if(timerNumber==0){ //一つもタイマーが動いていないときはtimerserviceを停止
            stopSelf();
        }
    }

    /**
     * Declared as an inner class so that onReceive can call stopTimer on this service instance.
     */
    public class StopNotify_receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG,"stop notify");
            // A broadcast without an "id" extra stops id 0.
            int id = intent.getIntExtra("id",0);
            stopTimer(id);
        }
    }

    /**
     * Returns the lowest free slot.
     */
    private int index(){ //空いているindex取得
        for(int i=0;i<30;i++) {
            if (timer[i] == null) return i;
        }

        //indexの割り当て不可
        return -1;
    }

    private void updateStatusbar(){ //Statusbar内の通知文を更新
        ntBuilder.setContentText("Timer number :" + timerNumber);
        // Reposting with id 1 updates the existing foreground notification in place.
        startForeground(1,ntBuilder.build()); //Serviceを通知として立ち上げ
    }

    private void createNotificationChannel() { //API 26以降の通知チャンネル必須化のための関数。通知の許可設定などで使う
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

}
