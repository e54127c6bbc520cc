/*
 * Shows the text handed in as the "message" extra. The stop button broadcasts the stop action with
 * the timer's "id" extra, which onCreate read once, so a receiver registered for that action can
 * tell which alert to end; the popup then closes.
 */
package com.drasalor.MultiTimer;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Popup that NotifyService opens when a timer finishes: shows its finish message, and its button
 * stops that timer's alert.
 */
public class DisplayDialogActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_dialog);
        Intent intent = getIntent();
        int id = intent.getIntExtra("id", 0);
        TextView tvMessage = findViewById(R.id.dialogMessage);
        tvMessage.setText(intent.getStringExtra("message"));
        findViewById(R.id.dialogButtonStop).setOnClickListener(v -> {
            Intent stopIntent = new Intent();
            // The intent names only the action and no component, so it reaches whichever receiver
            // is registered for that action.
            stopIntent.setAction("com.drasalor.multitimer.action_stop_notify");
            stopIntent.putExtra("id", id);
            sendBroadcast(stopIntent);
            finish();
        });
    }
}
