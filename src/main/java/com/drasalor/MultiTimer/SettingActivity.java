/*
 * Shows and edits the app's default timer settings stored in the default SharedPreferences:
 * volume, shake, notification, vibration, popup, speech, an optional sound with a repeat count,
 * and an initial hour, minute and second. onCreate loads every value into its widget, and saveData
 * writes the widgets back through one shared editor in a single commit. A sound is picked by
 * launching SoundPickerActivity with the current URI, and its result replaces soundUri and the
 * shown title. Save, the toolbar home button and the back key all store the settings before
 * finishing, while Cancel finishes without storing.
 */
package com.drasalor.MultiTimer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Locale;
import java.util.Objects;

public class SettingActivity extends AppCompatActivity
{
    final static String TAG = "multitimer";
    /**
     * Opened once in onCreate; edit is taken from it there and the same editor is reused by every
     * saveData call.
     */
    SharedPreferences pref;
    SharedPreferences.Editor edit;

    Button btSave, btCancel;
    TextView tvVolume, tvSoundFile;
    SeekBar sbVolume;
    CheckBox cbShake, cbNotify, cbVib, cbPopup, cbSpeech, cbSound;
    /**
     * The chosen sound, loaded from "initial_sound" or set by the picker result; it survives
     * unticking cbSound, but saveData stores it only while that box is ticked.
     */
    Uri soundUri;
    NumberPicker npHour, npMin, npSec;
    EditText etRepeat;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        Log.v(TAG, "setting activity oncreate");
        this.pref = PreferenceManager.getDefaultSharedPreferences(this);
        this.edit = pref.edit();

        tvVolume = findViewById(R.id.settingTVvolume);
        sbVolume = findViewById(R.id.settingSBvolume);
        cbShake = findViewById(R.id.settingCBshake);
        cbNotify = findViewById(R.id.settingCheckNotification);
        cbVib = findViewById(R.id.settingCheckVib);
        cbPopup = findViewById(R.id.settingCheckPopup);
        cbSpeech = findViewById(R.id.settingCheckSpeech);
        cbSound = findViewById(R.id.settingCheckSound);
        tvSoundFile = findViewById(R.id.settingSoundFile);
        npHour = findViewById(R.id.settingNumHour);
        npMin = findViewById(R.id.settingNumMin);
        npSec = findViewById(R.id.settingNumSec);
        etRepeat = findViewById(R.id.settingETrepeat);
        btSave = findViewById(R.id.settingButtonSave);
        btCancel = findViewById(R.id.settingButtonCancel);

        Toolbar toolbar = findViewById(R.id.settingToolbar);
        setSupportActionBar(toolbar);

