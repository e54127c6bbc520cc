/*
 * Activity that renames a timer from a notification's voice reply and then closes without showing
 * any screen. It reads the "voiceReply" result and the "id" extra, sets the title and a finish
 * message built from it, and saves the row.
 */
package com.drasalor.MultiTimer;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.RemoteInput;

import java.util.Locale;

public class VoiceInputReceiverActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        CharSequence title = remoteInput.getCharSequence("voiceReply");
        int id = intent.getIntExtra("id", 0);

        DataBaseHelper db = new DataBaseHelper(this);

        CustomData timerData = db.getTimerData(id);
        timerData.setTitle(title.toString());
        // Only an exact match with the Japanese locale of Japan gets the Japanese message; every
        // other locale gets the English one.
        if (Locale.getDefault().equals(Locale.JAPAN)) { //他の言語対応する際は外部リソース化のこと
            timerData.setFinishString(title.toString() + "が終了しました。");
        } else timerData.setFinishString(title.toString() + " is done.");

        db.updateTimerData(id, timerData);

        finish();
    }
}
