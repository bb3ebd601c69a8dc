/*
 * Builds results for the cloud SemanticResult from the com.oldtree.talk library. The factory holds
 * the recognition and synthesis engines that SpeechAiManager drives, and onHandler routes each
 * DomainResult by domain to a builder that returns a SpeechAiResult with speech text, an optional
 * instruction code and a payload. Alarm intents read and write AlarmDBManager and start the
 * AlarmTaskManager polling task; the constructor also starts that task when pending alarms already
 * exist. release hands the task manager its own release and drops it.
 */
package com.jieli.jl_ai_oldtree;

import android.content.Context;
import android.text.TextUtils;

import com.jieli.jlAI.bean.DomainResult;
import com.jieli.jlAI.bean.Instruction;
import com.jieli.jlAI.bean.JL_Album;
import com.jieli.jlAI.bean.JL_Music;
import com.jieli.jlAI.bean.NavigationBean;
import com.jieli.jlAI.bean.SpeechAiResult;
import com.jieli.jlAI.interfaces.INluHandler;
import com.jieli.jlAI.interfaces.asr.AsrAction;
import com.jieli.jlAI.interfaces.tts.TtsAction;
import com.jieli.jlAI.util.Debug;
import com.jieli.jl_ai_oldtree.bean.AlarmEvent;
import com.jieli.jl_ai_oldtree.database.AlarmDBManager;
import com.jieli.jl_ai_oldtree.util.AlarmTaskManager;
import com.jieli.jl_ai_oldtree.util.DescUtil;
import com.oldtree.talk.AlbumInfo;
import com.oldtree.talk.SemanticResult;
import com.oldtree.talk.SongInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 老树平台工厂：识别、合成引擎，以及把语义结果（音乐、控制、闹钟、导航、电话）转成 SpeechAiResult
 */
public class SpeechAiFactory {
    private static final String TAG = "OldtreeSpeechAiFactory";
    //闹钟轮询间隔，小于 AlarmTaskManager 的提醒窗口（110秒）
    private static final int ALARM_INTERVAL = 30 * 1000;
    /**
     * Every startAlarmTask call here uses this same request code with the same interval.
     */
    private static final int ALARM_REQUEST_CODE = 0x0A1A;

    private Context mContext;
    private AsrAction mAsrAction;
    private TtsAction mTtsAction;
    /**
     * Created in the constructor; release sets it to null, so alarm adds need an unreleased
     * factory.
     */
    private AlarmTaskManager mAlarmTaskManager;

    public SpeechAiFactory(Context context, AsrAction asrAction, TtsAction ttsAction) {
        // Keeps the application context so the factory does not hold on to an Activity.
        mContext = context.getApplicationContext();
        mAsrAction = asrAction;
        mTtsAction = ttsAction;
        mAlarmTaskManager = new AlarmTaskManager(mContext);
        // 之前添加且未到期的事务继续提醒
        if (!AlarmDBManager.getInstance(mContext).queryAlarmList(Calendar.getInstance().getTimeInMillis(), 1).isEmpty()) {
            mAlarmTaskManager.startAlarmTask(ALARM_INTERVAL, ALARM_REQUEST_CODE);
        }
    }

    public AsrAction getAsrAction() {
        return mAsrAction;
    }

    public TtsAction getTtsAction() {
        return mTtsAction;
    }