        npHour.setMaxValue(23);
        npHour.setMinValue(0);
        // Claims the whole gesture: during a drag it asks the parent not to intercept, so an
        // enclosing scrolling view does not take over the picker's scroll; on release it calls
        // performClick for accessibility; then it hands the event to the picker's own handler and
        // returns true. The same listener is repeated for npMin and npSec.
        npHour.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_MOVE && v.getParent() != null)
                v.getParent().requestDisallowInterceptTouchEvent(true);
            if (event.getAction() == MotionEvent.ACTION_UP)
                v.performClick();
            v.onTouchEvent(event);
            return true;
        });
        // Pads to two digits, so 7 shows as "07".
        npHour.setFormatter(value -> String.format(Locale.US, "%02d", value));
        npMin.setMaxValue(59);
        npMin.setMinValue(0);
        npMin.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_MOVE && v.getParent() != null)
                v.getParent().requestDisallowInterceptTouchEvent(true);
            if (event.getAction() == MotionEvent.ACTION_UP)
                v.performClick();
            v.onTouchEvent(event);
            return true;
        });
        npMin.setFormatter(value -> String.format(Locale.US, "%02d", value));
        npSec.setMaxValue(59);
        npSec.setMinValue(0);
        npSec.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_MOVE && v.getParent() != null)
                v.getParent().requestDisallowInterceptTouchEvent(true);
            if (event.getAction() == MotionEvent.ACTION_UP)
                v.performClick();
            v.onTouchEvent(event);
            return true;
        });
        npSec.setFormatter(value -> String.format(Locale.US, "%02d", value));

        // Volume is a 0 to 100 value, with 50 used when nothing has been saved yet.
        sbVolume.setMax(100);
        sbVolume.setProgress(pref.getInt("volume", 50));
        sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only updates the label; the value reaches preferences when saveData reads the
                // bar's progress.
                tvVolume.setText(String.format(Locale.US, "%d", progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        // Needed because setProgress ran before the listener was attached, so the label was not
        // filled by it.
        tvVolume.setText(String.format(Locale.US, "%d", pref.getInt("volume", 50)));
        cbShake.setChecked(pref.getBoolean("shake", true));
        cbNotify.setChecked(pref.getBoolean("initial_notification", true));
        cbVib.setChecked(pref.getBoolean("initial_vibration", true));
        cbPopup.setChecked(pref.getBoolean("initial_popup", true));
        cbSpeech.setChecked(pref.getBoolean("initial_speech", true));
        etRepeat.setText(String.format(Locale.US, "%d", pref.getInt("initial_repeat", 0)));

        // A stored sound string is what ticks cbSound; with none, the box is left as it is and
        // soundUri stays null.
        if (pref.getString("initial_sound", null) != null)
        {
            soundUri = Uri.parse(pref.getString("initial_sound", null));
            cbSound.setChecked(true);
            Ringtone r = RingtoneManager.getRingtone(this, soundUri);
            // A sound that is gone, such as a deleted file, has no ringtone and shows no title.
            if (r != null) tvSoundFile.setText(r.getTitle(this));
        }

        // Read as hour 0 to 23 and minute and second 0 to 59, matching the picker ranges set
        // above, with zero as the default.
        int sec = pref.getInt("initial_sec", 0);
        int min = pref.getInt("initial_min", 0);
        int hour = pref.getInt("initial_hour", 0);
        npHour.setValue(hour);
        npMin.setValue(min);
        npSec.setValue(sec);

        btSave.setOnClickListener(v -> {
            saveData();
            // Only this button reports RESULT_OK; Cancel reports RESULT_CANCELED and stores
            // nothing.
            setResult(RESULT_OK, new Intent());
            finish();
        });
        btCancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        });
        tvSoundFile.setOnClickListener(v -> soundPicker());
        // Only ticking the box opens the picker; unticking keeps soundUri but makes saveData store
        // no sound.
        cbSound.setOnClickListener(v -> {
            if (((CheckBox) v).isChecked())
                soundPicker();
        });
    }

    /**
     * Writes every widget value into the shared editor and commits synchronously, so the values
     * are stored before any of the finish calls that follow it.
     */
    void saveData()
    {
        edit.putInt("volume", sbVolume.getProgress());
        edit.putBoolean("shake", cbShake.isChecked());
        edit.putBoolean("initial_notification", cbNotify.isChecked());
        edit.putBoolean("initial_vibration", cbVib.isChecked());
        edit.putBoolean("initial_popup", cbPopup.isChecked());
        edit.putBoolean("initial_speech", cbSpeech.isChecked());

        // Needs both a ticked box and a chosen URI; otherwise "initial_sound" is set to null,
        // which removes the key, and the stored repeat count is left untouched.
        if (cbSound.isChecked() && soundUri != null)
        {
            edit.putString("initial_sound", soundUri.toString());
            // An empty count is stored as 0, which loops.
            String repeat = etRepeat.getText().toString();
            edit.putInt("initial_repeat", repeat.isEmpty() ? 0 : Integer.parseInt(repeat));
        } else
            edit.putString("initial_sound", null);

        edit.putInt("initial_hour", npHour.getValue());
        edit.putInt("initial_min", npMin.getValue());
        edit.putInt("initial_sec", npSec.getValue());
        edit.commit();
    }

    //-----------------------------------[ Sound List ]-----------------------------------
    ActivityResultLauncher<Intent> mLauncherSoundpick = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Registered as a field initializer because registerForActivityResult must run
                // before the activity is started. On RESULT_OK the returned data URI becomes
                // soundUri and its ringtone title is shown; a cancelled pick leaves both
                // unchanged.
                if (result.getResultCode() == RESULT_OK)
                {
                    Intent data = Objects.requireNonNull(result.getData());
                    // Picking through the title text does not tick cbSound, so the new sound is
                    // saved only if the box is also ticked.
                    soundUri = data.getData();
                    Ringtone r = RingtoneManager.getRingtone(this, soundUri);
                    if (r != null) tvSoundFile.setText(r.getTitle(this));
                }
            });

    void soundPicker()
    {
        // Passes the current sound as a string so the picker can show and play it.
        Intent intent = new Intent(getApplicationContext(), SoundPickerActivity.class);
        if (soundUri != null)
            intent.putExtra(SoundPickerActivity.EXT_SOUND_URI, soundUri.toString());
        else
            intent.putExtra(SoundPickerActivity.EXT_SOUND_URI, "");
        mLauncherSoundpick.launch(intent);
    }

    //-----------------------------------[ Other ]-----------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar up button saves like the back key; neither sets a result, unlike the Save
        // button.
        switch (item.getItemId())
        {
            case android.R.id.home:
                saveData();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is consumed here so leaving this way stores the settings; other keys get the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            saveData();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
