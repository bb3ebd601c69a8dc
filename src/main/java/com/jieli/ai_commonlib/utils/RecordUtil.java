/*
 * The record list is guarded by its own lock, so addRecord and getRecords may run on any thread.
 * Listeners are notified only on the main thread: directly when addRecord runs there, otherwise
 * through a posted Runnable. The listener list has no lock of its own and is read only inside
 * notifyAdd, on the main thread.
 */
package com.jieli.ai_commonlib.utils;

import android.os.Handler;
import android.os.Looper;

import com.jieli.ai_commonlib.bean.SpeechRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * 对话记录：保存用户与机器人的对话，新增记录时在主线程通知监听者
 */
public class RecordUtil {
    public interface OnRecordChangeListener {
        void onRecordAdd(SpeechRecord record);
    }

    private static final RecordUtil INSTANCE = new RecordUtil();
    /**
     * Kept in the order records were added and never trimmed in this class.
     */
    private final List<SpeechRecord> records = new ArrayList<>();
    private final List<OnRecordChangeListener> listeners = new ArrayList<>();
    /**
     * Bound to the main looper, so posted notices run on the UI thread whichever thread adds the
     * record.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private RecordUtil() {
    }

    public static RecordUtil getInstance() {
        return INSTANCE;
    }

    public void addRecord(int type, String userName, String text, long time) {
        SpeechRecord record = new SpeechRecord();
        record.setType(type);
        record.setUserName(userName);
        record.setText(text);
        record.setTime(time);
        addRecord(record);
    }

    public void addRecord(final SpeechRecord record) {
        synchronized (records) {
            records.add(record);
        }
        // Listeners are notified outside the lock, so listener work never holds up other threads
        // that are adding or reading records.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyAdd(record);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyAdd(record);
                }
            });
        }
    }

    /**
     * @return 记录的副本，按加入顺序
     */
    public List<SpeechRecord> getRecords() {
        synchronized (records) {
            // The copy is made under the lock, so callers can iterate it without locking.
            return new ArrayList<>(records);
        }
    }

    public void registerOnRecordChangeListener(OnRecordChangeListener listener) {
        // Duplicates, compared by equals, are ignored.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unregisterOnRecordChangeListener(OnRecordChangeListener listener) {
        listeners.remove(listener);
    }

    private void notifyAdd(SpeechRecord record) {
        // Iterates a copy, so a listener may unregister itself inside onRecordAdd.
        for (OnRecordChangeListener listener : new ArrayList<>(listeners)) {
            listener.onRecordAdd(record);
        }
    }
}
