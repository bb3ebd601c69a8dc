/*
 * Connects a speech AI engine to a Bluetooth voice device and to local music playback. A device
 * input start pauses playback, then routes audio by input way to SCO recording, a Speex file or a
 * decoded Speex stream that feeds the engine; AsrQueue lets only the last pending recognition
 * produce a reply. Each final result is stored in resultMap under a new speak ID and spoken, and
 * the TTS stop for that ID runs its instruction through handlerAiResult or resumes playback after
 * a delay. The static tfMode flag, isNeedResume and lockDevice carry state between pausing,
 * speaking and resuming. The constructor registers a receiver and several callbacks, and release
 * unregisters them, so each instance needs a matching release.
 */
package com.jieli.ai_commonlib;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.jieli.ai_commonlib.bean.SpeechRecord;
import com.jieli.ai_commonlib.communicaion.AiRcspManager;
import com.jieli.ai_commonlib.communicaion.InputInfo;
import com.jieli.ai_commonlib.communicaion.VoiceInteractionCallback;
import com.jieli.ai_commonlib.playcontrol.PlayControlCallback;
import com.jieli.ai_commonlib.playcontrol.PlayControlImpl;
import com.jieli.ai_commonlib.receivers.AlarmBroadcastReceiver;
import com.jieli.ai_commonlib.sco.ScoManager;
import com.jieli.ai_commonlib.utils.AsrQueue;
import com.jieli.ai_commonlib.utils.JL_MediaPlayerServiceManager;
import com.jieli.ai_commonlib.utils.ParamSettings;
import com.jieli.ai_commonlib.utils.RecordUtil;
import com.jieli.ai_commonlib.utils.TranslateUtil;
import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.JL_MediaPlayerCallback;
import com.jieli.audio.media_player.JL_PlayMode;
import com.jieli.audio.media_player.Music;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;
import com.jieli.component.Logcat;
import com.jieli.component.audio.ShortAudioPlayer;
import com.jieli.component.network.NetWorkUtil;
import com.jieli.component.utils.SystemUtil;
import com.jieli.component.utils.ToastUtil;
import com.jieli.component.utils.ValueUtil;
import com.jieli.jlAI.bean.AISpeechError;
import com.jieli.jlAI.bean.Instruction;
import com.jieli.jlAI.bean.JL_Album;
import com.jieli.jlAI.bean.JL_Music;
import com.jieli.jlAI.bean.NluResult;
import com.jieli.jlAI.bean.SpeechAiResult;
import com.jieli.jlAI.interfaces.IEnableConfigFunc;
import com.jieli.jlAI.interfaces.ISpeechAiFunc;
import com.jieli.jlAI.interfaces.SpeechAiListener;
import com.jieli.jlAI.util.CommonUtil;
import com.jieli.jlAI.util.Debug;
import com.jieli.jlAI.util.IStatus;
import com.jieli.jl_phone.JL_Phone;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 处理AiSpeech 基础类
 * 与语音AI接口交互，处理识别、播报及指令结果
 */
public class BaseSpeechAiHandler implements SpeechAiListener, IStatus {
    /**
     * Static because the static setTfMode logs with it.
     */
    private static String TAG = "SpeechAiHandler";
    //闹钟播报id
    public static final int ALARM_SPEAK_ID = 233;
    //导航播报id
    public static final int NAVI_SPEAK_ID = ALARM_SPEAK_ID + 2;
    //普通错误播报id
    public static final int ERROR_NOTIFY_ID = ALARM_SPEAK_ID + 11;
    //翻译错误播报id
    public static final int ERROR_TRANSLATE_ID = ALARM_SPEAK_ID + 12;

    protected Handler mUIHandler;
    /**
     * Replaced by each onStartInput. Its input way selects the audio path in onAsrStart,
     * onEndInput, onCancelInput and onSpeexDataReceive: 0 for SCO recording, 1 for a Speex file, 2
     * for a decoded Speex stream.
     */
    private InputInfo mInputInfo;//输入信息（包含输入方式、功能码等信息）
    private ISpeechAiFunc mISpeechAiFunc;
    /**
     * Static, so one value is shared by every instance. It is true when the device was in its own
     * music mode at pause time. While it is set, resumePlay and handlerAiResult steer playback
     * through AiRcspManager instead of PlayControlImpl.
     */
    private static boolean tfMode;//设备音乐模式
    /**
     * True from onStartInput until onEndInput or onExitChatMode; read only through
     * isDeviceSpeeching.
     */
    private boolean deviceSpeeching;
    /**
     * When set, the next TTS stop or TTS error calls allowDeviceInput and clears the flag, the
     * same handling the alarm speak ID gets.
     */
    private boolean lockDevice;//播放锁定
    /**
     * Results waiting for their speech to finish, keyed by speak ID string. onSpeechAiResult adds
     * an entry, the TTS stop in onSpeechStatus consumes and removes it, and pauseAudioPlay clears
     * the map when it stops TTS.
     */
    private Map<String, SpeechAiResult> resultMap;
    /**
     * Incremented before each use, so the first stored result gets ID 256 and later ones 257, 258
     * and so on, above the fixed speak IDs 233 to 245. release resets it to 255.
     */
    private int speakSeq = 255;
    /**
     * The no-argument Handler binds to the looper of the thread running the constructor. It runs
     * the delayed resumePlay calls, and release removes any that are still pending.
     */
    private Handler mHandler = new Handler();
    /**
     * Milliseconds between a TTS stop and the resumePlay it schedules.
     */
    private static final int DELAY_TIME = 500;
    /**
     * Name shown on records of spoken replies and used inside the default recognition-failure
     * phrase.
     */
    protected String robotName;
    private SpeechRecord mSpeechRecord;
    /**
     * True between pauseAudioPlay and resumePlay; read by mPlayControlCallback.
     */
    private boolean isRecoding = false;

