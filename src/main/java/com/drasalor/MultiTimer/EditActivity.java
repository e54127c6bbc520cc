/*
 * Fills the pickers, text fields and check boxes from the CustomData passed in, and on Save writes
 * them back into that same object before returning it. The sound goes through SoundPickerActivity:
 * soundPicker launches it with the current URI, its result comes back through mLauncherSoundpick
 * to showSound, and showSound keeps the URI in soundUri, where saveData reads it. finishWith puts
 * data in the result on every path, so the caller reads the same extra whether it gets RESULT_OK
 * or RESULT_CANCELED.
 */
package com.drasalor.MultiTimer;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Locale;
import java.util.Objects;

/**
 * Edits the timer or template handed in as the "data" extra and returns it under "data": with
 * RESULT_OK on Save, unchanged with RESULT_CANCELED on Cancel or the back key.
 */
public class EditActivity extends AppCompatActivity {
    /**
     * Holds the timer being edited from onCreate on; saveData writes into it and finishWith
     * returns it.
     */
    CustomData data;
    EditText etTitle, etFinish, etRepeat;
    NumberPicker npHour, npMin, npSec;
    CheckBox cbNotify, cbVib, cbPopup, cbSpeech, cbSound;
    TextView tvSoundFile;
    /**
     * Set only by showSound; stays null until a stored or picked sound is shown, and saveData
     * reads null as no sound.
     */
    Uri soundUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit);
        data = (CustomData) getIntent().getSerializableExtra("data");

        Toolbar toolbar = findViewById(R.id.editToolbar);
        setSupportActionBar(toolbar);

        etTitle = findViewById(R.id.editTitle);
        etFinish = findViewById(R.id.editFinishString);
        etRepeat = findViewById(R.id.settingETrepeat);
        npHour = findViewById(R.id.settingNumHour);
        npMin = findViewById(R.id.settingNumMin);
        npSec = findViewById(R.id.settingNumSec);
        cbNotify = findViewById(R.id.settingCheckNotification);
        cbVib = findViewById(R.id.settingCheckVib);
        cbPopup = findViewById(R.id.settingCheckPopup);
        cbSpeech = findViewById(R.id.settingCheckSpeech);
        cbSound = findViewById(R.id.settingCheckSound);
        tvSoundFile = findViewById(R.id.settingSoundFile);
        Button btSave = findViewById(R.id.settingButtonSave);
        Button btCancel = findViewById(R.id.settingButtonCancel);

        // Hours stop at 23, so the longest time the pickers can set is 23:59:59, that is 86399 s.
        npHour.setMaxValue(23);
        npMin.setMaxValue(59);
        npSec.setMaxValue(59);
        for (NumberPicker picker : new NumberPicker[]{npHour, npMin, npSec}) {
            // Locale.US gives two plain digits whatever the device language, so 5 shows as 05.
            picker.setFormatter(value -> String.format(Locale.US, "%02d", value));
        }

        // Example: 3725000 ms is 3725 s, shown as 01:02:05.
        int time = (int) (data.getInitTime() / 1000);
        npHour.setValue(time / 3600);
        npMin.setValue(time / 60 % 60);
        npSec.setValue(time % 60);
        etTitle.setText(data.getTitle());
        etFinish.setText(data.getFinishString());
        etRepeat.setText(String.format(Locale.US, "%d", data.getRepeatCount()));
        cbNotify.setChecked(data.getNotifyWhenFinish());
        cbVib.setChecked(data.getVibeWhenFinish());
        cbPopup.setChecked(data.getPopupWhenFinish());
        cbSpeech.setChecked(data.getSpeechWhenFinish());
        // A stored sound URI ticks the box and shows its title; otherwise the box is left as the
        // layout sets it.
        if (data.getSound() != null) {
            cbSound.setChecked(true);
            showSound(Uri.parse(data.getSound()));
        }

        btSave.setOnClickListener(v -> {
            // saveData has to run first, since finishWith only returns what data holds.
            saveData();
            finishWith(RESULT_OK);
        });
        btCancel.setOnClickListener(v -> finishWith(RESULT_CANCELED));
        tvSoundFile.setOnClickListener(v -> soundPicker());
        cbSound.setOnClickListener(v -> {
            // Only ticking the box opens the picker. Clearing it leaves soundUri set, but saveData
            // then stores no sound.
            if (((CheckBox) v).isChecked())
                soundPicker();
        });
    }

    void saveData() {
        // Example: 0 h 3 min 0 s gives (0 * 60 + 3) * 60 + 0 = 180 s, stored below as 180000 ms;
        // 60L makes the sum long arithmetic.
        long time = (npHour.getValue() * 60L + npMin.getValue()) * 60 + npSec.getValue();
        data.setInitTime(time * 1000);
        // Rest time is reset to the full time, so a saved timer starts over from its whole length.
        data.setRestTime(time * 1000);
        data.setTitle(etTitle.getText().toString());
        data.setFinishString(etFinish.getText().toString());
        data.setNotifyWhenFinish(cbNotify.isChecked());
        data.setVibeWhenFinish(cbVib.isChecked());
        data.setPopupWhenFinish(cbPopup.isChecked());
        data.setSpeechWhenFinish(cbSpeech.isChecked());
        // A ticked box with nothing picked saves no sound. The repeat count is read only along
        // with a sound; otherwise the count already in data stays.
        if (cbSound.isChecked() && soundUri != null) {
            data.setSound(soundUri.toString());
            // An empty count is stored as 0, which loops.
            String repeat = etRepeat.getText().toString();
            // Any other text is parsed as a whole number; parseInt throws NumberFormatException on
            // text that is not one.
            data.setRepeatCount(repeat.isEmpty() ? 0 : Integer.parseInt(repeat));
        } else
            data.setSound(null);
    }

    void finishWith(int resultCode) {
        Intent intent = new Intent();
        // On Cancel, data still holds what came in, because only saveData changes it.
        intent.putExtra("data", data);
        setResult(resultCode, intent);
        finish();
    }

    void showSound(Uri uri) {
        soundUri = uri;
        // A sound that is gone, such as a deleted file, has no ringtone and shows no title.
        Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
        if (ringtone != null) tvSoundFile.setText(ringtone.getTitle(this));
    }

    /**
     * Registered as a field initializer, so the launcher exists before the activity starts, as the
     * activity result API requires.
     */
    ActivityResultLauncher<Intent> mLauncherSoundpick = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK)
                    showSound(Objects.requireNonNull(result.getData()).getData());
            });

    void soundPicker() {
        Intent intent = new Intent(getApplicationContext(), SoundPickerActivity.class);
        intent.putExtra(SoundPickerActivity.EXT_SOUND_URI, soundUri != null ? soundUri.toString() : "");
        mLauncherSoundpick.launch(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back ends through finishWith, so the caller gets the unchanged data with RESULT_CANCELED
        // instead of no result intent; other keys keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWith(RESULT_CANCELED);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
