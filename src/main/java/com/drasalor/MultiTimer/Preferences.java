/*
 * Keys into the default SharedPreferences; NotifyService reads VOLUME and SHAKE, and the INITIAL_
 * keys are named after timer fields.
 */
package com.drasalor.MultiTimer;

public class Preferences {
    /**
     * An int that NotifyService divides by 100 for player volume, default 50.
     */
    static final String VOLUME = "volume";
    static final String SHAKE = "shake";
    static final String BOOTCOUNT = "bootcount";

    static final String INITIAL_HOUR = "initial_hour";
    static final String INITIAL_MIN = "initial_min";
    static final String INITIAL_SEC = "initial_sec";
    static final String INITIAL_NOTIFICATION = "initial_notification";
    static final String INITIAL_SPEECH = "initial_speech";
    static final String INITIAL_POPUP = "initial_popup";
    static final String INITIAL_VIBRATION = "initial_vibration";
    static final String INITIAL_SOUND = "initial_sound";
    static final String INITIAL_REPEAT = "initial_repeat";
}
