package com.drasalor.MultiTimer;

import java.io.Serializable;

/**
 * One timer or template, as stored by DataBaseHelper and handed between activities as the "data"
 * extra. Times are in milliseconds; targetTime is an absolute wall-clock time. A new instance has
 * the title "", which the adapters draw as the footer row.
 */
public class CustomData implements Serializable {
    /**
     * Set by SQLite on insert; a new instance holds 0, which matches no stored row because ids
     * start at 1.
     */
    private int id;
    private String title = "";
    /**
     * restTime and initTime are durations in ms; EditActivity.saveData sets both to the same
     * value, so saving restarts the countdown.
     */
    private long restTime, initTime, targetTime;
    /**
     * Stored as INTEGER columns, and read back as true for any nonzero value.
     */
    private boolean measuring, notifying;
    private boolean notifyWhenFinish, vibeWhenFinish, popupWhenFinish, speechWhenFinish;
    private String sound;
    /**
     * Written by EditActivity only while a sound is chosen; 0 is the looping count.
     */
    private int repeatCount;
    private String finishString = "";

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public long getRestTime() { return restTime; }
    public void setRestTime(long restTime) { this.restTime = restTime; }

    public long getInitTime() { return initTime; }
    public void setInitTime(long initTime) { this.initTime = initTime; }

    public long getTargetTime() { return targetTime; }
    public void setTargetTime(long targetTime) { this.targetTime = targetTime; }

    public boolean getMeasuring() { return measuring; }
    public void setMeasuring(boolean measuring) { this.measuring = measuring; }

    public boolean getNotifying() { return notifying; }
    public void setNotifying(boolean notifying) { this.notifying = notifying; }

    public boolean getNotifyWhenFinish() { return notifyWhenFinish; }
    public void setNotifyWhenFinish(boolean notifyWhenFinish) { this.notifyWhenFinish = notifyWhenFinish; }

    public boolean getVibeWhenFinish() { return vibeWhenFinish; }
    public void setVibeWhenFinish(boolean vibeWhenFinish) { this.vibeWhenFinish = vibeWhenFinish; }

    public boolean getPopupWhenFinish() { return popupWhenFinish; }
    public void setPopupWhenFinish(boolean popupWhenFinish) { this.popupWhenFinish = popupWhenFinish; }

    public boolean getSpeechWhenFinish() { return speechWhenFinish; }
    public void setSpeechWhenFinish(boolean speechWhenFinish) { this.speechWhenFinish = speechWhenFinish; }

    /** URI of the finish sound, or null for none. */
    public String getSound() { return sound; }
    public void setSound(String sound) { this.sound = sound; }

    public int getRepeatCount() { return repeatCount; }
    public void setRepeatCount(int repeatCount) { this.repeatCount = repeatCount; }

    public String getFinishString() { return finishString; }
    public void setFinishString(String finishString) { this.finishString = finishString; }
}
