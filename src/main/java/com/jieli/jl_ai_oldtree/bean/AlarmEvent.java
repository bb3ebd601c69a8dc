/*
 * Alarm event record that can travel through a Parcel; the Parcel constructor reads id, date and
 * event in the same order that writeToParcel writes them.
 */
package com.jieli.jl_ai_oldtree.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 闹钟事务：id、提醒时间（毫秒）、事务内容
 */
public class AlarmEvent implements Parcelable {
    private int id;
    /**
     * Epoch milliseconds; SpeechAiFactory formats this value as the spoken reminder time.
     */
    private long date;
    private String event;

    public AlarmEvent(int id, long date, String event) {
        this.id = id;
        this.date = date;
        this.event = event;
    }

    /**
     * The read order must match writeToParcel exactly: int, long, then String. Reordering either
     * side would corrupt the values read.
     */
    protected AlarmEvent(Parcel in) {
        id = in.readInt();
        date = in.readLong();
        event = in.readString();
    }

    /**
     * Required by Parcelable; createFromParcel delegates to the protected Parcel constructor.
     */
    public static final Creator<AlarmEvent> CREATOR = new Creator<AlarmEvent>() {
        @Override
        public AlarmEvent createFromParcel(Parcel in) {
            return new AlarmEvent(in);
        }

        @Override
        public AlarmEvent[] newArray(int size) {
            return new AlarmEvent[size];
        }
    };

    public int getId() {
        return id;
    }

    public long getDate() {
        return date;
    }

    public String getEvent() {
        return event;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeLong(date);
        dest.writeString(event);
    }

    @Override
    public String toString() {
        return "AlarmEvent{id=" + id + ", date=" + date + ", event='" + event + "'}";
    }
}
