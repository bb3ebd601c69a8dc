/*
 * Keeps alarm events, each a reminder time in ms and a text, in one SQLite table behind a lazily
 * created singleton. getInstance builds the manager once, and its open helper creates the table
 * the first time the database is opened. add inserts a row, queryAlarmList reads rows from a given
 * time onward in time order, and deleteAlarm removes one row by id. Every data method is
 * synchronized on the one instance, so calls from different threads run one at a time.
 */
package com.jieli.jl_ai_oldtree.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jieli.jl_ai_oldtree.bean.AlarmEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * 闹钟事务数据库（SQLite），提醒时间按毫秒保存
 */
public class AlarmDBManager {
    private static final String DB_NAME = "oldtree_alarm.db";
    private static final String TABLE = "alarm";
    /**
     * volatile makes a thread that sees a non-null reference also see a fully built manager, which
     * the double-checked locking in getInstance relies on.
     */
    private static volatile AlarmDBManager instance;
    private final SQLiteOpenHelper helper;

    private AlarmDBManager(Context context) {
        // The application context keeps the singleton from holding on to an activity.
        helper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE
                        + " (id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER NOT NULL, event TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static AlarmDBManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AlarmDBManager.class) {
                // The second check makes two threads that both passed the first check build only
                // one manager; the context of any later call is ignored.
                if (instance == null) {
                    instance = new AlarmDBManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * @return 新事务的 id，失败返回 -1
     */
    public synchronized int add(long date, String event) {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("event", event);
        // insert returns the new row id, or -1 on failure, and the cast narrows it to int.
        return (int) helper.getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * 查询提醒时间不早于 fromTime 的事务，按时间先后排序
     *
     * @param limit 最多返回条数，0 为不限
     */
    public synchronized List<AlarmEvent> queryAlarmList(long fromTime, int limit) {
        List<AlarmEvent> list = new ArrayList<>();
        // fromTime is bound to "?" as a string. "id ASC" orders rows that share a time by
        // insertion. A limit of 0 or less passes null, so no LIMIT is applied and every matching
        // row comes back.
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"id", "date", "event"},
                "date >= ?", new String[]{String.valueOf(fromTime)}, null, null, "date ASC, id ASC",
                limit > 0 ? String.valueOf(limit) : null);
        try {
            while (cursor.moveToNext()) {
                list.add(new AlarmEvent(cursor.getInt(0), cursor.getLong(1), cursor.getString(2)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public synchronized boolean deleteAlarm(int id) {
        // Returns true only if a row was removed; an unknown id removes 0 rows and returns false.
        return helper.getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * 关闭数据库，之后的调用会重新打开它
     */
    public synchronized void closeDB() {
        // The helper reopens the database on the next getWritableDatabase or getReadableDatabase
        // call.
        helper.close();
    }
}