    /**
     * 语义结果处理，domainResult 的 object 为云端的 SemanticResult
     */
    public void onHandler(DomainResult domainResult, INluHandler.HandlerResultListener listener) {
        // getObject must return a SemanticResult; the music, alarm, navigation and phone branches
        // all dereference it.
        SemanticResult semantic = (SemanticResult) domainResult.getObject();
        // A null intent becomes empty text so the string switches below cannot throw; empty text
        // reaches their default failure.
        String intent = domainResult.getIntent() == null ? "" : domainResult.getIntent();
        Debug.i(TAG, domainResult.getDomain() + " --> " + intent);
        SpeechAiResult result;
        // A null domain likewise becomes empty text and, like any unlisted domain, takes the
        // default failure branch.
        switch (domainResult.getDomain() == null ? "" : domainResult.getDomain()) {
            case "music":
                result = musicResult(semantic);
                break;
            case "control":
                result = controlResult(intent);
                break;
            case "alarm":
                result = alarmResult(semantic, intent);
                break;
            case "navigation": {
                String location = semantic.getSlot("location");
                if (TextUtils.isEmpty(location)) {
                    // A missing location slot means exit navigation: op 0 with the generic
                    // operation text. Either way the instruction code is 80 and its argument is
                    // the NavigationBean; for example, location '公园' gives NAVIGATION_DESC
                    // formatted with '公园' and NavigationBean(1, '公园').
                    result = success(desc(DescUtil.OPERATION_DESC), 80, new NavigationBean(0, null));
                } else {
                    result = success(String.format(desc(DescUtil.NAVIGATION_DESC), location), 80, new NavigationBean(1, location));
                }
            }
            break;
            case "phone": {
                String name = semantic.getSlot("name");
                // A missing contact name fails; otherwise code 66 carries the name string itself
                // as the instruction argument.
                result = TextUtils.isEmpty(name) ? failed(desc(DescUtil.DEFAULT_ERR_DESC))
                        : success(String.format(desc(DescUtil.CALL_PHONE_DESC), name), 66, name);
            }
            break;
            default:
                result = failed(desc(DescUtil.DEFAULT_ERR_DESC));
                break;
        }
        // Called synchronously on the caller's thread; SpeechAiManager calls onHandler from its
        // NLU worker thread and re-posts the result to the main thread.
        listener.onResult(result);
    }

    /**
     * Turns each SongInfo into a JL_Music, copying album title, author and cover into every song
     * only when an AlbumInfo is present. A null or empty song array fails.
     */
    private SpeechAiResult musicResult(SemanticResult semantic) {
        SongInfo[] songs = semantic.getSongInfo();
        AlbumInfo album = semantic.getAlbumInfo();
        if (songs == null || songs.length == 0) {
            return failed(desc(DescUtil.DEFAULT_ERR_DESC));
        }
        List<JL_Music> list = new ArrayList<>();
        for (SongInfo song : songs) {
            JL_Music music = new JL_Music();
            // String.valueOf accepts whatever type getId returns; for example, 123 becomes '123'.
            music.setId(String.valueOf(song.getId()));
            music.setTitle(song.getTitle());
            music.setUrl(song.getUrl());
            music.setDuration(song.getTimeLen());
            if (album != null) {
                music.setAlbum(album.getTitle());
                music.setArtist(album.getAuthor());
                music.setCoverUrl(album.getCoverUrl());
            }
            list.add(music);
        }
        // Code 26 with a null instruction argument; the song data goes into the result object
        // instead, set just below.
        SpeechAiResult result = success(desc(DescUtil.OPERATION_DESC), 26, null);
        if (album != null) {//专辑：带歌曲列表
            JL_Album jlAlbum = new JL_Album();
            jlAlbum.setMusicList(list);
            result.setObject(jlAlbum);
        } else {
            // Without an album the payload is the bare List of JL_Music, so consumers must check
            // the object type.
            result.setObject(list);
        }
        return result;
    }

    /**
     * Maps a playback-control intent to a fixed instruction code; for example, 'next' gives 6 and
     * 'resume' gives 0. Code 0 still creates an instruction because success only skips codes below
     * zero. Unknown intents fail.
     */
    private SpeechAiResult controlResult(String intent) {
        int code;
        switch (intent) {
            case "next":
                code = 6;
                break;
            case "prev":
                code = 5;
                break;
            case "pause":
                code = 4;
                break;
            case "resume":
                code = 0;
                break;
            case "volume_up":
                code = 19;
                break;
            case "volume_down":
                code = 20;
                break;
            default:
                return failed(desc(DescUtil.DEFAULT_ERR_DESC));
        }
        return success(desc(DescUtil.OPERATION_DESC), code, null);
    }

