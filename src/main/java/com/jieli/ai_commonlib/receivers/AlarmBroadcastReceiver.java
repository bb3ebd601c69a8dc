/*
 * Receives alarm broadcasts under either of two actions and has the speech handler speak the alarm
 * text. Intents with no action, another action, no bundle or empty text are ignored, and a null
 * handler speaks nothing.
 */
package com.jieli.ai_commonlib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.jieli.ai_commonlib.BaseSpeechAiHandler;
import com.jieli.component.Logcat;

/**
 * 闹钟广播：收到闹钟事件后由语音处理类播报事件内容（闹钟播报 id）。
 * 事件内容在 Bundle "alarm_data" 的 "alarm_event_text" 中。
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "AlarmBroadcastReceiver";
    private final BaseSpeechAiHandler mHandler;
    /**
     * Used only in the log line; while unset it prints as null.
     */
    private String name;

    public AlarmBroadcastReceiver(BaseSpeechAiHandler handler) {
        mHandler = handler;
    }

    /**
     * @param name 播报闹钟的机器人名称
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A switch on a null string throws, so a missing action returns here first.
        if (intent == null || intent.getAction() == null) return;
        switch (intent.getAction()) {
            case "ai_speech_cmd_alarm_task_notify":
            case "com.jieli.aimate.alarm_handler": {
                Bundle bundle = intent.getBundleExtra("alarm_data");
                // A missing bundle gives null text, which the empty check below skips.
                String text = bundle != null ? bundle.getString("alarm_event_text") : null;
                Logcat.i(TAG, name + " alarm: " + text);
                if (!TextUtils.isEmpty(text) && mHandler != null) {
                    mHandler.speakText(text, BaseSpeechAiHandler.ALARM_SPEAK_ID, 0);
                }
            }
            break;
        }
    }
}
