/*
 * Lets the user choose one sound from a list and returns its URI to the caller. The current sound
 * arrives as a string extra, is shown with its metadata at the top and can be played; below, the
 * list holds built-in raw sounds followed by device sounds queried from MediaStore in headed
 * sections. The list, the adapter and the checked and checkedPosition fields together track a
 * single selection, and Save returns the selected URI as result data, or RESULT_CANCELED when
 * nothing is selected. One MediaPlayer is reused for every preview and released in onDestroy.
 */
package com.drasalor.MultiTimer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SoundPickerActivity extends AppCompatActivity {
    final static String TAG = "multitimer";
    SoundAdapter adapter;
    List<SoundData> list = new ArrayList<>();
    TextView tvTitle, tvArtist;
    ImageButton ibPlay;
    RecyclerView rv;
    Uri soundUri;
    Button btSave, btCancel;
    MediaPlayer mediaPlayer;
    /**
     * checked tells whether any row is selected; checkedPosition is that row's index in list and
     * means something only while checked is true.
     */
    boolean checked;
    int checkedPosition;

    /**
     * Extra key for the current sound URI string, filled by SettingActivity.
     */
    final static String EXT_SOUND_URI = "soundUri";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.soundpicker);
        Log.v(TAG, "soundpicker activity oncreate");

        tvTitle = findViewById(R.id.soundpickerTextTitle);
        tvArtist = findViewById(R.id.soundpickerTextArtist);
        ibPlay = findViewById(R.id.soundpickercontentButtonPlay);
        btSave = findViewById(R.id.soundpickerButtonSave);
        btCancel = findViewById(R.id.soundpickerButtonCancel);
        rv = findViewById(R.id.SoundList);
        adapter = new SoundAdapter(getApplicationContext(), list);
        rv.setAdapter(adapter);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(this));

        Toolbar toolbar = findViewById(R.id.mainToolbar);
        setSupportActionBar(toolbar);

        Intent i = getIntent();
        soundUri = Uri.parse(i.getStringExtra(EXT_SOUND_URI));
        // Shows the incoming sound at the top only; it is not marked in the list, so Save returns
        // nothing until a row is ticked.
        SoundData data = new SoundData(getApplicationContext(), soundUri);
        tvTitle.setText(data.getTitle());
        tvArtist.setText(data.getArtist());
        checked = false;

        mediaPlayer = new MediaPlayer();
        // Playback starts only once the asynchronous prepare begun in playSound has finished.
        mediaPlayer.setOnPreparedListener(MediaPlayer::start);

        // Runs after the adapter is attached; loadSoundData notifies it once, after all rows are
        // added.
        loadSoundData();

        btSave.setOnClickListener(v -> {
            Intent intent = new Intent();
            if (!checked) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            // The URI goes back as the intent data, which the settings screen reads with getData.
            intent.setData(list.get(checkedPosition).getUri());
            setResult(RESULT_OK, intent);
            finish();
        });
        btCancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        ibPlay.setOnClickListener(view -> playSound(soundUri));
        adapter.setOnItemClickListener((view, position, clickType) -> {
            SoundData sound = list.get(position);
            switch (clickType) {
                case SoundAdapter.PLAY:
                    playSound(sound.getUri());
                    break;
                // Example: with nothing selected, ticking row 3 makes checkedPosition 3; ticking
                // row 5 unchecks and redraws row 3 and makes checkedPosition 5; ticking row 5
                // again unchecks it and leaves nothing selected. A newly ticked row is not redrawn
                // because its radio button has already checked itself on the tap, while a second
                // tap does not uncheck a radio button, so that case needs notifyItemChanged.
                case SoundAdapter.CHECK:
                    sound.setCheck(true);
                    list.set(position, sound);
                    if (!checked) {
                        checked = true;
                        checkedPosition = position;
                    } else {
                        if (checkedPosition == position) {
                            checked = false;
                            sound = list.get(position);
                            sound.setCheck(false);
                            list.set(position, sound);
                            adapter.notifyItemChanged(position);
                        } else {
                            sound = list.get(checkedPosition);
                            sound.setCheck(false);
                            list.set(checkedPosition, sound);
                            adapter.notifyItemChanged(checkedPosition);
                            checkedPosition = position;
                        }
                    }
                    break;
            }
        });
    }

    @Override
    protected void onDestroy() {
        mediaPlayer.release();
        super.onDestroy();
    }

    /**
     * Each call stops any current preview and resets the player before loading the new URI, since
     * setDataSource needs the idle state; failures are printed and leave the player silent. A null
     * URI, such as an unreadable entry, is ignored.
     */
    void playSound(Uri uri) {
        if (uri == null) return;
        if (mediaPlayer.isPlaying()) mediaPlayer.stop();
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(getApplicationContext(), uri);
            mediaPlayer.prepareAsync();
        } catch (SecurityException | IOException | IllegalStateException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    void loadSoundData() {
        Log.v(TAG, "load sound data");
        // Built-in sounds are addressed as android.resource URIs by raw resource name, so "chime"
        // becomes this prefix followed by chime.
        String rawName = "android.resource://" + getPackageName() + "/raw/";
        SoundData data = new SoundData(getApplicationContext(), getString(R.string.app_builtin));
        list.add(data);
        data = new SoundData(getApplicationContext(), "chime", "", Uri.parse(rawName + "chime"));
        list.add(data);
        data = new SoundData(getApplicationContext(), "jingle", "", Uri.parse(rawName + "jingle"));
        list.add(data);
        data = new SoundData(getApplicationContext(), "onepoint", "", Uri.parse(rawName + "onepoint"));
        list.add(data);
        // Each call adds two headed sections, external then internal, so these four calls add
        // eight sections after the built-in one.
        loadData(getString(R.string.soundTypeNotification), MediaStore.Audio.Media.IS_NOTIFICATION);
        loadData(getString(R.string.soundTypeAlarm), MediaStore.Audio.Media.IS_ALARM);
        loadData(getString(R.string.soundTypeRingtone), MediaStore.Audio.Media.IS_RINGTONE);
        loadData(getString(R.string.soundTypeMusic), MediaStore.Audio.Media.IS_MUSIC);
        adapter.notifyDataSetChanged();
    }

    /**
     * Adds a header made from title and the external label, then every external audio item whose
     * flag column is set, then the same for internal storage; each row's URI is the collection URI
     * with the row id appended.
     */
    void loadData(String title, String column) {
        ContentResolver cresolver = getApplicationContext().getContentResolver();
        Uri uri;
        long id;
        String name, artist;
        SoundData data;

        data = new SoundData(getApplicationContext(), title + "(" + getString(R.string.external) + ")");
        list.add(data);
        // A null projection returns all columns; the selection keeps rows whose flag column is
        // above zero.
        Cursor Ecursor = cresolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, column + " > 0", null, null);
        while (Ecursor.moveToNext()) {
            id = Ecursor.getLong(Ecursor.getColumnIndex(MediaStore.Audio.Media._ID));
            name = Ecursor.getString(Ecursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            artist = Ecursor.getString(Ecursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            data = new SoundData(getApplicationContext(), name, artist, uri);
            list.add(data);
        }
        // The cursor is closed as soon as its rows have been copied into list.
        Ecursor.close();

        data = new SoundData(getApplicationContext(), title + "(" + getString(R.string.internal) + ")");
        list.add(data);
        Cursor Icursor = cresolver.query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null, column + " > 0", null, null);
        while (Icursor.moveToNext()) {
            id = Icursor.getLong(Icursor.getColumnIndex(MediaStore.Audio.Media._ID));
            name = Icursor.getString(Icursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            artist = Icursor.getString(Icursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            uri = ContentUris.withAppendedId(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, id);
            data = new SoundData(getApplicationContext(), name, artist, uri);
            list.add(data);
        }
        Icursor.close();
    }
}
