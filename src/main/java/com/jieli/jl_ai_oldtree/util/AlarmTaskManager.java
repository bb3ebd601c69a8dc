/*
 * Polls stored alarms on a repeating system timer and announces the ones that are due. The
 * constructor gets the alarm database and AlarmManager and registers an inner receiver for the
 * timer action. startAlarmTask loads pending alarms into a cached list and schedules a repeating
 * wake-up broadcast of that same action. On each tick the receiver scans the cached list and
 * reloads it from the database only when isUpdate was set on an earlier tick. It sends a notify
 * broadcast for the first alarm inside its time window and then deletes that alarm.
 */
package com.jieli.jl_ai_oldtree.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;

import com.jieli.jlAI.util.CommonUtil;
import com.jieli.jlAI.util.Debug;
import com.jieli.jl_ai_oldtree.bean.AlarmEvent;
import com.jieli.jl_ai_oldtree.database.AlarmDBManager;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * <p>
 * 闹钟任务管理
 */
public class AlarmTaskManager {

    private Context mContext;
    private AlarmManager mAlarmManager;
    private PendingIntent timerTaskIntent;
    private AlarmDBManager alarmDBManager;
    private volatile boolean isInit;
    /**
     * Alarms cached between timer ticks; startAlarmTask replaces them, and so does the receiver
     * when isUpdate is set.
     */
    private ArrayList<AlarmEvent> eventArrayList;
    /**
     * Set after an alarm fires, or when the last cached alarm is two minutes or more in the past,
     * so that the next tick reloads the list.
     */
    private boolean isUpdate;


    public AlarmTaskManager(Context context) {
        if (isInit) {
            throw new RuntimeException("AlarmTaskManager already exist,must release it.");
        }
        this.mContext = context;
        // With a null context nothing is set up, and startAlarmTask then returns at once.
        if (mContext != null) {
            this.alarmDBManager = AlarmDBManager.getInstance(context);
            this.mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            registerBroadCast();
            isInit = true;
        }
    }

    public void startAlarmTask(int interval, int requestCode) {
        if (mContext == null || mAlarmManager == null) {
            return;
        }
        // Because isUpdate starts false, this list is also the one the receiver uses on its first
        // tick.
        eventArrayList = (ArrayList<AlarmEvent>) alarmDBManager.queryAlarmList(Calendar.getInstance().getTimeInMillis(),0);
        // A null result schedules nothing; an empty list still schedules the timer, and the first
        // tick then cancels it.
        if (eventArrayList != null) {
            Debug.i("zzc", "startAlarmTask");
            Intent intent = new Intent("ai_speech_cmd_alarm_timer_task");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Reusing the same requestCode with FLAG_UPDATE_CURRENT gives back the same
            // PendingIntent, so calling this again replaces the earlier repeating alarm rather
            // than adding a second one.
            timerTaskIntent = PendingIntent.getBroadcast(mContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The first trigger is now on the elapsed-time clock, then one every interval
            // milliseconds, waking the device if it is asleep.
            mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), interval, timerTaskIntent);
        }
    }

    public void stopAlarmTask() {
        Debug.i("zzc", "stopAlarmTask");
        if (mAlarmManager != null && timerTaskIntent != null) {
            mAlarmManager.cancel(timerTaskIntent);
            timerTaskIntent = null;
        }
    }


    private AlarmBroadCastReceiver mReceiver;

    private void registerBroadCast() {
        if (mReceiver == null) {
            mReceiver = new AlarmBroadCastReceiver();
        }
        IntentFilter intentFilter = new IntentFilter("ai_speech_cmd_alarm_timer_task");
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    private void unregisterBroadCast() {
        if (mReceiver != null && mContext != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * 闹钟BroadCastReceiver
     */
    public class AlarmBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null || action.length() <= 0) {
                return;
            }
            Debug.i("zzc", "AlarmBroadCastReceiver onReceive call.");
            switch (action) {
                case "ai_speech_cmd_alarm_timer_task": {
                    long calendarTime=Calendar.getInstance().getTimeInMillis();
                    if(isUpdate){
                        if(alarmDBManager!=null) {
                            eventArrayList = (ArrayList<AlarmEvent>) alarmDBManager.queryAlarmList(calendarTime,0);
                        }
                        isUpdate=false;
                    }
                    if (eventArrayList != null && eventArrayList.size() > 0) {
                        AlarmEvent target=null;
                        for(int i=0;i<eventArrayList.size();i++){
                            AlarmEvent alarm=eventArrayList.get(i);
                            long event_time=alarm.getDate();
                            // Only the last element is checked: an alarm at 10:00:00 with now at
                            // 10:02:00 gives 10:02:00 <= 10:02:00, so the next tick reloads.
                            if(i==(eventArrayList.size()-1)&&(event_time+1000*60*2)<=calendarTime){
                                isUpdate=true;
                            }
                            // The window runs from 50 s before to 60 s after the alarm, both ends
                            // exclusive: for 12:00:00, a tick between 11:59:10 and 12:01:00 fires
                            // it. The first match in list order wins.
                            if ( event_time-50000 < calendarTime && calendarTime < event_time+60*1000){
                                target=alarm;
                                break;
                            }
                        }
                        if (target!=null) {
                            Debug.w("zzc", "handler alarm event : "+target.toString());
                            Intent alarmIntent = new Intent("ai_speech_cmd_alarm_task_notify");
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("alarm_event", target);
                            bundle.putString("alarm_event_text", target.getEvent());
                            alarmIntent.putExtra("alarm_data", bundle);
                            CommonUtil.getContext().sendBroadcast(alarmIntent);
                            // Deleting the alarm and setting isUpdate means the next tick reloads
                            // a list without it, so each alarm is announced once.
                            alarmDBManager.deleteAlarm(target.getId());
                            isUpdate=true;
                        }
                    } else {
                        // A null or empty list cancels the timer, and startAlarmTask must be
                        // called again before polling resumes.
                        stopAlarmTask();
                    }
                }
            }


        }
    }


    public void release() {
        this.isInit = false;
        if (alarmDBManager != null) {
            alarmDBManager.closeDB();
            alarmDBManager = null;
        }

        stopAlarmTask();
        unregisterBroadCast();
        // With mContext null, a later startAlarmTask returns early, so polling needs a new
        // instance.
        mContext = null;
    }


}