    /**
     * Needs a thread with a Looper for mHandler, and a non-null CommonUtil.getContext() for the
     * receiver and phone setup. The music player may be null if the media service is not yet
     * bound; onBindStateChangeListener then adopts it later. The constructor ends by resetting the
     * shared static tfMode, which also affects other instances.
     */
    public BaseSpeechAiHandler(ISpeechAiFunc speechAiFunc, @NonNull String name) {
        mInputInfo = new InputInfo();
        this.mISpeechAiFunc = speechAiFunc;
        resultMap = new HashMap<>();
        speakSeq = 255;
        mJl_bluetoothRcsp = JL_BluetoothRcsp.instantiate(null);
        mAiRcspManager = AiRcspManager.getInstance();
        broadcastReceive = new AlarmBroadcastReceiver(this);
        broadcastReceive.setName(name);
        robotName = name;
        IntentFilter intentFilter = new IntentFilter();
        // Both actions deliver to the same AlarmBroadcastReceiver, which is given this handler and
        // the robot name; release unregisters it.
        intentFilter.addAction("ai_speech_cmd_alarm_task_notify");
        intentFilter.addAction("com.jieli.aimate.alarm_handler");
        CommonUtil.getContext().registerReceiver(broadcastReceive, intentFilter);
        initJL_Phone();
        mJL_MusicPlayer = JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer();
        mSpeexHandler = new SpeexHandler(CommonUtil.getContext());
        JL_MediaPlayerServiceManager.getInstance().registerOnBindStateChangeListener(onBindStateChangeListener);
        mAiRcspManager.registerVoiceInteractionCallback(mVoiceInteractionCallback);
        mSpeexHandler.setOnSeexHandlerListener(onSeexHandlerListener);
        mJl_bluetoothRcsp.registerBluetoothCallback(mCallback);
        mSpeexStreamHandler = new SpeexStreamHandler();
        mSpeexStreamHandler.setSaveOut(ParamSettings.getInstance().isPlayStream());
        mSpeexStreamHandler.setOnSeexStreamHandlerListener(onSeexStreamHandlerListener);
        if (mJL_MusicPlayer != null) {
            mJL_MusicPlayer.registerMusicPlayerCallback(jl_mediaPlayerCallback);
            PlayControlImpl.getInstance().registerPlayControlListener(mPlayControlCallback);
        }
        setTfMode(false);
    }


    /**
     * Returns the live object, which onStartInput replaces on each new input, so a reference kept
     * across inputs describes an older input.
     */
    public InputInfo getInputInfo() {
        return mInputInfo;
    }

    public static boolean isTfMode() {
        return tfMode;
    }

    public boolean isLockDevice() {
        return lockDevice;
    }

    /**
     * 播放锁定
     *
     * @param lockDevice
     */
    public void setLockDevice(boolean lockDevice) {
        this.lockDevice = lockDevice;
    }