    /**
     * Handles add, list and delete against AlarmDBManager using the event slot; now is read once
     * and passed to queryAlarmList for list and delete.
     */
    private SpeechAiResult alarmResult(SemanticResult semantic, String intent) {
        AlarmDBManager db = AlarmDBManager.getInstance(mContext);
        long now = Calendar.getInstance().getTimeInMillis();
        String event = semantic.getSlot("event");
        switch (intent) {
            case "add": {
                long time;
                try {
                    // A missing or non-numeric time slot makes parseLong throw, which fails the
                    // request before anything is stored.
                    time = Long.parseLong(semantic.getSlot("time"));
                } catch (Exception e) {
                    return failed(desc(DescUtil.DEFAULT_ERR_DESC));
                }
                // An empty event fails with ERR_SPEAK_DESC instead of the default text, and
                // nothing is stored.
                if (TextUtils.isEmpty(event)) {
                    return failed(desc(DescUtil.ERR_SPEAK_DESC));
                }
                // A negative return from add is treated as a failed insert.
                if (db.add(time, event) < 0) {
                    return failed(desc(DescUtil.DEFAULT_ERR_DESC));
                }
                // Started after every successful add, with the same interval and request code as
                // in the constructor.
                mAlarmTaskManager.startAlarmTask(ALARM_INTERVAL, ALARM_REQUEST_CODE);
                // -1 means no instruction. ADD_ALARM_TIP is filled with the formatted time and
                // then the event, for example '3月5日09:30' and '开会'.
                return success(String.format(desc(DescUtil.ADD_ALARM_TIP), formatTime(time), event), -1, null);
            }
            case "list": {
                List<AlarmEvent> alarms = db.queryAlarmList(now, 0);
                if (alarms.isEmpty()) {
                    // An empty list still counts as success, so the reply is spoken, with no
                    // payload.
                    return success("你还没有添加事务", -1, null);
                }
                StringBuilder text = new StringBuilder(desc(DescUtil.VIEW_ALARM_LIST));
                for (AlarmEvent alarm : alarms) {
                    // Each entry is appended as '；', then the time, then the event; for example,
                    // '；3月5日09:30开会'.
                    text.append("；").append(formatTime(alarm.getDate())).append(alarm.getEvent());
                }
                SpeechAiResult result = success(text.toString(), -1, null);
                // The same AlarmEvent list is also returned as the result object.
                result.setObject(alarms);
                return result;
            }
            case "delete": {
                int count = 0;
                for (AlarmEvent alarm : db.queryAlarmList(now, 0)) {
                    // An empty event slot matches every listed alarm, so a delete with no event
                    // removes all of them; otherwise matching is substring containment.
                    if (TextUtils.isEmpty(event) || alarm.getEvent().contains(event)) {
                        // Only deletions that report success are counted.
                        if (db.deleteAlarm(alarm.getId())) count++;
                    }
                }
                // Zero deletions, whether nothing matched or every delete failed, give a failure
                // with a fixed message.
                return count > 0 ? success(desc(DescUtil.DEL_ALARM_TIP), -1, null) : failed("没有找到要删除的事务");
            }
            default:
                return failed(desc(DescUtil.DEFAULT_ERR_DESC));
        }
    }

    /**
     * @param code 指令码，-1 表示不带指令（结果只播报）
     */
    private static SpeechAiResult success(String message, int code, Object instructionObject) {
        SpeechAiResult result = new SpeechAiResult();
        result.setResult(1);
        result.setMessage(message);
        if (code >= 0) {
            Instruction instruction = new Instruction(code);
            instruction.setObject(instructionObject);
            result.setInstruction(instruction);
        }
        return result;
    }

    /**
     * Package-visible so SpeechAiManager can build failures too: result 0, code -1 and no
     * instruction.
     */
    static SpeechAiResult failed(String message) {
        SpeechAiResult result = new SpeechAiResult();
        result.setResult(0);
        result.setCode(-1);
        result.setMessage(message);
        return result;
    }

    /**
     * Looks up the spoken text by DescUtil key on each call.
     */
    private static String desc(int key) {
        return DescUtil.getInstance().getDesc(key);
    }

    private static String formatTime(long time) {
        // Creates a new formatter on each call, using Locale.CHINA and the device's default time
        // zone. For example, 5 March at 09:30 gives '3月5日09:30': month and day are unpadded, hour
        // and minute have two digits.
        return new SimpleDateFormat("M月d日HH:mm", Locale.CHINA).format(new Date(time));
    }

    /**
     * Only the alarm task manager is released; a second call does nothing because the field is
     * nulled. The engines are released by SpeechAiManager.
     */
    public void release() {
        if (mAlarmTaskManager != null) {
            mAlarmTaskManager.release();
            mAlarmTaskManager = null;
        }
    }
}
