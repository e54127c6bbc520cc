/*
 * Keeps timers and templates in one SQLite file, in two tables that share a single column list, so
 * one pair of converters serves both: values turns a CustomData into a row's columns and read
 * turns a cursor row back into a CustomData. The public methods for each table go through the
 * private get, getAll, update and delete helpers, which match rows by the id column.
 * SQLiteOpenHelper creates both tables through onCreate the first time the file is opened.
 */
package com.drasalor.MultiTimer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stores timers and templates, one CustomData a row, in two tables of the same shape. Ids are
 * given by SQLite and start at 1.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "multitimer.db";
    private static final int DB_VERSION = 1;
    private static final String TIMER = "timer";
    private static final String TEMPLATE = "template";
    /**
     * Column list shared by both tables. Its names must match the keys used in values and read,
     * since read looks each column up by name and getColumnIndexOrThrow throws when one is
     * missing. The boolean flags are kept as INTEGER 0 or 1.
     */
    private static final String COLUMNS = "(id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
            + " rest_time INTEGER, init_time INTEGER, target_time INTEGER, measuring INTEGER,"
            + " notifying INTEGER, notify_when_finish INTEGER, vibe_when_finish INTEGER,"
            + " popup_when_finish INTEGER, speech_when_finish INTEGER, sound TEXT,"
            + " repeat_count INTEGER, finish_string TEXT)";

    public DataBaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not yet exist; an existing file keeps the tables
        // it was made with.
        db.execSQL("CREATE TABLE " + TIMER + " " + COLUMNS);
        db.execSQL("CREATE TABLE " + TEMPLATE + " " + COLUMNS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void clearTimerTable() {
        // A null where-clause deletes every timer row and leaves the template table alone; with
        // AUTOINCREMENT, SQLite keeps counting from the highest id it ever gave, so timers added
        // later do not reuse old ids.
        getWritableDatabase().delete(TIMER, null, null);
    }

    public CustomData[] getTimerDataAll() {
        return getAll(TIMER);
    }

    public CustomData getTimerData(int id) {
        return get(TIMER, id);
    }

    /** Returns the id SQLite gave the new row. */
    public int insertTimer(CustomData data) {
        // insert gives the new row id as a long, or -1 when the insert fails; the cast to int
        // keeps that -1.
        return (int) getWritableDatabase().insert(TIMER, null, values(data));
    }

    public void updateTimerData(int id, CustomData data) {
        // Rewrites every column but id from data; the id argument, not data.getId(), picks the
        // row.
        update(TIMER, id, values(data));
    }

    /** Stores the rest time alone, so flags set meanwhile by another writer are kept. */
    public void updateTimer(int id, long restTime) {
        ContentValues values = new ContentValues();
        values.put("rest_time", restTime);
        update(TIMER, id, values);
    }

    public void deleteTimer(int id) {
        delete(TIMER, id);
    }

    public CustomData[] getTemplateDataAll() {
        return getAll(TEMPLATE);
    }

    public CustomData getTemplateData(int id) {
        return get(TEMPLATE, id);
    }

    public int insertTemplate(CustomData data) {
        // Same as insertTimer, on the template table.
        return (int) getWritableDatabase().insert(TEMPLATE, null, values(data));
    }

    public void updateTemplateData(int id, CustomData data) {
        update(TEMPLATE, id, values(data));
    }

    public void deleteTemplate(int id) {
        delete(TEMPLATE, id);
    }

    private void update(String table, int id, ContentValues values) {
        // The id is bound as an argument rather than joined into the SQL; an id no row has changes
        // nothing.
        getWritableDatabase().update(table, values, "id = ?", new String[]{String.valueOf(id)});
    }

    private void delete(String table, int id) {
        getWritableDatabase().delete(table, "id = ?", new String[]{String.valueOf(id)});
    }

    /** Returns null when no row has that id. */
    private CustomData get(String table, int id) {
        // A null column list reads every column; try-with-resources closes the cursor even when
        // read throws.
        try (Cursor cursor = getReadableDatabase().query(table, null, "id = ?",
                new String[]{String.valueOf(id)}, null, null, null)) {
            return cursor.moveToFirst() ? read(cursor) : null;
        }
    }

    private CustomData[] getAll(String table) {
        // Ordering by id gives the rows in the order they were inserted, since AUTOINCREMENT ids
        // only grow.
        try (Cursor cursor = getReadableDatabase().query(table, null, null, null, null, null, "id")) {
            // The array is sized from the row count first; moveToNext starts before the first row,
            // so i runs from 0 to count - 1, and an empty table gives an empty array, not null.
            CustomData[] array = new CustomData[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                array[i] = read(cursor);
            }
            return array;
        }
    }

    /**
     * The id is left out, so an insert lets SQLite pick it and an update never moves a row to
     * another id. Each boolean is stored as 1 or 0, which read turns back with != 0.
     */
    private static ContentValues values(CustomData data) {
        ContentValues values = new ContentValues();
        values.put("title", data.getTitle());
        values.put("rest_time", data.getRestTime());
        values.put("init_time", data.getInitTime());
        values.put("target_time", data.getTargetTime());
        values.put("measuring", data.getMeasuring());
        values.put("notifying", data.getNotifying());
        values.put("notify_when_finish", data.getNotifyWhenFinish());
        values.put("vibe_when_finish", data.getVibeWhenFinish());
        values.put("popup_when_finish", data.getPopupWhenFinish());
        values.put("speech_when_finish", data.getSpeechWhenFinish());
        // A null sound is stored as SQL NULL, which read gives back as null, so no sound stays no
        // sound.
        values.put("sound", data.getSound());
        values.put("repeat_count", data.getRepeatCount());
        values.put("finish_string", data.getFinishString());
        return values;
    }

    /**
     * Each column is found by name, so the order of columns in COLUMNS does not matter here.
     */
    private static CustomData read(Cursor cursor) {
        CustomData data = new CustomData();
        data.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
        data.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        data.setRestTime(cursor.getLong(cursor.getColumnIndexOrThrow("rest_time")));
        data.setInitTime(cursor.getLong(cursor.getColumnIndexOrThrow("init_time")));
        data.setTargetTime(cursor.getLong(cursor.getColumnIndexOrThrow("target_time")));
        // Any nonzero value reads as true.
        data.setMeasuring(cursor.getInt(cursor.getColumnIndexOrThrow("measuring")) != 0);
        data.setNotifying(cursor.getInt(cursor.getColumnIndexOrThrow("notifying")) != 0);
        data.setNotifyWhenFinish(cursor.getInt(cursor.getColumnIndexOrThrow("notify_when_finish")) != 0);
        data.setVibeWhenFinish(cursor.getInt(cursor.getColumnIndexOrThrow("vibe_when_finish")) != 0);
        data.setPopupWhenFinish(cursor.getInt(cursor.getColumnIndexOrThrow("popup_when_finish")) != 0);
        data.setSpeechWhenFinish(cursor.getInt(cursor.getColumnIndexOrThrow("speech_when_finish")) != 0);
        data.setSound(cursor.getString(cursor.getColumnIndexOrThrow("sound")));
        data.setRepeatCount(cursor.getInt(cursor.getColumnIndexOrThrow("repeat_count")));
        data.setFinishString(cursor.getString(cursor.getColumnIndexOrThrow("finish_string")));
        return data;
    }
}
