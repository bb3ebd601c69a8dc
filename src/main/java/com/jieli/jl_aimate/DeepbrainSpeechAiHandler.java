/*
 * Handles speech events for the network speech backend and lets a connected Bluetooth device start
 * a skill by sending text. The constructor sets the robot name, keeps the speech manager and
 * registers a device-command callback, and release unregisters that callback before the base
 * release. A wake-up plays a bundled reply sound. A device command whose first byte is 0xC0
 * carries a length byte and then UTF-16LE text. That text goes to pullUpSkill, and if the result
 * holds a music list, the shared player plays it from the first track.
 */
package com.jieli.jl_aimate;

import android.support.annotation.NonNull;
import android.util.Log;

import com.jieli.ai.deepbrain.SpeechAiManager;
import com.jieli.ai_commonlib.BaseSpeechAiHandler;
import com.jieli.ai_commonlib.R;
import com.jieli.ai_commonlib.utils.CommonlibUtil;
import com.jieli.ai_commonlib.utils.ContextUtil;
import com.jieli.audio.media_player.Music;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.component.audio.PlayAudio;
import com.jieli.component.utils.SystemUtil;
import com.jieli.jlAI.bean.AISpeechError;
import com.jieli.jlAI.bean.JL_Music;
import com.jieli.jlAI.bean.SpeechAiResult;
import com.jieli.jlAI.interfaces.ISpeechAiFunc;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 *
 * 网络语音处理类
 */

public class DeepbrainSpeechAiHandler extends BaseSpeechAiHandler {

    private static String TAG = "DeepbrainSpeechAiHandler";

    public DeepbrainSpeechAiHandler(ISpeechAiFunc speechAiFunc) {
        // Takes the application's current speech manager and a fixed robot name.
        this(MainApplication.getApplication().getSpeechAiManager(),"小智");
    }
    public DeepbrainSpeechAiHandler(ISpeechAiFunc speechAiFunc,@NonNull String robotName) {
        super(speechAiFunc,robotName);
        SpeechAiManager.setRobotName(robotName);
        mSpeechAiManager = speechAiFunc;
        // Registered per instance, so each handler must be released or its callback stays
        // registered.
        JL_BluetoothRcsp.instantiate(ContextUtil.getContext()).registerBluetoothCallback(mCallback);
    }

    private ISpeechAiFunc mSpeechAiManager;
    private PlayAudio mPlayAudio;

    @Override
    protected boolean isNeedResumePlayAfterAsr() {
        return false;
    }

    @Override
    public void onWakeUpSuccess(String hit) {
        playWakeUp();
    }

    private void playWakeUp() {
        byte[] data = SystemUtil.getFromRaw(MainApplication.getApplication(), R.raw.wakeup_reply);
        // When no sound data is read, nothing plays.
        if(data != null) {
            // Each wake-up creates and starts a new player, unless the last reply is still playing.
            if(mPlayAudio == null || !mPlayAudio.isAlive()) {
                mPlayAudio = new PlayAudio(data,null);
                mPlayAudio.start();
            }
        }
    }
    //此回调处理情景拉起功能
    private  JL_BluetoothRcspCallback mCallback = new JL_BluetoothRcspCallback() {

        @Override
        public boolean onDeviceCommand(byte[] cmd, byte[] value) {
            // Needs at least three bytes: the marker, the length and one payload byte. Any other
            // command goes straight to the base handler.
            if (cmd != null && cmd.length > 2 && cmd[0] == (byte) 0xC0) {
                // The length byte is signed, so 0x80 to 0xFF read as negative and are rejected. A
                // 10-byte cmd allows len up to 8.
                int len = cmd[1];
                if (len < 0 || len > cmd.length - 2) {
                    return super.onDeviceCommand(cmd, value);
                }
                try {
                    // 直接拉起需要暂停播放
                    pauseAudioPlay();
                    // len counts bytes, not characters: len 4 decodes two UTF-16 code units.
                    String text = new String(cmd, 2, len,"utf-16le").trim();
                    ((SpeechAiManager) mSpeechAiManager).pullUpSkill(null, text, new SpeechAiManager.PullUpSkillCallback() {
                        @Override
                        public void onSuccess(SpeechAiResult speechAiResult) {
                            // Only result code 1 is handled; any other code is dropped silently.
                            if (speechAiResult.getResult() != 1) {
                                return;
                            }
                            if (speechAiResult.getObject() instanceof List
                                    && speechAiResult.getInstruction() != null) {
                                List<JL_Music> jl_musics = (List<JL_Music>)speechAiResult.getObject();
                                List<Music> musicList = CommonlibUtil.convertJl_musicToMusic(jl_musics);
                                // Replaces the player's queue with the skill's tracks and starts
                                // at index 0.
                                mJL_MusicPlayer.setData(musicList);
                                mJL_MusicPlayer.play(0);
                            }
                        }

                        @Override
                        public void onFailed(AISpeechError speechError) {
                            Log.e(TAG, "pull up skill " + speechError.toString());
                        }
                    });
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // Every command, whether handled above or not, is also passed to the base callback,
            // whose return value is used.
            return super.onDeviceCommand(cmd, value);
        }
    };

    @Override
    public void release() {
        JL_BluetoothRcsp.instantiate(ContextUtil.getContext()).unregisterBluetoothCallback(mCallback);
        super.release();
    }
}
