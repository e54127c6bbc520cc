package com.drasalor.MultiTimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the device's part under Robolectric, which only records it: creates the services the app
 * starts or binds and hands them their intents, destroys those that stop themselves, fires due
 * alarms, opens the popups that NotifyService starts and lets clock time pass. The app's own code
 * does the rest.
 */
class Device {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    final List<DisplayDialogActivity> dialogs = new ArrayList<>();
    /** Activities the app started, other than popups, for a test to open. */
    final List<Intent> started = new ArrayList<>();
    /**
     * Keyed by activity instance rather than by equals.
     */
    final Map<Activity, Intent> openedWith = new IdentityHashMap<>();
    final SensorManager sensors = app.getSystemService(SensorManager.class);
    MainActivity main;
    /**
     * Starts with no service; timerService() sets it and kill() clears it.
     */
    final TimerBinder binder = new TimerBinder(null);
    /** Where the clock time passed so far ends. */
    long clock = System.currentTimeMillis();
    TextToSpeech ttsStarted;

    Device() {
        for (String sound : new String[]{"chime", "jingle", "onepoint"}) {
            // The raw sounds the app ships, registered so MediaPlayer can prepare them; each is
            // 700 ms long.
            Uri uri = Uri.parse("android.resource://" + app.getPackageName() + "/raw/" + sound);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(700, 0));
        }
        // Registered so that lookups for these sensor types find one.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        // Every bindService gets this binder; it hands out the TimerService running when the
        // connection is made, as the system connects a client to the service it creates.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, TimerService.class), binder);
    }

    MainActivity launch(Intent intent) {
        // Created first, so any bind made during launch finds binder.service already set.
        timerService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        // Clock time counts from the intent's handling in onCreate, and the services it starts
        // get their commands at once, as on a phone.
        clock = System.currentTimeMillis();
        main = controller.get();
        pump();
        controller.start().postCreate(null).resume().visible();
        pump();
        return main;
    }

    MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Hands the running main screen a new intent; clock time then counts from it. */
    void deliver(Intent intent) {
        clock = System.currentTimeMillis();
        main.onNewIntent(intent);
        pump();
    }

    /** The running TimerService, created as BIND_AUTO_CREATE would. */
    TimerService timerService() {
        ServiceController<? extends Service> controller = services.get(TimerService.class);
        // One instance per test; later calls return the same service until kill().
        if (controller == null) {
            // Created but not given any command; start commands reach it through pump().
            controller = Robolectric.buildService(TimerService.class).create();
            services.put(TimerService.class, controller);
            binder.service = (TimerService) controller.get();
        }
        return (TimerService) controller.get();
    }

    /** Ends a service as the system would when the app's process goes. */
    void kill(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = services.remove(cls);
        if (controller != null) controller.destroy();
        // Cleared so a later bind gets no service that has already been destroyed.
        if (cls == TimerService.class) binder.service = null;
    }

    /** Ends every service, so no countdown thread outlives the test. */
    void close() {
        // Iterates over a copy of the keys, because kill removes entries from the map.
        for (Class<?> cls : new ArrayList<>(services.keySet())) kill(cls.asSubclass(Service.class));
    }

    /** Presses a button of the row at this position; clock time then counts from the press. */
    void click(int position, int buttonId) {
        clock = System.currentTimeMillis();
        list().findViewHolderForAdapterPosition(position).itemView.findViewById(buttonId).performClick();
        pump();
    }

    /** Runs what is due on the main thread and hands on what the app started, until all is done. */
    void pump() {
        boolean busy = true;
        // Repeats until a whole round hands nothing on, since each step can cause others.
        while (busy) {
            // Moves the main looper's clock 50 ms forward and runs whatever falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            busy = false;
            Intent intent;
            // Each service handled here can start more; this same loop picks those up.
            while ((intent = shadowApp.getNextStartedService()) != null) {
                busy = true;
                Class<?> cls = classOf(intent);
                // Any TimerService intent, bind or start, makes sure the service exists.
                if (cls == TimerService.class) timerService();
                // Robolectric lists each bindService call among the started services too; the app
                // starts TimerService only with an id.
                if (cls == TimerService.class && intent.getExtras() == null) continue;
                ServiceController<? extends Service> controller = services.get(cls);
                if (controller == null) {
                    controller = Robolectric.buildService(cls.asSubclass(Service.class), intent).create();
                    services.put(cls, controller);
                }
                // Every command is delivered with flags 0 and start id 1.
                controller.get().onStartCommand(intent, 0, 1);
            }
            while ((intent = shadowApp.getNextStartedActivity()) != null) {
                busy = true;
                // Popups are opened at once; other activities wait in started until open() is
                // called.
                if (classOf(intent) == DisplayDialogActivity.class) {
                    dialogs.add(Robolectric.buildActivity(DisplayDialogActivity.class, intent).setup().get());
                } else {
                    started.add(intent);
                }
            }
            ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                // Compared with real time, which pass() moves forward by sleeping.
                if (alarm.triggerAtTime <= System.currentTimeMillis()) {
                    busy = true;
                    alarms.fireAlarm(alarm);
                }
            }
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (tts != null && tts != ttsStarted) {
                // The speech engine reports itself ready.
                ttsStarted = tts;
                shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            // Iterates over a copy, because kill removes entries. A self-stopped TimerService is
            // ended only when no main screen exists or it has been destroyed.
            for (Class<?> cls : new ArrayList<>(services.keySet())) {
                // TimerService stays while the main screen holds its binding.
                if (shadowOf(services.get(cls).get()).isStoppedBySelf()
                        && (cls != TimerService.class || main == null || main.isDestroyed())) {
                    busy = true;
                    kill(cls.asSubclass(Service.class));
                }
            }
        }
    }

    /** Lets clock time pass second by second, so TimerService's own thread counts down. */
    void pass(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            clock += 1000;
            // Sleeps up to the target time rather than a fixed second, so time spent in pump() is
            // not added on top. Example: if pump took 30 ms, the next sleep is 970 ms.
            Thread.sleep(Math.max(0, clock - System.currentTimeMillis()));
            // Keeps the looper's clock in step with the second that just passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            pump();
        }
        // TimerService's thread looks every 200 ms: two more looks settle the last second.
        Thread.sleep(400);
        pump();
    }

    /** Opens the earliest activity of this class that the app started, as the system would. */
    <T extends Activity> T open(Class<T> cls) {
        for (Intent intent : started) {
            if (classOf(intent) == cls) {
                // The loop returns right after this removal, so iteration never continues over the
                // changed list.
                started.remove(intent);
                T activity = Robolectric.buildActivity(cls, intent).setup().get();
                openedWith.put(activity, intent);
                return activity;
            }
        }
        throw new AssertionError("not started: " + cls.getSimpleName() + " in " + started);
    }

    /** Hands the result of a finished activity back to the one that started it. */
    void finish(Activity caller, Activity opened) {
        // The intent the activity was opened with tells the caller which of its requests this
        // result answers.
        shadowOf(caller).receiveResult(openedWith.get(opened), shadowOf(opened).getResultCode(),
                shadowOf(opened).getResultIntent());
        pump();
    }

    static Class<?> classOf(Intent intent) {
        try {
            // An implicit intent has no component; the NullPointerException then maps it to
            // Void.class.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException | NullPointerException e) {
            return Void.class;
        }
    }

    /** A row as the user sees it: "title  00:00:00  state". */
    static String row(RecyclerView.ViewHolder holder) {
        TextView time = holder.itemView.findViewById(R.id.itemcontentTimetext);
        TextView title = holder.itemView.findViewById(R.id.itemTitle);
        return title.getText() + "  " + time.getText() + "  " + state(time.getCurrentTextColor());
    }

    /** The state that MyAdapter's time colour shows. */
    static String state(int color) {
        // The top byte is alpha: 128 means ready and 64 paused. Otherwise a full red channel means
        // notifying. Example: 0x80FFFFFF has alpha 128, so it is ready.
        switch (color >>> 24) {
            case 128: return "ready";
            case 64: return "paused";
            default: return (color & 0xFF0000) == 0xFF0000 ? "notifying" : "running";
        }
    }

    /** The main screen's grid, laid out as it now is. */
    RecyclerView list() {
        return laidOut(main.findViewById(R.id.MainList));
    }

    /** Lays out every row of a list, as scrolling through it would show them. */
    static RecyclerView laidOut(RecyclerView rv) {
        // A 10000 px tall area lets every row be laid out and get a view holder.
        int width = rv.getResources().getDisplayMetrics().widthPixels;
        rv.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, width, 10000);
        return rv;
    }

    /** Picks an item of the main screen's drawer. */
    void drawer(int itemId) {
        ((NavigationView) main.findViewById(R.id.main_drawer)).getMenu().performIdentifierAction(itemId, 0);
        pump();
    }

    /** The add button's menu, as it pops up. */
    Menu addMenu() {
        main.findViewById(R.id.mainAddButton).performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    /** The screen's rows, footer left out. */
    List<String> rows() {
        RecyclerView rv = list();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(i);
            // The footer row has a different view type, so it is skipped.
            if (holder.getItemViewType() == MyAdapter.NORMAL) rows.add(row(holder));
        }
        return rows;
    }

    List<String> notifications() {
        List<String> list = new ArrayList<>();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            // The text is optional: the title alone when it is absent, otherwise "title: text".
            list.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + (text == null ? "" : ": " + text));
        }
        return list;
    }

    List<String> spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // An empty list when no speech engine was ever created.
        return tts == null ? new ArrayList<>() : shadowOf(tts).getSpokenTextList();
    }
}
