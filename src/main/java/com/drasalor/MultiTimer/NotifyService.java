/*
 * Runs the finish alerts for timers. Each start command marks the timer as notifying in the
 * database and takes one of 30 slots. Then, per the timer's settings, it posts a notification,
 * vibrates, opens a dialog, plays a sound and speaks the finish text. A stop broadcast clears the
 * flag, frees the slot and cancels the notification. The notification's tap and Stop action send
 * it, as does the sensor listener after repeated proximity readings or shakes. The service stops
 * itself once no slot is in use. map (id to slot) and idMap (slot to id) tie each timer to its
 * MediaPlayer.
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
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.SparseIntArray;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class NotifyService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        SensorEventListener {
    static final String TAG = "multitimer";
    /**
     * Used both to create the channel and to build notifications; the two must match for a
     * notification to show on API 26 and above.
     */
    private final static String CHANNEL_ID = "MultiTimer_Notify";

    private DataBaseHelper db;
    private StopNotify_receiver stopReceiver;
    /**
     * Parallel to repeat and idMap, all indexed by slot 0 to 29.
     */
    private MediaPlayer[] mediaPlayer;
    /**
     * repeat holds plays left per slot; idMap holds the timer id per slot, with -1 marking a free
     * slot.
     */
    private int[] repeat, idMap;
    /**
     * count is the number of slots in use; count_hand counts proximity readings above 0.5, and
     * shake_count counts shakes; shake_state is true while acceleration is above the shake bound.
     */
    private int count, count_hand, shake_count;
    private boolean shake_state, ttsReady;
    private SensorManager mSensorManager;
    private TextToSpeech textToSpeech;
    private Locale locale;
    private String ttsText;
    SharedPreferences pref;
    /**
     * Reverse of idMap: timer id to slot, read by the stop receiver with -1 for a timer holding no
     * slot.
     */
    SparseIntArray map = new SparseIntArray();

    @Override
    public void onCreate(){
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        db = new DataBaseHelper(this);

        locale = Locale.getDefault();
        ttsText = "";
        ttsReady = false;
        // The init callback runs later; if a start command has already stored ttsText, it is
        // spoken here. locale is set just above so the callback can use it.
        textToSpeech = new TextToSpeech(getApplicationContext(), status -> {
            Log.v(TAG, "tts oninit");
            if (status == TextToSpeech.SUCCESS) {
                ttsReady = true;
                textToSpeech.setLanguage(locale);
                if (!ttsText.equals("")){
                    textToSpeech.speak(ttsText, TextToSpeech.QUEUE_FLUSH, null, null);
                }
            }
        });

        // 30 is the slot limit, written as the same literal here, in index(), in onStartCommand
        // and in every slot loop.
        mediaPlayer = new MediaPlayer[30];
        repeat = new int[30];
        idMap = new int[30];
        for (int i = 0; i < 30; i++){
            idMap[i] = -1;
        }
        count = 0;

        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        List<List<Sensor>> registeredList = new ArrayList<>();

        // The accelerometer is registered only while the shake preference is on (default true),
        // and the proximity sensor always; the preference is read only here, so a change applies
        // when the service is next created.
        if (pref.getBoolean(Preferences.SHAKE, true)){
            registeredList.add(mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER));
        }
        registeredList.add(mSensorManager.getSensorList(Sensor.TYPE_PROXIMITY));

        // Only the first sensor of each type is used; a type with no sensor is skipped.
        for (List<Sensor> device: registeredList) {
            if (device.size() > 0) {
                mSensorManager.registerListener(this, device.get(0), SensorManager.SENSOR_DELAY_UI);
            }
        }
        count_hand = 0;
        shake_count = 0;
        shake_state = false;

        stopReceiver = new StopNotify_receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.drasalor.multitimer.action_stop_notify");
        // Only senders holding TimerService.PERMISSION reach this receiver.
        registerReceiver(stopReceiver, filter, TimerService.PERMISSION, null);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "notify service start");
        // A missing id extra falls back to 0.
        int id = intent.getIntExtra("id", 0), index;

        CustomData timer = db.getTimerData(id);
        timer.setNotifying(true);
        db.updateTimerData(id, timer);

        // index() returns 30 when all slots are taken; such a timer is not mapped and does not
        // raise count, gets no sound, and its stop broadcast frees nothing.
        index = index();
        if (index < 30) {
            map.put(id, index);
            idMap[index] = id;
            count += 1;
        }
        // Resets the gesture counters so gestures made before this alert do not count toward
        // stopping it.
        count_hand = 0;
        shake_count = 0;
        shake_state = false;

        if (timer.getNotifyWhenFinish()){
            createNotificationChannel();

            // The timer id serves as both notification id and PendingIntent request code, so each
            // timer gets its own notification and intents, and a repeat finish replaces the
            // earlier one.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
            builder.setSmallIcon(R.drawable.ic_stat_hourglass22);
            builder.setContentTitle(timer.getTitle());
            builder.setContentText(timer.getFinishString());
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            if (timer.getVibeWhenFinish()) {
                // No delay, then 3000 ms of vibration.
                long[] vibrationPattern = {0, 3000};
                builder.setVibrate(vibrationPattern);
            }

            Intent stop_intent = new Intent();
            stop_intent.setAction("com.drasalor.multitimer.action_stop_notify");
            stop_intent.putExtra("id", id);
            // Tapping the notification sends the stop broadcast for this timer.
            PendingIntent stop = PendingIntent.getBroadcast(getApplicationContext(), id, stop_intent, PendingIntent.FLAG_IMMUTABLE);

            builder.setContentIntent(stop);

            NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
            // A spoken reply on the watch becomes the timer's title through VoiceInputReceiverActivity.
            RemoteInput remoteInput = new RemoteInput.Builder("voiceReply").setLabel(getString(R.string.title)).build();
            Intent reply_intent = new Intent(getApplicationContext(), VoiceInputReceiverActivity.class);
            reply_intent.putExtra("id", id);
            // FLAG_MUTABLE lets the system add the remote input result; FLAG_UPDATE_CURRENT
            // replaces the extras of an earlier intent with the same id.
            PendingIntent reply = PendingIntent.getActivity(getApplicationContext(), id, reply_intent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            wearableExtender.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_launcher,
                    getString(R.string.title), reply).addRemoteInput(remoteInput).build());
            builder.extend(wearableExtender);
            // Uses the same stop intent as tapping the notification.
            builder.addAction(R.drawable.ic_launcher, "Stop", stop);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
            notificationManager.notify(id, builder.build());
        }

        // Vibrates directly only when no notification was posted, since the notification carries
        // its own pattern.
        if (timer.getVibeWhenFinish() && !timer.getNotifyWhenFinish()){
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(3000);
        }

        if (timer.getPopupWhenFinish()){
            Intent dialog = new Intent(this, DisplayDialogActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service.
            dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            dialog.putExtra("message", timer.getFinishString());
            dialog.putExtra("id", id);
            startActivity(dialog);
        }

        // Only an alert holding a slot plays its sound.
        if (index < 30 && timer.getSound() != null && !timer.getSound().equals("")) {
            // Releases a player left in this slot before reusing it.
            if (mediaPlayer[index] != null) mediaPlayer[index].release();
            mediaPlayer[index] = new MediaPlayer();
            mediaPlayer[index].setOnCompletionListener(this);

            Uri uri = Uri.parse(timer.getSound());

            // A failed setDataSource is only printed; prepareAsync below may then throw
            // IllegalStateException, which is also caught, and the slot stays silent.
            try {
                mediaPlayer[index].setDataSource(getApplicationContext(), uri);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            mediaPlayer[index].setOnPreparedListener(this);

            // A count of zero or less loops until stopped; otherwise onCompletion counts plays
            // down, e.g. 3 plays the sound three times.
            if (timer.getRepeatCount() <= 0) {
                mediaPlayer[index].setLooping(true);
            }else{
                mediaPlayer[index].setLooping(false);
                repeat[index] = timer.getRepeatCount();
            }

            try {
                // onPrepared sets the volume and starts playback once the player is ready.
                mediaPlayer[index].prepareAsync();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        if (timer.getSpeechWhenFinish()){
            // Kept for the init callback in case the engine is not ready yet; QUEUE_FLUSH cuts off
            // any finish text still being spoken.
            ttsText = timer.getFinishString();
            if (ttsReady){
                textToSpeech.speak(ttsText, TextToSpeech.QUEUE_FLUSH, null, null);
            }
        }
        // The system does not restart the service with a new command if it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The volume preference is divided by 100: the default 50 gives 0.5 on both channels.
        float vol = pref.getInt(Preferences.VOLUME, 50) / 100F;
        mp.setVolume(vol, vol);
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The slot is the one that holds this player.
        int index = Arrays.asList(mediaPlayer).indexOf(mp);
        // A looping player never reaches onCompletion, so only counted sounds arrive here.
        repeat[index]--;
        if (repeat[index] > 0) {
            mp.start();
        }
    }

    @Override
    public void onDestroy(){
        // Stops and releases every player, then removes the receiver, the speech engine and the
        // sensor listener.
        for (int i = 0; i < 30; i++){
            if (mediaPlayer[i]!=null){
                if (mediaPlayer[i].isPlaying()) mediaPlayer[i].stop();
                mediaPlayer[i].release();
                mediaPlayer[i] = null;
            }
        }
        unregisterReceiver(stopReceiver);
        textToSpeech.stop();
        textToSpeech.shutdown();

        mSensorManager.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        double sum;
        Intent stop_intent;
        switch (event.sensor.getType()){
            case Sensor.TYPE_PROXIMITY:
                // From the second reading above 0.5 on, each reading broadcasts stop for every
                // timer holding a slot; the counter resets only on the next start command.
                if (event.values[0] > 0.5) {
                    count_hand += 1;
                    if (count_hand >= 2) {
                        for (int i = 0; i < 30; i++) {
                            if (idMap[i] >= 0) {
                                stop_intent = new Intent();
                                stop_intent.setAction("com.drasalor.multitimer.action_stop_notify");
                                stop_intent.putExtra("id", idMap[i]);
                                sendBroadcast(stop_intent);
                            }
                        }
                    }
                }
                break;
            case Sensor.TYPE_ACCELEROMETER:
                float ax = event.values[0], ay = event.values[1], az = event.values[2];
                // squared magnitude of acceleration; a shake is a rise above the upper bound
                sum = (ax * ax) + (ay * ay) + (az * az);

                // Counts a shake when the sum rises above 150 and re-arms only after it falls
                // below 98, so one long jolt counts once.
                if (sum > 150.0F){
                    if (!shake_state){
                        shake_state = true;
                        shake_count += 1;
                        // The third shake and each one after it broadcast stop for every timer
                        // holding a slot.
                        if (shake_count >= 3) {
                            for (int i = 0; i < 30; i++) {
                                if (idMap[i] >= 0) {
                                    stop_intent = new Intent();
                                    stop_intent.setAction("com.drasalor.multitimer.action_stop_notify");
                                    stop_intent.putExtra("id", idMap[i]);
                                    sendBroadcast(stop_intent);
                                }
                            }
                        }
                    }
                } else if (sum < 98.0F && shake_state){
                    shake_state = false;
                }
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public class StopNotify_receiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            Log.v(TAG, "stop notify");
            // A missing id extra falls back to 0.
            int id = intent.getIntExtra("id", 0);

            // A timer cleared or deleted while it alerts has no row left.
            CustomData timer = db.getTimerData(id);
            if (timer != null) {
                timer.setNotifying(false);
                db.updateTimerData(id, timer);
            }

            // Only timers holding a slot free it and lower count, once. The service stops itself
            // once no slot is in use. The notification is cancelled either way.
            int index = map.get(id, -1);
            if (index >= 0) {
                map.delete(id);
                if (mediaPlayer[index] != null) {
                    // Stops a playing player before releasing it and clears the slot.
                    if (mediaPlayer[index].isPlaying()) mediaPlayer[index].stop();
                    mediaPlayer[index].release();
                    mediaPlayer[index] = null;
                }
                idMap[index] = -1;
                count -= 1;
                if (count <= 0) {
                    stopSelf();
                }
            }

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
            notificationManager.cancel(id);
        }
    }

    /**
     * Linear scan returning the first free slot, or 30 when all are taken.
     */
    private int index(){
        int index = 0;
        while (index < 30 && idMap[index] != -1){
            index += 1;
        }
        return index;
    }

    private void createNotificationChannel(){
        // Channels exist only from API 26; creating a channel whose id already exists only updates
        // its name and description, so calling this on every notification is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
