/*
 * Tests TimerService and NotifyService under Robolectric, either through the whole app or by
 * starting a service on a timer row written to the database beforehand. A test lets a
 * voice-assistant timer run out with finishTimer, or calls start with chosen rest and target
 * times. It then acts through broadcasts, notification intents, the popup, row buttons or
 * simulated sensors. Finally it checks the stored timer, the posted notifications, the service's
 * players and which services still run. The players are read by reflection from NotifyService's
 * mediaPlayer array, one per alert slot.
 */
package com.drasalor.MultiTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.hardware.Sensor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    final Device device = new Device();
    final DataBaseHelper db = new DataBaseHelper(device.app);
    /**
     * Sound URI given to every timer that start writes.
     */
    static final String CHIME = "android.resource://com.drasalor.MultiTimer/raw/chime";

    @After
    public void close() {
        device.close();
    }

    /** Launches the app on a voice-assistant timer of this length, all alerts on, and lets it end. */
    void finishTimer(int seconds) throws InterruptedException {
        device.launch(new Intent(AlarmClock.ACTION_SET_TIMER).putExtra(AlarmClock.EXTRA_LENGTH, seconds)
                .putExtra(AlarmClock.EXTRA_MESSAGE, "Pasta"));
        // Two seconds beyond the length, so the timer has ended and its alert is under way before
        // the caller checks.
        device.pass(seconds + 2);
    }

    /** Stores a timer and hands its id to the service, as the app does. */
    int start(Class<?> service, long restTime, long targetTime, boolean measuring) {
        // restTime is in ms and targetTime is an absolute clock time in ms; the initial time is
        // fixed at one minute, the repeat count at 2, and vibration is on.
        CustomData data = new CustomData();
        data.setTitle("t");
        data.setRestTime(restTime);
        data.setInitTime(60000);
        data.setTargetTime(targetTime);
        data.setMeasuring(measuring);
        data.setSound(CHIME);
        data.setRepeatCount(2);
        data.setVibeWhenFinish(true);
        int id = db.insertTimer(data);
        // The id goes in the "id" extra; the service reads the rest of the timer from the table.
        device.app.startService(new Intent(device.app, service).putExtra("id", id));
        device.pump();
        return id;
    }

    NotifyService notifyService() {
        // Needs NotifyService to be registered with the device; with no entry, get returns null
        // and this call throws.
        return (NotifyService) device.services.get(NotifyService.class).get();
    }

    MediaPlayer player(int slot) {
        MediaPlayer[] players = ReflectionHelpers.getField(notifyService(), "mediaPlayer");
        return players[slot];
    }

    /**
     * The sender context decides which package the stop broadcast comes from; one test uses
     * another app's context to show that such a stop is ignored.
     */
    void stop(android.content.Context sender, int id) {
        sender.sendBroadcast(new Intent("com.drasalor.multitimer.action_stop_notify").putExtra("id", id));
        device.pump();
    }

    void sense(int type, float... values) {
        // The reading reaches the listeners registered on the default sensor of that type.
        Sensor sensor = device.sensors.getDefaultSensor(type);
        shadowOf(device.sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
        device.pump();
    }

    @Test
    public void finishedTimerAlertsByNotificationPopupSoundAndSpeech() throws Exception {
        finishTimer(1);
        // A one-second timer whose alert is on: the pattern leaves the last digit of the time
        // open.
        assertTrue(device.rows().get(0).matches("Timer of 1second  00:00:0.  notifying"));
        CustomData data = db.getTimerData(1);
        assertFalse(data.getMeasuring());
        assertTrue(data.getNotifying());
        // The notification id is the timer id, 1 here; the message becomes its text, and its first
        // action is Stop.
        Notification notification = shadowOf(device.app.getSystemService(android.app.NotificationManager.class)).getNotification(1);
        assertEquals("Pasta", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Stop", notification.actions[0].title);
        assertEquals("Pasta", ((android.widget.TextView) device.dialogs.get(0).findViewById(R.id.dialogMessage)).getText().toString());
        assertTrue(player(0).isPlaying());
        assertEquals(Collections.singletonList("Pasta"), device.spoken());
    }

    @Test
    public void popupStopButtonEndsTheAlert() throws Exception {
        finishTimer(1);
        MediaPlayer player = player(0);
        device.dialogs.get(0).findViewById(R.id.dialogButtonStop).performClick();
        device.pump();
        assertTrue(device.dialogs.get(0).isFinishing());
        assertFalse(player.isPlaying());
        assertEquals(Collections.emptyList(), device.notifications());
        assertFalse(db.getTimerData(1).getNotifying());
        assertFalse(device.rows().get(0).endsWith("notifying"));
        assertFalse(device.services.containsKey(NotifyService.class));
        assertTrue(shadowOf(device.timerService()).isStoppedBySelf());
    }

    @Test
    public void notificationStopActionAndRowButtonEndAlerts() throws Exception {
        finishTimer(1);
        // Installs a second package so the stop broadcast can come from a context outside the app.
        android.content.pm.PackageInfo other = new android.content.pm.PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(device.app.getPackageManager()).installPackage(other);
        stop(device.app.createPackageContext(other.packageName, 0), 1);
        // That outside broadcast leaves the alert on; the notification's own Stop action ends it.
        assertTrue(db.getTimerData(1).getNotifying());
        assertTrue(device.rows().get(0).endsWith("notifying"));
        Notification notification = shadowOf(device.app.getSystemService(android.app.NotificationManager.class)).getNotification(1);
        notification.actions[0].actionIntent.send();
        device.pump();
        assertFalse(db.getTimerData(1).getNotifying());
        assertFalse(device.services.containsKey(NotifyService.class));

        // A second 1 s timer becomes timer 2 at row 1; clicking its hourglass while it alerts ends
        // that alert.
        device.deliver(new Intent(AlarmClock.ACTION_SET_TIMER).putExtra(AlarmClock.EXTRA_LENGTH, 1));
        device.pass(3);
        assertTrue(device.rows().get(1).endsWith("notifying"));
        device.click(1, R.id.itemcontentHourglass);
        assertFalse(db.getTimerData(2).getNotifying());
        assertFalse(device.rows().get(1).endsWith("notifying"));
    }

    /** Answers the alert's watch action by voice, as the system fills in and sends it. */
    void reply(Notification notification, String words) throws Exception {
        // The reply action is the first action in the watch extension of the posted notification.
        NotificationCompat.Action action = new NotificationCompat.WearableExtender(notification).getActions().get(0);
        Bundle reply = new Bundle();
        reply.putCharSequence(action.getRemoteInputs()[0].getResultKey(), words);
        Intent fillIn = new Intent();
        // Puts the words under the remote input's result key in a fill-in intent, then sends the
        // action with it.
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), fillIn, reply);
        action.getActionIntent().send(device.app, 0, fillIn);
        device.pump();
        device.open(VoiceInputReceiverActivity.class);
    }

    @Test
    public void voiceReplyToTheAlertBecomesTitleAndFinishMessage() throws Exception {
        finishTimer(1);
        Notification notification = shadowOf(device.app.getSystemService(android.app.NotificationManager.class)).getNotification(1);
        reply(notification, "Soup");
        // The reply sets the finish text to the words followed by " is done."
        assertEquals("Soup is done.", db.getTimerData(1).getFinishString());
        // The row reads the stored timer again when its alert is stopped.
        notification.contentIntent.send();
        device.pump();
        assertTrue(device.rows().get(0).startsWith("Soup  "));
        Locale locale = Locale.getDefault();
        try {
            // Locale.setDefault changes global state, so the finally block restores it for later
            // tests; with Japan set, the reply yields the Japanese finish text.
            Locale.setDefault(Locale.JAPAN);
            reply(notification, "スープ");
            assertEquals("スープ", db.getTimerData(1).getTitle());
            assertEquals("スープが終了しました。", db.getTimerData(1).getFinishString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void timerServiceStepsBySecondResyncsAfterAGapAndFinishesAtTarget() throws Exception {
        // The test sets the device clock to now so that target times can be given as absolute ms.
        long now = device.clock = System.currentTimeMillis();
        // step: target 58.9 s ahead with 60 s left, so one tick takes exactly a second off, to
        // 59000. gap: target 30 s ahead while rest says 60 s, so the rest is taken from the
        // target, just under 30000. finish: 2 s left, still running at the 400 ms check.
        int step = start(TimerService.class, 60000, now + 58900, true);
        int gap = start(TimerService.class, 60000, now + 30000, true);
        int finish = start(TimerService.class, 2000, now + 2000, true);
        Thread.sleep(400);
        assertEquals(59000, db.getTimerData(step).getRestTime());
        long resynced = db.getTimerData(gap).getRestTime();
        assertTrue(resynced <= 30000 && resynced > 29000);
        assertTrue(db.getTimerData(finish).getMeasuring());
        // Two seconds later the finish timer has reached its target: it stops measuring, its rest
        // is zero or less, and it alerts.
        device.pass(2);
        assertFalse(db.getTimerData(finish).getMeasuring());
        assertTrue(db.getTimerData(finish).getRestTime() <= 0);
        assertTrue(db.getTimerData(finish).getNotifying());
    }

    @Test
    public void withoutNotificationItVibratesAndSoundRepeatsItsCountAtTheVolumeSetting() {
        // 80 gives a player volume of 0.8, so the setting is divided by 100; with no notification
        // posted, the vibrator runs for 3000 ms.
        PreferenceManager.getDefaultSharedPreferences(device.app).edit().putInt("volume", 80).commit();
        start(NotifyService.class, 0, 0, false);
        assertEquals(3000, shadowOf(device.app.getSystemService(android.os.Vibrator.class)).getMilliseconds());
        MediaPlayer player = player(0);
        assertEquals(0.8f, ((ShadowMediaPlayer) org.robolectric.shadow.api.Shadow.extract(player)).getLeftVolume(), 0.001);
        assertTrue(player.isPlaying());
        // With a repeat count of 2, the sound still plays at 750 ms and has stopped by 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        assertFalse(player.isPlaying());
    }

    @Test
    public void thirtySlotsTakeTheSoundsAndAStopFreesOnlyItsOwnOnce() {
        // 31 timers alert at once; timer 1 plays in slot 0.
        for (int i = 0; i < 31; i++) start(NotifyService.class, 0, 0, false);
        stop(device.app, 1);
        start(NotifyService.class, 0, 0, false);    // in the slot that timer 1 left
        stop(device.app, 1);    // again, as from the popup after the notification
        // The second stop for timer 1 must not free slot 0, now held by the newer timer, so its
        // player keeps playing and the service stays.
        assertTrue(player(0).isPlaying());
        assertTrue(device.services.containsKey(NotifyService.class));
    }

    @Test
    public void threeShakesWithHysteresisOrTwoProximityWavesStopAlerts() {
        // Shake stopping is off by default, so the preference is turned on first.
        PreferenceManager.getDefaultSharedPreferences(device.app).edit().putBoolean("shake", true).commit();
        int id = start(NotifyService.class, 0, 0, false);
        sense(Sensor.TYPE_ACCELEROMETER, 13, 0, 0);    // first shake: 169 > 150
        sense(Sensor.TYPE_ACCELEROMETER, 13, 0, 0);    // still up: not counted again
        sense(Sensor.TYPE_ACCELEROMETER, 11, 0, 0);    // 121: not below 98, stays up
        sense(Sensor.TYPE_ACCELEROMETER, 13, 0, 0);
        sense(Sensor.TYPE_ACCELEROMETER, 9.8f, 0, 0);  // 96: re-armed
        sense(Sensor.TYPE_ACCELEROMETER, 13, 0, 0);    // second shake
        sense(Sensor.TYPE_ACCELEROMETER, 9.8f, 0, 0);
        // Two shakes are not enough.
        assertTrue(db.getTimerData(id).getNotifying());
        sense(Sensor.TYPE_ACCELEROMETER, 13, 0, 0);    // third shake stops
        assertFalse(db.getTimerData(id).getNotifying());
        assertFalse(device.services.containsKey(NotifyService.class));

        id = start(NotifyService.class, 0, 0, false);
        // A single reading of 5 leaves the alert on; 5, then 0, then 5 again ends it.
        sense(Sensor.TYPE_PROXIMITY, 5);
        assertTrue(db.getTimerData(id).getNotifying());
        sense(Sensor.TYPE_PROXIMITY, 0);
        sense(Sensor.TYPE_PROXIMITY, 5);
        assertFalse(db.getTimerData(id).getNotifying());
        // Stopping also cancels the notification posted under the timer's id.
        assertNull(shadowOf(device.app.getSystemService(android.app.NotificationManager.class)).getNotification(id));
    }

    @Test
    public void alarmBringsBackTheCountdownAfterTheProcessWent() throws Exception {
        device.launch(new Intent(AlarmClock.ACTION_SET_TIMER).putExtra(AlarmClock.EXTRA_LENGTH, 20));
        TimerService before = device.timerService();
        // Killing TimerService while the 20 s timer runs stands for the process going away.
        device.kill(TimerService.class);
        long target = db.getTimerData(1).getTargetTime();
        // The alarm is due 15 s before the target.
        device.pass((int) (target - 15000 - device.clock) / 1000 + 1);
        // A new TimerService instance shows the alarm started the countdown again, and
        // WakeupTimerService is no longer running.
        assertNotSame(before, device.timerService());
        assertTrue(db.getTimerData(1).getRestTime() < 20000);
        assertFalse(device.services.containsKey(WakeupTimerService.class));
        // Up to a second before the target, whatever the start cost: the countdown still runs.
        device.pass((int) (target - 1000 - device.clock) / 1000);
        assertTrue(db.getTimerData(1).getMeasuring());
        // Two more seconds pass the target, and the timer alerts.
        device.pass(2);
        assertTrue(db.getTimerData(1).getNotifying());
    }
}
