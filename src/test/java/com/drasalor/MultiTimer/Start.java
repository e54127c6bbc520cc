/*
 * Builds an intent from system properties, opens MainActivity through Device, and moves the clock
 * forward. It then prints the screen's timer rows, notifications, dialog messages and spoken
 * texts, and draws the window's decor view into a PNG.
 */
package com.drasalor.MultiTimer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.AlarmClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start here (see README): opens MainActivity from a launcher, SET_TIMER or VIEW intent,
 * lets the given seconds pass with Device playing the phone, then prints the main screen and saves
 * its picture as target/main-screen.png. Run only by name (-Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        String action = System.getProperty("action", Intent.ACTION_MAIN);
        Intent intent = new Intent(action);
        // Only the main action gets the launcher category, so
        // -Daction=android.intent.action.SET_TIMER sends a bare SET_TIMER intent.
        if (action.equals(Intent.ACTION_MAIN)) intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // A non-numeric length throws NumberFormatException and fails the test before anything
        // launches.
        if (System.getProperty("length") != null)
            intent.putExtra(AlarmClock.EXTRA_LENGTH, Integer.parseInt(System.getProperty("length")));
        if (System.getProperty("message") != null)
            intent.putExtra(AlarmClock.EXTRA_MESSAGE, System.getProperty("message"));
        if (System.getProperty("url") != null) intent.setData(Uri.parse(System.getProperty("url")));

        Device device = new Device();
        MainActivity main = device.launch(intent);
        // Without -Dseconds the default is 0, so no time passes after the launch.
        device.pass(Integer.parseInt(System.getProperty("seconds", "0")));

        System.out.println("== main screen ==");
        List<String> rows = device.rows();
        rows.forEach(row -> System.out.println("row: " + row));
        if (rows.isEmpty()) System.out.println("(no timers)");
        device.notifications().forEach(n -> System.out.println("notification: " + n));
        // Expects every dialog to hold a TextView with id dialogMessage.
        device.dialogs.forEach(d -> System.out.println("dialog: "
                + ((android.widget.TextView) d.findViewById(R.id.dialogMessage)).getText()));
        device.spoken().forEach(text -> System.out.println("spoken: " + text));

        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size: 360x640 dp at xhdpi's density of 2
        // gives 720x1280 px.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, or opening the stream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/main-screen.png");
    }
}
