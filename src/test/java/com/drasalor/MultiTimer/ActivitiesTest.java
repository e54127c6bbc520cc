/*
 * Robolectric tests that drive the app's screens through Device, which plays the system's part:
 * they press buttons, hand results back with Device.finish, and read rows, preferences and the
 * database to check what a user would see. A DataBaseHelper and the default SharedPreferences on
 * the same application let each test read what the activities stored. Each test launches the main
 * screen first. The sound picker test also installs MediaStoreProvider under the media store
 * authority, so the picker's queries find a stored sound.
 */
package com.drasalor.MultiTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
    /**
     * Built first, since db and pref below use its application.
     */
    final Device device = new Device();
    final DataBaseHelper db = new DataBaseHelper(device.app);
    final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(device.app);

    @After
    public void close() {
        // Runs after each test, passing or failing, so services from one test do not reach the
        // next.
        device.close();
    }

    /** Sets title and minutes in an editor and presses Save or Cancel. */
    void edit(EditActivity edit, String title, int minutes, int button) {
        ((EditText) edit.findViewById(R.id.editTitle)).setText(title);
        ((NumberPicker) edit.findViewById(R.id.settingNumMin)).setValue(minutes);
        // The button id picks Save or Cancel; the result only reaches the caller when the test
        // calls device.finish.
        edit.findViewById(button).performClick();
    }

    EditActivity addNew() {
        // Item -1 opens the editor on a new timer; pump lets the main screen start EditActivity,
        // which open then builds.
        device.addMenu().performIdentifierAction(-1, 0);
        device.pump();
        return device.open(EditActivity.class);
    }

    /** Each row's text of the first of these views that it has, or "footer". */
    List<String> texts(RecyclerView rv, int... textIds) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // laidOut lays out every row first, so a holder exists for each position.
            View row = Device.laidOut(rv).findViewHolderForAdapterPosition(i).itemView;
            TextView text = null;
            // Keeps the first id the row has, so one call can read rows of different layouts, such
            // as the sound picker's headers and sound rows; a row with none of them counts as the
            // footer.
            for (int id : textIds) text = text != null ? text : row.findViewById(id);
            texts.add(text == null ? "footer" : text.getText().toString());
        }
        return texts;
    }

    @Test
    public void newTimerOpensEditorOnDefaultsAndSaveShowsItWhileCancelDeletesIt() {
        // commit writes the defaults at once, before the main screen reads them for a new timer: 2
        // minutes and no popup.
        pref.edit().putInt("initial_min", 2).putBoolean("initial_popup", false).commit();
        device.launch();
        EditActivity edit = addNew();
        assertEquals("new", ((EditText) edit.findViewById(R.id.editTitle)).getText().toString());
        assertEquals(2, ((NumberPicker) edit.findViewById(R.id.settingNumMin)).getValue());
        assertFalse(((CheckBox) edit.findViewById(R.id.settingCheckPopup)).isChecked());
        edit(edit, "Tea", 3, R.id.settingButtonSave);
        // Hands the editor's result to the main screen, which stores the timer and shows it ready
        // at 00:03:00.
        device.finish(device.main, edit);
        assertEquals(Arrays.asList("Tea  00:03:00  ready"), device.rows());

        edit = addNew();
        edit(edit, "Coffee", 4, R.id.settingButtonCancel);
        // A canceled new timer leaves no row in the database, and the list holds only Tea and the
        // footer.
        device.finish(device.main, edit);
        assertEquals(Arrays.asList("Tea  00:03:00  ready"), device.rows());
        assertEquals(1, db.getTimerDataAll().length);
        assertEquals(2, device.main.list.size());
    }

    @Test
    public void editSavesTheChangeAndSpeechTriggersTheTtsCheck() {
        device.launch();
        // Adds a timer from the add menu's item 3; the test then edits it as timer id 1 at
        // position 0.
        device.addMenu().performIdentifierAction(3, 0);
        device.click(0, R.id.itemcontentEdit);
        EditActivity edit = device.open(EditActivity.class);
        ((CheckBox) edit.findViewById(R.id.settingCheckVib)).setChecked(false);
        ((CheckBox) edit.findViewById(R.id.settingCheckSpeech)).setChecked(true);
        ((EditText) edit.findViewById(R.id.settingETrepeat)).setText("");
        edit(edit, "Udon", 5, R.id.settingButtonSave);
        device.finish(device.main, edit);
        assertEquals(Arrays.asList("Udon  00:05:00  ready"), device.rows());
        View row = device.list().findViewHolderForAdapterPosition(0).itemView;
        // Vibration cleared in the editor hides the row's vibe icon and is stored as false, and
        // the empty repeat field is stored as 0.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.itemcontentIVvibe).getVisibility());
        assertFalse(db.getTimerData(1).getVibeWhenFinish());
        assertEquals(0, db.getTimerData(1).getRepeatCount());
        // Ticking speech makes the app start the text-to-speech data check, which Device records
        // as the first activity started after the editor.
        assertEquals("android.speech.tts.engine.CHECK_TTS_DATA", device.started.get(0).getAction());
    }

    @Test
    public void templatesAreListedEditedAndDeleted() {
        device.launch();
        device.drawer(R.id.menu_edit_template);
        EditTemplateActivity templates = device.open(EditTemplateActivity.class);
        RecyclerView rv = templates.findViewById(R.id.TemplateList);
        // The four stored templates come in id order with the footer last.
        assertEquals(Arrays.asList("00:12:00", "00:07:00", "00:03:00", "00:30:00", "footer"), texts(rv, R.id.templateTimetext));
        Device.laidOut(rv).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.templateEdit).performClick();
        // pump lets the EDIT click start EditActivity before open looks for it.
        device.pump();
        EditActivity edit = device.open(EditActivity.class);
        edit(edit, "Ramen", 5, R.id.settingButtonSave);
        // The result goes to the template screen, which updates the first template and its row to
        // Ramen.
        device.finish(templates, edit);
        // Deleting position 1 removes that template from the database and the list at once, with
        // no result to wait for.
        Device.laidOut(rv).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.templateDelete).performClick();
        assertEquals(Arrays.asList("Ramen", "Instant noodles", "Nap", "footer"), texts(rv, R.id.templateTitle));
        assertEquals(3, db.getTemplateDataAll().length);
        // The add menu reads the templates again: item 1 shows the new time and title, and item 2,
        // the deleted template, is gone.
        assertEquals("00:05:00 Ramen", device.addMenu().findItem(1).getTitle().toString());
        assertNull(device.addMenu().findItem(2));
    }

    @Test
    public void settingsSaveAndBackStoreWhileCancelKeepsThePreferences() {
        device.launch();
        // Opens settings through the options menu; the second round uses the drawer, so both ways
        // are checked.
        device.main.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_preference));
        device.pump();
        SettingActivity setting = device.open(SettingActivity.class);
        assertEquals("chime", ((TextView) setting.findViewById(R.id.settingSoundFile)).getText().toString());
        ((SeekBar) setting.findViewById(R.id.settingSBvolume)).setProgress(70);
        ((CheckBox) setting.findViewById(R.id.settingCBshake)).setChecked(true);
        ((NumberPicker) setting.findViewById(R.id.settingNumHour)).setValue(1);
        ((CheckBox) setting.findViewById(R.id.settingCheckSound)).setChecked(false);
        // Save stores volume, shake and the initial hour, and the cleared sound box removes
        // initial_sound.
        setting.findViewById(R.id.settingButtonSave).performClick();
        assertEquals(70, pref.getInt("volume", 0));
        assertTrue(pref.getBoolean("shake", false));
        assertEquals(1, pref.getInt("initial_hour", 0));
        assertNull(pref.getString("initial_sound", null));

        device.drawer(R.id.menu_setting);
        setting = device.open(SettingActivity.class);
        ((SeekBar) setting.findViewById(R.id.settingSBvolume)).setProgress(10);
        // Cancel leaves the stored volume at 70.
        setting.findViewById(R.id.settingButtonCancel).performClick();
        assertEquals(70, pref.getInt("volume", 0));

        setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((SeekBar) setting.findViewById(R.id.settingSBvolume)).setProgress(20);
        // The back key stores the change, unlike Cancel, so 20 is saved.
        setting.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(20, pref.getInt("volume", 0));

        pref.edit().putString("initial_sound", "content://media/external/audio/media/9").commit();    // since deleted
        setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // No media store entry answers for that URI here, so the settings screen shows an empty
        // title.
        assertEquals("", ((TextView) setting.findViewById(R.id.settingSoundFile)).getText().toString());
    }

    /** The media store's audio tables, one a volume, answering the app's own queries. */
    public static class MediaStoreProvider extends ContentProvider {
        final SQLiteDatabase db = SQLiteDatabase.create(null);
        final List<Cursor> cursors = new ArrayList<>();

        @Override
        public boolean onCreate() {
            for (String volume : new String[]{"external", "internal"}) {
                db.execSQL("CREATE TABLE " + volume + " (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT,"
                        + " is_notification INTEGER, is_alarm INTEGER, is_ringtone INTEGER, is_music INTEGER)");
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.getPathSegments().size() > 3) {
                selection = "_id = " + ContentUris.parseId(uri);
            }
            Cursor cursor = db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, order);
            // Every cursor is kept, so the test can check that the app closed each one.
            cursors.add(cursor);
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row's id is appended to the volume URI, and the media player shadow is told
            // a 700 ms sound lives there, so it can be played.
            Uri sound = ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getContext(), sound), new ShadowMediaPlayer.MediaInfo(700, 0));
            return sound;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void soundPickerListsBuiltInAndMediaSoundsPlaysAndReturnsTheChosenOne() {
        // Installed under the media store's authority, so the app's MediaStore queries reach this
        // provider.
        MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ContentValues bell = new ContentValues();
        bell.put(MediaStore.Audio.Media.TITLE, "Bell");
        bell.put(MediaStore.Audio.Media.ARTIST, "Tower");
        // Marked as an alarm, so the picker lists Bell under Alarm(external).
        bell.put(MediaStore.Audio.Media.IS_ALARM, 1);
        Uri bellUri = device.app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, bell);
        device.launch();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.settingSoundFile).performClick();
        device.pump();
        SoundPickerActivity picker = device.open(SoundPickerActivity.class);
        RecyclerView rv = picker.findViewById(R.id.SoundList);
        // Headers carry soundpickertitleText and sounds soundpickerrowTitle; only the first 13
        // rows are checked.
        assertEquals(Arrays.asList("Built-in", "chime", "jingle", "onepoint", "Notification(external)",
                "Notification(internal)", "Alarm(external)", "Bell", "Alarm(internal)", "Ringtone(external)",
                "Ringtone(internal)", "Music(external)", "Music(internal)"), texts(rv, R.id.soundpickerrowTitle, R.id.soundpickertitleText).subList(0, 13));
        View row = Device.laidOut(rv).findViewHolderForAdapterPosition(2).itemView;
        // Position 2 is jingle; its play button must start the picker's media player.
        row.findViewById(R.id.soundpickerrowPlay).performClick();
        device.pump();
        assertTrue(picker.mediaPlayer.isPlaying());
        // Every cursor the picker opened must be closed by now.
        for (Cursor cursor : store.cursors) assertTrue(cursor.isClosed());
        for (int tap = 0; tap < 3; tap++) {    // the second tap takes the choice back
            // Tap 0 checks Bell at position 7, tap 1 clears it, tap 2 checks it again, so Bell
            // ends chosen.
            Device.laidOut(rv).findViewHolderForAdapterPosition(7).itemView.findViewById(R.id.soundpickerrowCheck).performClick();
            device.pump();
            assertEquals(tap != 1, ((RadioButton) Device.laidOut(rv).findViewHolderForAdapterPosition(7).itemView
                    .findViewById(R.id.soundpickerrowCheck)).isChecked());
        }
        picker.findViewById(R.id.soundpickerButtonSave).performClick();
        device.finish(setting, picker);
        ReflectionHelpers.callInstanceMethod(picker, "performDestroy");    // the system ends the finished picker
        // Destroying the picker must release its player, leaving it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, org.robolectric.Shadows.shadowOf(picker.mediaPlayer).getState());
        assertEquals("Bell", ((TextView) setting.findViewById(R.id.settingSoundFile)).getText().toString());
        ((EditText) setting.findViewById(R.id.settingETrepeat)).setText("");
        // Save stores the chosen Bell URI as the initial sound and the empty repeat field as 0.
        setting.findViewById(R.id.settingButtonSave).performClick();
        assertEquals(bellUri.toString(), pref.getString("initial_sound", null));
        assertEquals(0, pref.getInt("initial_repeat", -1));
    }
}
