/*
 * Drives MainActivity end to end under Robolectric. Each test launches it through its own Device,
 * then acts through the add menu, the drawer, row buttons, key events or incoming intents. It
 * checks both the rows on screen and the timers stored by DataBaseHelper. Rows are compared as
 * strings of title, time left and state joined by two spaces, so a single assertion covers text,
 * rounding and status. Since timers live in the database, some tests finish the activity and
 * launch it again to show that stored rows come back.
 */
package com.drasalor.MultiTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.view.KeyEvent;
import android.view.Menu;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A new Device per test, since JUnit makes a new instance for every test method; close below
     * releases it.
     */
    final Device device = new Device();
    /**
     * Opened on the same application as the activity, so the test reads and writes the very table
     * the activity uses.
     */
    final DataBaseHelper db = new DataBaseHelper(device.app);

    @After
    public void close() {
        device.close();
    }

    /**
     * Template ids 1 to 4 are menu item ids inside the add menu, matching the four templates
     * seeded on first launch; the pump lets the add reach the list before the caller reads rows.
     */
    void addFromTemplate(int templateId) {
        device.addMenu().performIdentifierAction(templateId, 0);
        device.pump();
    }

    /**
     * EXTRA_LENGTH is in seconds, so 90 asks for one minute thirty; the action is the one a voice
     * assistant sends.
     */
    Intent timerIntent(int seconds) {
        return new Intent(AlarmClock.ACTION_SET_TIMER).putExtra(AlarmClock.EXTRA_LENGTH, seconds);
    }

    /**
     * A first launch shows toolbar, drawer and an ad view in the footer, lays the list out in one
     * column, seeds four templates and writes the default preferences, with the boot counter at 1.
     */
    @Test
    public void firstLaunchShowsScreenAndSeedsTemplatesAndPreferences() {
        MainActivity main = device.launch();
        assertNotNull(main.findViewById(R.id.mainToolbar));
        assertNotNull(main.findViewById(R.id.mainDrawerLayout));
        assertTrue(((android.view.ViewGroup) main.findViewById(R.id.MainFootAdSpace)).getChildAt(0) instanceof AdView);
        assertEquals(1, ((GridLayoutManager) device.list().getLayoutManager()).getSpanCount());
        assertEquals(4, db.getTemplateDataAll().length);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(main);
        assertEquals(50, pref.getInt("volume", 0));
        assertFalse(pref.getBoolean("shake", true));
        assertEquals("android.resource://com.drasalor.MultiTimer/raw/chime", pref.getString("initial_sound", null));
        assertEquals(1, pref.getInt("bootcount", 0));
        // An intent with no action and no extras must not become a timer.
        device.deliver(new Intent());
        assertEquals(0, device.rows().size());
    }

    /**
     * Finishing and launching again shows rows come from the database; the template count staying
     * at four shows a second launch does not seed again.
     */
    @Test
    public void relaunchListsStoredTimersWithTheirValues() {
        device.launch();
        addFromTemplate(3);
        device.main.finish();
        device.launch();
        assertEquals(Arrays.asList("Instant noodles  00:03:00  ready"), device.rows());
        assertEquals(4, db.getTemplateDataAll().length);
        // Ids start at 1, so the first timer added is id 1; its finish text and sound are copied
        // from template 3.
        CustomData stored = db.getTimerData(1);
        assertEquals("The noodles are ready.", stored.getFinishString());
        assertEquals("android.resource://com.drasalor.MultiTimer/raw/jingle", stored.getSound());
    }

    @Test
    public void templateSubmenuListsTemplatesAndAddsAStoppedCopyBeforeTheFooter() {
        device.launch();
        // The template submenu hangs off item -2 of the add menu, and each entry's title is its
        // time followed by its name.
        Menu templates = device.addMenu().findItem(-2).getSubMenu();
        assertEquals("00:12:00 Boiled egg", templates.findItem(1).getTitle().toString());
        assertEquals("00:30:00 Nap", templates.findItem(4).getTitle().toString());
        addFromTemplate(1);
        assertEquals(Arrays.asList("Boiled egg  00:12:00  ready"), device.rows());
        // Index 1 of the adapter's list, just after the single timer, is the footer entry, whose
        // title is empty.
        assertEquals("", device.main.list.get(1).getTitle());
        // 12 minutes is 12 × 60 × 1000 = 720000 ms, the rest time of a copy that has not started.
        assertEquals(720000L, db.getTimerData(1).getRestTime());
    }

    @Test
    public void startPauseResumeAndReset() throws Exception {
        device.launch();
        addFromTemplate(3);
        // The hourglass button toggles: the first click starts the timer and schedules one alarm,
        // the next pauses it, and after Replay a click starts it again from its full length.
        device.click(0, R.id.itemcontentHourglass);
        assertTrue(db.getTimerData(1).getMeasuring());
        assertEquals(1, shadowOf(device.app.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().size());
        device.pass(2);
        // Two seconds off 3:00 gives 2:58; the paused row still shows 2:58 a second later, and the
        // database holds 178000 ms.
        assertEquals(Arrays.asList("Instant noodles  00:02:58  running"), device.rows());
        device.click(0, R.id.itemcontentHourglass);
        device.pass(1);
        assertEquals(Arrays.asList("Instant noodles  00:02:58  paused"), device.rows());
        assertEquals(178000L, db.getTimerData(1).getRestTime());
        device.click(0, R.id.itemcontentReplay);
        // Replay brings back the initial 3:00 and the ready state.
        assertEquals(Arrays.asList("Instant noodles  00:03:00  ready"), device.rows());
        device.click(0, R.id.itemcontentHourglass);
        device.pass(1);
        assertEquals(Arrays.asList("Instant noodles  00:02:59  running"), device.rows());
    }

    @Test
    public void deleteRemovesTheTimerAndKeepsTheOtherRowsPositions() throws Exception {
        device.launch();
        addFromTemplate(1);
        addFromTemplate(2);
        addFromTemplate(3);
        device.click(0, R.id.itemcontentHourglass);
        List<Throwable> crashes = new ArrayList<>();
        // Exceptions thrown on any thread while the running timer is deleted are gathered here;
        // the handler goes back to null after the 400 ms wait so later tests do not inherit it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        device.click(0, R.id.itemcontentDelete);
        Thread.sleep(400);
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(Arrays.asList(), crashes);
        assertEquals(null, db.getTimerData(1));
        // The third timer's updates must reach its new row, the second.
        device.click(1, R.id.itemcontentHourglass);
        device.pass(1);
        assertEquals(Arrays.asList("Soft-boiled egg  00:07:00  ready", "Instant noodles  00:02:59  running"), device.rows());
    }

    @Test
    public void clearAllTimersEmptiesListAndDatabase() throws Exception {
        device.launch();
        addFromTemplate(1);
        addFromTemplate(2);
        device.click(0, R.id.itemcontentHourglass);
        // A one-second assistant timer becomes timer 3 at row 2 and has ended after three seconds,
        // so that row is the alerting one.
        device.deliver(timerIntent(1));
        device.pass(3);
        // A row that blinked for an alert and is bound again to a running timer stops blinking.
        MyAdapter.ViewHolder holder = device.main.adapter.createViewHolder(device.list(), MyAdapter.NORMAL);
        // One holder bound to position 2 and then to position 0, the way the list reuses holders
        // when scrolling.
        device.main.adapter.bindViewHolder(holder, 2);
        device.main.adapter.bindViewHolder(holder, 0);
        assertNull(holder.ivHourglass.getAnimation());
        device.drawer(R.id.menu_clear_timer);
        // A tick already under way and the Stop of an alert still reach the app.
        device.app.sendBroadcast(new Intent(TimerService.ACT_TIMER_UPDATE).putExtra("id", 1));
        shadowOf(device.app.getSystemService(android.app.NotificationManager.class)).getNotification(3).contentIntent.send();
        device.pass(1);
        // After the clear, no NotifyService remains, both table and list are empty, and
        // TimerService has stopped itself.
        assertFalse(device.services.containsKey(NotifyService.class));
        assertEquals(0, db.getTimerDataAll().length);
        assertEquals(0, device.rows().size());
        assertTrue(shadowOf(device.timerService()).isStoppedBySelf());
        // Adding after the clear shows the app still works on an empty table.
        addFromTemplate(4);
        assertEquals(Arrays.asList("Nap  00:30:00  ready"), device.rows());
    }

    @Test
    public void privacyPolicyExitAndBackKey() {
        MainActivity main = device.launch();
        device.drawer(R.id.menu_privacypolicy);
        // The policy entry hands a VIEW intent to another app; it is removed from the started list
        // so later checks do not see it.
        Intent view = device.started.remove(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://multitimer.example/privacy_policy"), view.getData());
        DrawerLayout drawer = main.findViewById(R.id.mainDrawerLayout);
        drawer.openDrawer(main.findViewById(R.id.main_drawer), false);
        // With the drawer open, Back only closes it; the activity finishes only on a second Back.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        for (int i = 0; i < 20; i++) {    // a frame's drawing moves the drawer
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(main.findViewById(R.id.main_drawer)));
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
        // A fresh launch tests the Exit entry on its own, since the first activity is already
        // finishing.
        MainActivity second = device.launch();
        device.drawer(R.id.menu_exit);
        assertTrue(second.isFinishing());
    }

    @Test
    public void voiceAssistantTimerStartsAtOnce() throws Exception {
        device.launch(timerIntent(90).putExtra(AlarmClock.EXTRA_MESSAGE, "Pasta"));
        device.pass(1);
        // 90 s yields a title naming one minute and thirty seconds; a second later the row shows
        // 1:29 and running, so the timer started without any click.
        assertEquals(Arrays.asList("Timer of 1minute 30seconds  00:01:29  running"), device.rows());
        // The assistant's message becomes the text used when the timer finishes.
        assertEquals("Pasta", db.getTimerData(1).getFinishString());
    }

    @Test
    public void titleFromLengthNamesHoursMinutesAndSeconds() {
        device.launch(timerIntent(3725));
        device.deliver(timerIntent(7322));
        device.deliver(timerIntent(60));
        List<String> rows = device.rows();
        // 3725 s = 3600 + 2 × 60 + 5 and 7322 s = 2 × 3600 + 2 × 60 + 2; a unit takes the plural
        // only above one.
        assertTrue(rows.get(0).startsWith("Timer of 1hour 2minutes 5seconds  01:02:05"));
        assertTrue(rows.get(1).startsWith("Timer of 2hours 2minutes 2seconds  "));
        // For 60 s the seconds part is left out and the title ends in a space, so three spaces
        // stand before the time.
        assertTrue(rows.get(2).startsWith("Timer of 1minute   00:01:00"));
        // Without a message, the finish text is the title followed by " is done."
        assertEquals("Timer of 1hour 2minutes 5seconds is done.", db.getTimerData(1).getFinishString());
    }

    /**
     * Under the Japanese qualifier, the same 3725 s is worded in Japanese in both the title and
     * the finish text.
     */
    @Test
    @Config(qualifiers = "ja-rJP")
    public void titleFromLengthInJapanese() {
        device.launch(timerIntent(3725));
        CustomData data = db.getTimerData(1);
        assertEquals("1時間2分5秒のタイマー", data.getTitle());
        assertEquals("1時間2分5秒のタイマーが終了しました。", data.getFinishString());
    }

    @Test
    public void timerLinkAddsBoiledEggOrOneMinuteTimer() {
        String link = "https://multitimer.example/timer_maker/multitimer/";
        // The last path segment picks the timer: a known name adds its template, an unknown one
        // falls back to a one-minute timer, and neither starts running.
        device.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link + "boiled-egg")));
        device.deliver(new Intent(Intent.ACTION_VIEW, Uri.parse(link + "tea")));
        List<String> rows = device.rows();
        assertEquals("Boiled egg  00:12:00  ready", rows.get(0));
        assertEquals("Timer of 1minute   00:01:00  ready", rows.get(1));
        assertFalse(db.getTimerData(2).getMeasuring());
    }

    @Test
    public void rowShowsTimeRoundedUpAndOverrunWithoutSign() {
        device.launch();
        // Each pair is rest time and initial time in ms. 1 ms and 59001 ms round up to 00:00:01
        // and 00:01:00. A rest of -2500 ms shows as 00:00:01 with no minus sign. A rest equal to
        // its initial time reads ready; the others read paused.
        long[][] times = {{1, 60000}, {59001, 60000}, {-2500, 60000}, {3600000, 3600000}};
        for (long[] time : times) {
            CustomData data = new CustomData();
            data.setTitle("t");
            data.setRestTime(time[0]);
            data.setInitTime(time[1]);
            db.insertTimer(data);
        }
        // These timers were written straight to the table, so the activity is finished and
        // launched again to show them.
        device.main.finish();
        device.launch();
        assertEquals(Arrays.asList("t  00:00:01  paused", "t  00:01:00  paused", "t  00:00:01  paused", "t  01:00:00  ready"),
                device.rows());
    }
}