    /**
     * 电话接口设置
     * 蓝牙，拨打电话
     */
    private void initJL_Phone() {
        // A failure while creating the phone helper is only printed; mJl_phone then stays null.
        try {
            mJl_phone = new JL_Phone(CommonUtil.getContext());
            mJl_phone.setPhoneListener(mJl_phoneListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 设置消息传送
     *
     * @param handler
     */
    public void setUIHandler(Handler handler) {
        mUIHandler = handler;
    }

    /**
     * 暂停播放
     */
    public void pauseAudioPlay() {
        isRecoding = true;
        // Re-reads the device music mode only when not already in TF mode and versionIsBeforeV220
        // reports false for the device enable config; otherwise the current flag is kept.
        if (!isTfMode() && !JL_BluetoothRcsp.versionIsBeforeV220(mJl_bluetoothRcsp.getStateInfos().enableConfig)) {
            setTfMode(mJl_bluetoothRcsp.isDeviceMusicMode());
        }
        Debug.w("command", "-----pauseAudioPlay------------tfmode:" + isTfMode());
        // Latched: once true it stays true until cleared elsewhere. Without the latch, a second
        // pause (for example onWakeUpSuccess followed by onStartInput) would find playback already
        // paused, compute false and lose the need to resume. TF mode does not set it, because
        // resumePlay restores that mode through recoverState instead.
        if (!isNeedResume) isNeedResume = PlayControlImpl.getInstance().isPlay() && !isTfMode();
        // In TF mode the device's own playback is left alone here; only the local player is paused
        // below.
        if (!isTfMode()) PlayControlImpl.getInstance().pause();
        if (mJL_MusicPlayer != null) mJL_MusicPlayer.pause();
        if (this.mISpeechAiFunc != null) {
            // Stopping TTS and clearing resultMap drop pending replies, so a later TTS stop for
            // their IDs finds no result and runs no instruction.
            this.mISpeechAiFunc.stopTts();
            resultMap.clear();
        }
    }

    /**
     * 说话
     *
     * @param filepath
     */
    public void startAsr(String filepath) {
        // Passing "stream" starts a recognition that is fed through writeAsrData or the stream
        // listener, as onAsrStart does for input way 2.
        mISpeechAiFunc.startAsr(filepath);
    }

    /**
     * 写入识别音频（startAsr("stream") 之后，SCO 录音用）
     */
    public void writeAsrData(byte[] data) {
        // Feeds audio to a recognition started with startAsr("stream"); ScoManager is handed this
        // handler in onAsrStart for input way 0.
        mISpeechAiFunc.writeData(data);
    }

    /**
     * 取消说话
     */
    public void stopAsr() {
        // Cancels through the engine only; capture paths such as SCO recording or stream decoding
        // are not stopped here.
        mISpeechAiFunc.cancelAsr();
    }

    /**
     * 恢复暂停
     */
    public void resumePlay() {
        Debug.w("command", "-----resumePlay------------\ttfMode:" + isTfMode() + "\t+mJL_MusicPlayer.isPlaying" + (mJL_MusicPlayer != null && mJL_MusicPlayer.isPlaying()) + "\tisNeedResume" + isNeedResume);
        Debug.w("command", "com.jieli.ai_commonlibpackageName:" + getClass().getPackage().getName());
        isRecoding = false;
        // A subclass returning false from isNeedResumePlayAfterAsr gets the flags reset without
        // any playback change.
        if (!isNeedResumePlayAfterAsr()) {
            setTfMode(false);
            isNeedResume = false;
            return;
        }

        // TF mode restores the device state through AiRcspManager. Otherwise the local player
        // restarts only if pauseAudioPlay found it playing and nothing has cleared isNeedResume
        // since.
        if (isTfMode()) {
            AiRcspManager.recoverState();
            setTfMode(false);
        } else if (isNeedResume) {
            if (mJL_MusicPlayer != null) mJL_MusicPlayer.play();
            isNeedResume = false;
        }
    }

    /**
     * Static, so every instance and every static caller share this one flag.
     */
    public static void setTfMode(boolean mode) {
        Logcat.i(TAG, "--------------------setTfMode-----------------" + mode);
        tfMode = mode;
    }

    /**
     * Uses seq 0, which becomes an empty speak ID. Its TTS stop matches no stored result or fixed
     * ID, so it resumes nothing and only releases a device lock if one is set.
     */
    public void speakText(String text) {
        speakText(0, text);
    }

    /**
     * 播报语音
     *
     * @param text     播报文本
     * @param seq      播报ID
     * @param showLogo 非0时记录显示logo
     */
    public void speakText(String text, int seq, int showLogo) {
        // Empty or null text is ignored: nothing is recorded and nothing is spoken.
        if (!TextUtils.isEmpty(text)) {
            Logcat.i("zzc", "speak text : " + text + " ,seq = " + seq);
            // Every other ID, including result IDs from onSpeechAiResult, adds a robot record of
            // type 1 with the current time.
            if (ERROR_TRANSLATE_ID != seq) {//翻译不添加 录音列表
                SpeechRecord record = new SpeechRecord();
                record.setType(1);
                record.setUserName(robotName);
                record.setText(text);
                record.setTime(Calendar.getInstance().getTimeInMillis());
                if (0 != showLogo) {
                    record.setShowLogo(true);
                }
                RecordUtil.getInstance().addRecord(record);


            }
            if (this.mISpeechAiFunc != null) {
                //TF模式下闹钟播报，先发送模式切换命令，由设备回调后再播报
                if (isTfMode() && seq == ALARM_SPEAK_ID) {
                    sendModeChangeCmdWhenAalrm(text);
                } else {
                    // For example, seq 256 is spoken with ID "256", while seq 0 or a negative seq
                    // gets an empty ID, which onSpeechStatus never matches to a result.
                    this.mISpeechAiFunc.speak(text, String.valueOf(seq > 0 ? seq : ""));
                }
            }
        }
    }

    /**
     * 闹钟播报前发送模式切换命令
     *
     * @param text
     */
    private void sendModeChangeCmdWhenAalrm(String text) {
        // Sends a fixed three-byte command and waits for the device to echo it; the speaking
        // happens later in onDeviceCommand, not here.
        mJl_bluetoothRcsp.sendCommandToDevice(new byte[]{(byte) 0x98, (byte) 0x00, (byte) 0x02}, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int respond, int resultCode) {
                super.onRespond(respond, resultCode);
                // Response 5 resends the same command with the same text, and response 0 stores
                // the text for onDeviceCommand. Any other response drops the announcement.
                if (respond == 5) {
                    sendModeChangeCmdWhenAalrm(text);
                } else if (respond == 0) {
                    current_alamr_text = text;
                }
            }
        });
    }

    /**
     * Argument order is reversed from speakText(String, int, int), and showLogo is always 0 here.
     */
    public void speakText(int seq, String text) {
        speakText(text, seq, 0);
    }

    @Override
    public void changeAsrStatus(int status) {
        Logcat.e(TAG, "--------------------changeAsrStatus-----------------" + status);
        // Statuses 1 and 3 pause playback. Statuses 6, 10 and 13 close the device-side capture for
        // the current input way: SCO recording for way 0, or stream decoding plus a stop command
        // for way 2, each followed by the same parsed command. Way 1 and every other status do
        // nothing here.
        if (status == 1 || status == 3) {
            pauseAudioPlay();
        } else if (status == 6 || status == 10 || status == 13) {
            if (this.mInputInfo.getInputWay() == 0)//蓝牙
            {
                ScoManager.getInstance().stopRecording();
                mAiRcspManager.parseCmd(new byte[]{(byte) 0xa1});
            } else if (mSpeexStreamHandler != null && this.mInputInfo.getInputWay() == 2)//语音流形式
            {
                mSpeexStreamHandler.stopDecodeVoice();
                mAiRcspManager.sendHandleSpeechStopCmd(null);
                mAiRcspManager.parseCmd(new byte[]{(byte) 0xa1});
            }
        }
    }

    @Override
    public void onAsrAudio(byte[] data, int offset, int length) {

    }

    @Override
    public void onAsrVolume(int volume, int level) {
    }

    @Override
    public void onAsrFinishError(AISpeechError error) {
        Logcat.w(TAG, "-------------------onAsrFinishError-------------");
        // A null error is ignored without polling AsrQueue.
        if (error == null) return;
        int errorCode = error.getErrorCode();
        String errorNotify = "识别失败，" + error.toString();
        Logcat.w(TAG, errorNotify);
        // Each error consumes one queued recognition. While others remain, this error is only
        // logged, and a later result or error gives the answer instead.
        AsrQueue.getInstance().poll();
        if (AsrQueue.getInstance().isEmpty()) {
            mAiRcspManager.sendHandleSpeechFinishCmd(false, null);
            // Message priority: no network first, then error code 2336 with the engine message as
            // is, then translation or function code 4 with the engine message. After that, a
            // non-empty engine message is replaced by the robot's can't-hear phrase, else a
            // generic failure is used. For example, with the network up, code 1, message "timeout"
            // and no translation, the can't-hear phrase is spoken.
            if (!NetWorkUtil.checkNetworkIsAvailable()) {
                errorNotify = "网络好像出了点问题，请检测网络";
            } else if (errorCode == 2336) {
                errorNotify = error.getErrorMessage();
            } else if (TranslateUtil.isEnableTranslate() || getInputInfo().getFunCode() == 4) {
                errorNotify = error.getErrorMessage();
            } else if (!TextUtils.isEmpty(error.getErrorMessage())) {
                errorNotify = "对不起，" + robotName + "听不清楚你说什么";
            } else {
                errorNotify = "语音识别失败";
            }
            // Translation failures use ERROR_TRANSLATE_ID, which adds no record and whose TTS stop
            // does not resume playback. Other failures use ERROR_NOTIFY_ID, whose stop schedules
            // resumePlay.
            if (TranslateUtil.isEnableTranslate() || getInputInfo().getFunCode() == 4) {
                speakText(errorNotify, ERROR_TRANSLATE_ID, 0);
            } else {
                speakText(errorNotify, ERROR_NOTIFY_ID, 0);
            }
        } else {
            Logcat.w(TAG, "332 AsrQueue is not empty.");
        }
    }

    @Override
    public void onAsrResult(String text) {
        Logcat.w(TAG, "-------------------onAsrResult-------------" + text);
        // The recognized user text is recorded as type 0 under the name 我, except when translating
        // or for function code 4.
        if (!TranslateUtil.isEnableTranslate() && getInputInfo().getFunCode() != 4) {
            mSpeechRecord = new SpeechRecord();
            mSpeechRecord.setUserName("我");
            mSpeechRecord.setType(0);
            mSpeechRecord.setText(text);
            mSpeechRecord.setTime(Calendar.getInstance().getTimeInMillis());
            RecordUtil.getInstance().addRecord(mSpeechRecord);
        }
    }

    @Override
    public void handlerNluResult(NluResult nluResult) {
        Logcat.i("zzc", " nluResult ok");
    }

    @Override
    public void onSpeechAiResult(SpeechAiResult result) {
        // A null result is ignored without polling AsrQueue.
        if (result != null) {
            if (result.getInstruction() != null) {
                Logcat.e(TAG, "  instruction=" + result.getInstruction().toString());
            }
            // Only the result that empties AsrQueue is stored and spoken; results for older queued
            // recognitions are dropped.
            AsrQueue.getInstance().poll();
            if (AsrQueue.getInstance().isEmpty()) {
                // Example: with speakSeq at 255 the result is stored under "256" and spoken with
                // seq 256, so the TTS stop for "256" finds it in resultMap. The device is told the
                // speech finished successfully before the reply is spoken.
                speakSeq++;
                resultMap.put(String.valueOf(speakSeq), result);
                String speakText = result.getMessage();
                mAiRcspManager.sendHandleSpeechFinishCmd(true, null);
                if (!TextUtils.isEmpty(speakText)) {
                    speakText(speakSeq, speakText);
                } else {
                    // nothing to say: act as if its speech had ended at once
                    onSpeechStatus(8234, String.valueOf(speakSeq));
                }

            } else {
                Logcat.w(TAG, " 233 AsrQueue is not empty.");
            }
        }
    }

    @Override
    public void onWakeUpSuccess(String wakeupWord) {
        // The reply 在 is spoken with an empty speak ID, so its TTS stop resumes nothing and
        // playback stays paused.
        pauseAudioPlay();
        RecordUtil.getInstance().addRecord(0, "我", wakeupWord, Calendar.getInstance().getTimeInMillis());
        speakText("在");
    }

    @Override
    public void onWakeUpError(AISpeechError error) {

    }

    @Override
    public void onWakeUpStop() {

    }

    @Override
    public void onWakeUpAudio(byte[] data, int offset, int length) {

    }

    @Override
    public void onSpeechStatus(int status, String speakId) {
        if (status == 8234)// tts stop
        {
            // Device input is released before the result is dispatched, for the alarm ID or for
            // any speech made while the lock was set.
            if (speakId.equals(String.valueOf(ALARM_SPEAK_ID)) || isLockDevice()) {
                mAiRcspManager.allowDeviceInput(null);
                setLockDevice(false);
            }
            // A stored result with an instruction is handed to handlerAiResult, which decides
            // playback itself; one without an instruction resumes after DELAY_TIME. The entry is
            // removed after dispatch either way.
            SpeechAiResult result = resultMap.get(speakId);
            if (result != null) {
                if (result.getInstruction() != null) //带指令的
                {
                    handlerAiResult(result);
                } else {
                    if (mHandler != null) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Logcat.i("zzc", "------------------onSpeechStatus-------------");
                                resumePlay();
                            }
                        }, DELAY_TIME);
                    }
                }
                resultMap.remove(speakId);
            } else if (speakId.equals(String.valueOf(ALARM_SPEAK_ID)) || speakId.equals(String.valueOf(ERROR_NOTIFY_ID))) {
                // Alarm and error-notify speech resume playback after the delay; other IDs, such
                // as ERROR_TRANSLATE_ID, NAVI_SPEAK_ID or an empty ID, leave playback as it is.
                Logcat.i("zzc", "------------------ALARM_SPEAK_ID-------------");
                if (mHandler != null)
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resumePlay();
                        }
                    }, DELAY_TIME);
            }
        }
    }

    @Override
    public void onSpeechProgress(String speakId, int progress) {

    }

    @Override
    public void onSpeechError(String speakId, AISpeechError error) {
        // Alarm speech or locked speech releases device input; any other failed speech adds a
        // failure record. Neither branch resumes playback.
        if (speakId.equals(String.valueOf(ALARM_SPEAK_ID)) || isLockDevice()) {
            Logcat.w("zzc", "send cmd : 0xa4 0x00");
            AiRcspManager.getInstance().allowDeviceInput(null);
            setLockDevice(false);
        } else {
            SpeechRecord record = new SpeechRecord();
            record.setType(1);
            record.setUserName(robotName);
            record.setText("语音播放失败");
            record.setTime(Calendar.getInstance().getTimeInMillis());
            RecordUtil.getInstance().addRecord(record);
        }
    }

    @Override
    public void onSynthesizeStatus(int status, String speakId) {


    }

    @Override
    public void onSynthesizeProgress(String speakId, byte[] data, int progress) {

    }


    public void release() {
        // Restores speakSeq and cancels pending delayed resumes before unregistering what the
        // constructor registered.
        speakSeq = 255;
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
        if (mJL_MusicPlayer != null)
            mJL_MusicPlayer.unregisterMusicPlayerCallback(jl_mediaPlayerCallback);
        if (mAiRcspManager != null)
            mAiRcspManager.unregisterVoiceInteractionCallback(mVoiceInteractionCallback);
        if (CommonUtil.getContext() != null && broadcastReceive != null) {
            CommonUtil.getContext().unregisterReceiver(broadcastReceive);

        }
        JL_MediaPlayerServiceManager.getInstance().unregisterOnBindStateChangeListener(onBindStateChangeListener);
        if (mJl_bluetoothRcsp != null) mJl_bluetoothRcsp.unregisterBluetoothCallback(mCallback);
        PlayControlImpl.getInstance().unregisterPlayControlListener(mPlayControlCallback);
    }

    /**
     * 处理语音识别得到的指令结果
     *
     * @param result
     */
    protected void handlerAiResult(SpeechAiResult result) {
        // Only results with result code 1 and an instruction act. The next, previous, play and
        // pause branches route through AiRcspManager recover calls in TF mode and through
        // PlayControlImpl otherwise. They then clear tfMode and isNeedResume so no later
        // resumePlay restarts the earlier audio.
        if (result == null) return;
        if (result.getResult() == 1) {
            Instruction instruction = result.getInstruction();
            if (instruction == null) {
                Logcat.e(TAG, "instruction is null--->" + result.getCode());
                return;
            }
            switch (instruction.getCode()) {
                case 6: {//下一曲
                    if (isTfMode()) {
                        AiRcspManager.recoverModeAndNext();
                    } else {
                        PlayControlImpl.getInstance().playNext();
                        // After the local track switch, the now-current title is recorded as a
                        // robot line.
                        String txt = "播放歌曲:" + mJL_MusicPlayer.getCurrentMusicName();
                        RecordUtil.getInstance().addRecord(1, robotName, txt,
                                Calendar.getInstance().getTimeInMillis());
                    }

                    setTfMode(false);
                    isNeedResume = false;
                }
                break;
                case 5: {//上一曲
                    if (isTfMode()) {
                        AiRcspManager.recoverModeAndPrev();
                    } else {
                        PlayControlImpl.getInstance().playPre();
                        String txt = "播放歌曲:" + mJL_MusicPlayer.getCurrentMusicName();
                        RecordUtil.getInstance().addRecord(1, robotName, txt,
                                Calendar.getInstance().getTimeInMillis());
                    }

                    setTfMode(false);
                    isNeedResume = false;
                }
                break;
                case 0: {//继续播放
                    if (isTfMode()) {
                        AiRcspManager.recoverModeAndPlay();
                    } else {
                        PlayControlImpl.getInstance().play();
                    }
                    setTfMode(false);
                    isNeedResume = false;
                }
                break;
                case 4: {//暂停
                    if (isTfMode()) {
                        AiRcspManager.recoverModeAndPause();
                    } else {
                        PlayControlImpl.getInstance().pause();
                    }
                    setTfMode(false);
                    isNeedResume = false;
                }
                break;
                case 1:
                case 8: {
                    // Codes 1 and 8 pause local playback regardless of TF mode and cancel any
                    // pending resume.
                    PlayControlImpl.getInstance().pause();
                    isNeedResume = false;
                    setTfMode(false);
                }
                break;
                case 3:
                case 7:
                case 12:
                    // Codes 3, 7 and 12 change nothing and run no resumePlay.
                    break;
                case 26:
                case 28:
                case 29:
                case 31:
                case 32:
                case 33:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51: {
                    // A subclass can take over music results through handlerMusicResult; when it
                    // returns true, only the flags are reset and PlayControlImpl.updateMode(false)
                    // is called.
                    if (!handlerMusicResult(result)) {
                        Logcat.e(TAG, "musics play 1-- >");
                        if (result.getObject() != null) {
                            List<Music> list = new ArrayList<>();
                            List music_list;
                            // The object may be an album, whose track list is used, or a plain
                            // list. Any other type, or no tracks, just resumes playback. Each element
                            // is cast to JL_Music.
                            if (result.getObject() instanceof JL_Album) {
                                music_list = ((JL_Album) result.getObject()).getMusicList();
                            } else if (result.getObject() instanceof List) {
                                music_list = (List) result.getObject();

                            } else {
                                resumePlay();
                                return;
                            }
                            if (music_list.isEmpty()) {
                                resumePlay();
                                return;
                            }
                            // Each track becomes a Music with local value 1, and its id goes
                            // through ValueUtil.stringNumToNum.
                            int size = music_list.size();
                            for (int i = 0; i < size; i++) {
                                Music music = new Music();
                                JL_Music jlMusic = (JL_Music) music_list.get(i);
                                music.setCoverUrl(jlMusic.getCoverUrl());
                                music.setLocal(1);
                                music.setTitle(jlMusic.getTitle());
                                music.setUrl(jlMusic.getUrl());
                                music.setId((ValueUtil.stringNumToNum(jlMusic.getId())));
                                music.setDuration(jlMusic.getDuration());
                                music.setArtist(jlMusic.getArtist());
                                music.setAlbum(jlMusic.getAlbum());
                                list.add(music);
                            }
                            SpeechRecord speechRecord = new SpeechRecord();
                            speechRecord.setMusicList(list);
                            speechRecord.setType(2);
                            speechRecord.setShowLogo(false);
                            // The first track is marked selected, the list is recorded as a type 2
                            // music record, and playback starts at index 0 of the new player data.
                            list.get(0).setSelected(true);
                            RecordUtil.getInstance().addRecord(speechRecord);
                            mJL_MusicPlayer.setData(list);
                            mJL_MusicPlayer.play(0);
                            isNeedResume = false;
                            setTfMode(false);
                            PlayControlImpl.getInstance().updateMode(false);

                        } else {
                            // With no object, this behaves like the continue-playing instruction.
                            if (isTfMode()) {
                                AiRcspManager.recoverModeAndPlay();
                            } else {
                                PlayControlImpl.getInstance().play();
                            }
                            setTfMode(false);
                            isNeedResume = false;
                        }
                    } else {
                        isNeedResume = false;
                        setTfMode(false);
                        PlayControlImpl.getInstance().updateMode(false);
                    }
                }
                break;
                case 62:
                case 63:
                case 64: {//播放结果中的第一首
                    // Only the first item is played, with the current time in milliseconds as its
                    // id and local value 2; an empty or missing list resumes instead. The object
                    // is cast to List without a type check.
                    if (result.getObject() != null && ((List) result.getObject()).size() > 0) {
                        JL_Music jlMusic = (JL_Music) ((List) result.getObject()).get(0);
                        Music music = new Music();
                        music.setId(new Date().getTime());
                        music.setTitle(jlMusic.getTitle());
                        music.setUrl(jlMusic.getUrl());
                        music.setLocal(2);
                        music.setSelected(true);
                        mJL_MusicPlayer.play(music);
                        isNeedResume = false;
                        setTfMode(false);
                    } else {
                        resumePlay();
                    }
                }
                break;
                case 73: {//打开应用
                    String app_name = (String) instruction.getObject();
                    // On failure the message is spoken with an empty speak ID, so playback is not
                    // resumed afterwards; on success playback resumes at once.
                    boolean success = SystemUtil.startAppByName(CommonUtil.getContext(), app_name, true, true);
                    if (!success) {
                        speakText(app_name + "打开失败");
                    } else resumePlay();
                }
                break;
                case 74://结果播报
                    // Spoken with an empty speak ID and showLogo set; its TTS stop does not resume
                    // playback.
                    speakText((String) instruction.getObject(), 0, 1);
                    break;
                case 19://设备音量
                    // Volume steps go through overridable hooks, then playback resumes
                    // immediately.
                    onSetVolumeUp();
                    resumePlay();
                    break;
                case 20:
                    onSetVolumeDown();
                    resumePlay();
                    break;
                case 66://电话处理
                    // resumePlay runs right after handlerPhoneCall returns, while a device call
                    // request may still be waiting for its response.
                    handlerPhoneCall(instruction);
                    resumePlay();
                    break;
                case 68:
                    if (instruction.getObject() != null) {
                        // Plays the URL through ShortAudioPlayer without resuming paused music.
                        String voiceUrl = (String) instruction.getObject();
                        ShortAudioPlayer.getInstance().play(voiceUrl);
                    }
                    break;
                default: {
                    resumePlay();
                }
                break;
            }

        } else {
            // A result code other than 1 is only logged, and playback resumes.
            String msg = "onSpeechAiResult 错误码：" + result.getCode() + ", 原因：" + result.getMessage();
            Logcat.w(TAG, msg);
            resumePlay();
        }

    }

    /**
     * 电话处理
     *
     * @param instruction
     */
    protected void handlerPhoneCall(Instruction instruction) {
        // Gives up with a spoken notice when the device enable config lacks the phone-call
        // function or when no contact is given.
        if (!JL_BluetoothRcsp.isPhoneCallEnable(mJl_bluetoothRcsp.getStateInfos().enableConfig)) {
            speakText("设备不支持，拨打电话失败", ERROR_NOTIFY_ID, 0);
            return;
        }

        if (instruction.getObject() == null) {
            speakText("拨打电话给失败,缺少联系人信息", ERROR_NOTIFY_ID, 0);
            return;
        }

        String name = (String) instruction.getObject();
        String number;
        // A digits-only value is dialed as is. Otherwise the first number for that contact name is
        // looked up, and a lookup that returns the name unchanged counts as no match, which leaves
        // the number empty and speaks the failure.
        if (TextUtils.isDigitsOnly(name)) {
            number = name;
        } else {
            String temp = mJl_phone.getFirstNumberByName(name);
            if (temp.equalsIgnoreCase(name)) {
                number = "";
            } else {
                number = temp;
            }
        }

        if (!TextUtils.isEmpty(number)) {
            // With a connected device the call goes through it: response 5 reruns the whole
            // method, rechecking the config, and any other non-zero response speaks a failure.
            // Without a device, the phone helper dials directly.
            if (mJl_bluetoothRcsp != null && mJl_bluetoothRcsp.getConnectedDevice() != null) {
                mJl_bluetoothRcsp.callPhone(number, new JL_BluetoothRcspRespond() {
                    @Override
                    public void onRespond(int respond, int resultCode) {
                        if (respond == 5) //失败后重试
                        {
                            handlerPhoneCall(instruction);
                        } else if (respond != 0) {
                            speakText("拨打电话给" + name + "失败", ERROR_NOTIFY_ID, 0);
                        }
                    }
                });
            } else {
                mJl_phone.callByPhoneNumber(number);
            }

        } else {
            speakText("拨打电话给" + name + "失败", ERROR_NOTIFY_ID, 0);

        }
    }


    /**
     * 音量增加
     */
    protected void onSetVolumeUp() {
        PlayControlImpl.getInstance().volumeUp();
    }

    /**
     * 音量减少
     */
    protected void onSetVolumeDown() {
        PlayControlImpl.getInstance().volumeDown();
    }

    private AlarmBroadcastReceiver broadcastReceive;//广播的接受者
    private AiRcspManager mAiRcspManager;
    private JL_BluetoothRcsp mJl_bluetoothRcsp;
    /**
     * Pending alarm text. It is set when the mode-change command gets response 0, and
     * onDeviceCommand consumes it once and resets it to an empty string.
     */
    public String current_alamr_text;

    /**
     * Speex file handling for input way 1 and stream handling for way 2, both created in the
     * constructor.
     */
    private SpeexHandler mSpeexHandler;
    private SpeexStreamHandler mSpeexStreamHandler;


    /**
     * 设置设备语音说话
     *
     * @param deviceSpeech
     */
    public void setDeviceSpeeching(boolean deviceSpeech) {
        this.deviceSpeeching = deviceSpeech;
    }

    public boolean isDeviceSpeeching() {
        return this.deviceSpeeching;
    }

    /**
     * Output of the stream handler goes straight to the engine, which onAsrStart has started in
     * stream mode before decoding begins.
     */
    private SpeexStreamHandler.OnSeexStreamHandlerListener onSeexStreamHandlerListener = new SpeexStreamHandler.OnSeexStreamHandlerListener() {
        @Override
        public void onStream(byte[] data) {  //接受到的数据通知listener
            mISpeechAiFunc.writeData(data);  //AiSpeech写入数据
        }

        @Override
        public void onAsrError() {

        }
    };

    protected void onAsrStart(InputInfo mInputInfo) {//Asr开始
        Logcat.e(TAG, "onAsrStart:" + mInputInfo.toString());
        // Only the low byte of the input way is compared to 0 here; elsewhere the full value is
        // compared. Way 0 hands this handler to ScoManager and starts SCO recording. Way 1 queues
        // the saved file path and recognizes that file. Way 2 starts the engine on "stream" before
        // decoding starts. Any other way starts nothing, but every way pauses all music players.
        if ((mInputInfo.getInputWay() & 0xff) == 0) {
            ScoManager.getInstance().setBaseSpeechAiHandler(this);
            ScoManager.getInstance().startRecording();
        } else if (mSpeexHandler != null && mInputInfo.getInputWay() == 1) {
            // Only way 1 adds to AsrQueue. Each result or error polls one entry, so several files
            // recognized back to back get a single reply, for the last one.
            AsrQueue.getInstance().put(mInputInfo.getFilePath());
            this.mISpeechAiFunc.startAsr(mInputInfo.getFilePath());
        } else if (mSpeexStreamHandler != null && mInputInfo.getInputWay() == 2) {
            startAsr("stream");
            mSpeexStreamHandler.startDecodeVoice();
        }
        if (mJL_MusicPlayer != null) mJL_MusicPlayer.pauseAllMusicPlayer();
    }

    /**
     * asr 错误
     *
     * @param info
     */
    protected void onAsrError(InputInfo info) {
        // Acts only for input way 5: it clears every queued recognition, speaks the can't-hear
        // notice and reports failure to the device. SpeexHandler errors reach here with the
        // current input info, and for way 1 nothing happens.
        if (info.getInputWay() == 5) {
            AsrQueue.getInstance().clear();
            speakText("对不起，我听不清楚你说什么噢", ERROR_NOTIFY_ID, 0);
            mAiRcspManager.sendHandleSpeechFinishCmd(false, null);
        }
    }

    private JL_BluetoothRcspCallback mCallback = new JL_BluetoothRcspCallback() {
        @Override
        public void onFunEnableConfigCallback(int enableConfig) {
            // Passes the device's map capability to engines that implement IEnableConfigFunc;
            // other engines are not told.
            super.onFunEnableConfigCallback(enableConfig);
            Logcat.e(TAG, "-------------onFunEnableConfigCallback-------------------");
            if (mISpeechAiFunc instanceof IEnableConfigFunc) {
                ((IEnableConfigFunc) mISpeechAiFunc).setNaviEnable(JL_BluetoothRcsp.isMapEnable(enableConfig));
            }
        }

        @Override
        public void onConnection(BluetoothDevice device, int status) {
            super.onConnection(device, status);
            // Connection status 2 cancels recognition and, for way 2, also stops stream decoding.
            if (status == 2) {
                stopAsr();
                if (getInputInfo().getInputWay() == 2) {
                    mSpeexStreamHandler.stopDecodeVoice();
                }
            }
        }

        @Override
        public boolean onDeviceCommand(byte[] command, byte[] data) {
            // Matches the first and third bytes of the command sent by sendModeChangeCmdWhenAalrm;
            // with no stored text, the echo does nothing.
            if ((command[0] & 0xff) == 0x98 && (command[2] & 0xff) == 0x02) {
                if (!TextUtils.isEmpty(current_alamr_text)) {
                    // The call goes straight to mISpeechAiFunc instead of through speakText. This
                    // adds no second record and avoids taking the TF-mode alarm branch again. The
                    // TTS stop for ALARM_SPEAK_ID releases device input and resumes playback.
                    mISpeechAiFunc.speak(current_alamr_text, String.valueOf(ALARM_SPEAK_ID));
                    current_alamr_text = "";
                    Logcat.e(TAG, "-------------alarm-------------------" + current_alamr_text);
                }
            }
            // Handling the alarm echo does not hide the base callback's answer.
            return super.onDeviceCommand(command, data);
        }
    };

    private JL_Phone.JL_PhoneListener mJl_phoneListener = new JL_Phone.JL_PhoneListener() {
        @Override
        public void onScoConnection(String who, int status) {

        }

        @Override
        public void calling() {

        }

        @Override
        public void callIncoming(String number) {

        }

        @Override
        public void hangup() {

        }

        @Override
        public String makeAudioFile(String name) {
            return null;
        }

        @Override
        public void contactInitStart() {

        }

        @Override
        public void contactInitDone() {

        }
    };

    /**
     * Input way 1 flow: onStartInput starts the file thread, and when SpeexHandler reports a
     * started file, its path is stored in mInputInfo before onAsrStart queues and recognizes it.
     */
    private SpeexHandler.OnSeexHandlerListener onSeexHandlerListener = new SpeexHandler.OnSeexHandlerListener() {
        @Override
        public void onAsrError() {
            BaseSpeechAiHandler.this.onAsrError(mInputInfo);
        }

        @Override
        public void onAsrStart(String who) {
            mInputInfo.setFilePath(who);
            Debug.e(TAG, "-------------onSeexHandlerListener -----------onAsrStart------");
            BaseSpeechAiHandler.this.onAsrStart(mInputInfo);
        }
    };

    /**
     * Set by pauseAudioPlay when local playback was running. It is cleared by resumePlay, by
     * instruction branches that change playback, and by the player callbacks below when playback
     * starts or a track completes, so resumePlay does not call play again in those cases.
     */
    private boolean isNeedResume;//是否需要恢复
    private JL_MediaPlayerCallback jl_mediaPlayerCallback = new JL_MediaPlayerCallback() {
        @Override
        public void onMusicPlay() {
            super.onMusicPlay();
            if (isNeedResume) isNeedResume = false;
        }


        @Override
        public void onMusicCompletion() {
            super.onMusicCompletion();
            if (isNeedResume) isNeedResume = false;
        }

    };


    /**
     * 处理音乐类结果，子类可重写
     *
     * @param result
     * @return 已处理返回true
     */
    protected boolean handlerMusicResult(SpeechAiResult result) {
        // The default handles nothing, so handlerAiResult builds and plays the music list itself.
        return false;
    }

    //语音输入处理接口
    private VoiceInteractionCallback mVoiceInteractionCallback = new VoiceInteractionCallback() {
        @Override
        public void onStartInput(byte way) {

        }

        @Override
        public void onStartInput(InputInfo info) {
            // Playback is paused and TTS stopped before the new input info is taken. Way 1 waits
            // for SpeexHandler to report a file through onSeexHandlerListener; every other way,
            // including 5, goes to onAsrStart at once.
            setDeviceSpeeching(true);
            pauseAudioPlay();
            mInputInfo = info;
            if (mInputInfo.getInputWay() != 1) {
                Debug.e(TAG, "-------------onStartInput -----------onAsrStart------");
                onAsrStart(info);
            } else if (mSpeexHandler != null) {
                mSpeexHandler.startFileThread();
            }
        }

        @Override
        public void onEndInput() {
            setDeviceSpeeching(false);
            Debug.e("command", "----------------------------------------onEndInput---------------------------");
            // Way 1 stops saving the file and way 0 stops SCO recording; way 2 is ended through
            // changeAsrStatus instead.
            if (mSpeexHandler != null && mInputInfo.getInputWay() == 1) {
                mSpeexHandler.stopSaveFile();
            } else if (mInputInfo.getInputWay() == 0) {//蓝牙
                ScoManager.getInstance().stopRecording();
            }
        }


        @Override
        public void onCancelInput() {
            // Way 2 and unknown ways cancel the engine directly; ways 0 and 1 stop their capture
            // path without calling cancelAsr.
            if (mInputInfo.getInputWay() == 0) {
                ScoManager.getInstance().stopRecording();
            } else if (mInputInfo.getInputWay() == 2) {
                BaseSpeechAiHandler.this.mISpeechAiFunc.cancelAsr();
            } else if (mInputInfo.getInputWay() == 1 && mSpeexHandler != null) {
                mSpeexHandler.cancelSaveFile();
            } else {
                BaseSpeechAiHandler.this.mISpeechAiFunc.cancelAsr();
            }
        }

        @Override
        public void onExitChatMode() {
            // Runs when the wait for voice input times out: it shows a toast, resumes playback and
            // clears the speaking flag.
            ToastUtil.showToastShort("语音输入等待超时");
            resumePlay();
            setDeviceSpeeching(false);
        }


        @Override
        public void onSpeexDataReceive(byte[] data) {
            // Way 1 data is kept only while SpeexHandler is saving; way 2 data is decoded into the
            // engine stream; data for other ways is dropped.
            if (mSpeexHandler != null && mSpeexHandler.isSaveFile() && mInputInfo.getInputWay() == 1) {
                mSpeexHandler.saveFile(data);
            } else if (mSpeexStreamHandler != null && mInputInfo.getInputWay() == 2) //语音流形式
            {
                mSpeexStreamHandler.decodeVoiceStream(data);
            }
        }


    };

    /**
     * Subclasses return false to keep playback paused after speech; resumePlay then only clears
     * tfMode and isNeedResume.
     */
    protected boolean isNeedResumePlayAfterAsr() {
        return true;
    }

    /**
     * Null until the media service binds, unless the constructor already got a player.
     */
    protected JL_MediaPlayer mJL_MusicPlayer;

    private JL_MediaPlayerServiceManager.OnBindStateChangeListener onBindStateChangeListener = new JL_MediaPlayerServiceManager.OnBindStateChangeListener() {
        @Override
        public void onSuccess(JL_MediaPlayer mJL_MusicPlayer, ComponentName cn) {
            // Only the first bound player is adopted. Because the constructor registers the player
            // callback and the play control listener only when a player already exists, they are
            // registered exactly once on either path.
            if (BaseSpeechAiHandler.this.mJL_MusicPlayer == null) {
                BaseSpeechAiHandler.this.mJL_MusicPlayer = mJL_MusicPlayer;
                BaseSpeechAiHandler.this.mJL_MusicPlayer.registerMusicPlayerCallback(jl_mediaPlayerCallback);
                PlayControlImpl.getInstance().registerPlayControlListener(mPlayControlCallback);
            }
        }

        @Override
        public void onFailed(ComponentName cn) {

        }
    };

    private JL_Phone mJl_phone;

    /**
     * Only onPlayStateChange acts; every other callback is empty.
     */
    private PlayControlCallback mPlayControlCallback = new PlayControlCallback() {
        @Override
        public void onPlayStateChange(boolean isPlay) {
            Logcat.i(TAG, "------------------onPlayStateChange------------------  isPlay" + isPlay + "\tisRecoding" + isRecoding);
            // TTS is stopped when playback starts while a recording is in progress.
            if (isPlay && isRecoding) {
                //停止说话
                BaseSpeechAiHandler.this.mISpeechAiFunc.stopTts();
            }
        }

        @Override
        public void onDurationTimeChange(int i) {

        }

        @Override
        public void onCurrentTimeChange(int i) {

        }

        @Override
        public void onPlayModeChange(JL_PlayMode jl_playMode) {

        }

        @Override
        public void onModeChange(int i) {

        }

        @Override
        public void onTitleChange(String s) {

        }

        @Override
        public void onArtistChange(String s) {

        }

        @Override
        public void onValumeChange(int i, int i1) {

        }

        @Override
        public void onCoverChange(Bitmap bitmap) {

        }

        @Override
        public void onFailed(String s) {

        }

        @Override
        public void onDownloadStateChange(boolean b) {

        }
    };


}
