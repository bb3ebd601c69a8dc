/*
 * Drives music playback on a connected Bluetooth device through a JL_BluetoothRcsp instance and
 * reports device state to a single PlayControlCallback. The track and play/pause methods first
 * check BaseSpeechAiHandler's TF mode and, when it is set, clear it and hand the step to
 * AiRcspManager instead of sending an RCSP command. Commands sent to the device share one response
 * pattern: status 0x05 re-issues the same call, any other non-zero status reports a failure
 * string, and for next and previous a zero status pulls fresh state through refresh. The
 * registered RCSP callback pushes volume, title, mode and time changes to the PlayControlCallback
 * and starts or stops a Handler ticker that advances the shown play time each second while the
 * owner is in front. The static isSetVolume flag blocks further volume changes after one succeeds,
 * until a volume report, a connection event or refresh clears it.
 */
package com.jieli.ai_commonlib.playcontrol;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.jieli.ai_commonlib.BaseSpeechAiHandler;
import com.jieli.ai_commonlib.R;
import com.jieli.ai_commonlib.communicaion.AiRcspManager;
import com.jieli.audio.media_player.JL_PlayMode;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;
import com.jieli.component.Logcat;
import com.jieli.component.utils.ToastUtil;

/**
 * 蓝牙音乐播放控制
 */
class BluetoothPlayControlImpl implements PlayControl {
    private JL_BluetoothRcsp mJl_bluetoothRcsp;
    private PlayControlCallback mPlayControlCallback;
    private String tag = getClass().getSimpleName();
    private Context mContext;
    /**
     * True between onStart and onPause; mRunnable stops itself when it finds this false, so the
     * time ticker only runs while the owner is in front.
     */
    private boolean onFrontdesk = false;

    /**
     * Registers the RCSP callback at once, so device events reach mPlayControlCallback as soon as
     * one is set; release must be called to unregister it. Only the application context is kept,
     * and it is used for string lookups.
     */
    public BluetoothPlayControlImpl(JL_BluetoothRcsp jl_bluetoothRcsp, Context context) {
        mJl_bluetoothRcsp = jl_bluetoothRcsp;
        mJl_bluetoothRcsp.registerBluetoothCallback(mJl_bluetoothRcspCallback);
        mContext = context.getApplicationContext();
    }

    @Override
    public void playNext() {
        // In TF mode the flag is cleared and AiRcspManager.recoverModeAndNext takes over the step,
        // so no RCSP command is sent here.
        if (BaseSpeechAiHandler.isTfMode()) {
            BaseSpeechAiHandler.setTfMode(false);
            AiRcspManager.recoverModeAndNext();
            return;
        }
        mJl_bluetoothRcsp.deviceMusicPlayNext(new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int status, int result) {
                super.onRespond(status, result);
                // A status of 0x05 re-issues the whole request by calling playNext again, which
                // also re-checks TF mode; any other non-zero status reports the failure string,
                // and zero refreshes all shown state.
                if (status == 0x05) {
                    playNext();
                } else if (status != 0) {
                    if (mPlayControlCallback != null) {
                        mPlayControlCallback.onFailed(mContext.getResources().getString(R.string.play_tf_res_failed));
                    }
                } else {
                    Logcat.e("playNext", "--------------------------------------------");
                    refresh();
                }
            }
        });
    }

    @Override
    public void playOrPause() {
        // Toggles on the play state as JL_BluetoothRcsp currently reports it; pause and play each
        // apply their own TF mode check.
        if (mJl_bluetoothRcsp.isDeviceMusicPlay()) {
            pause();
        } else {
            play();
        }
    }

    @Override
    public void playPre() {
        if (BaseSpeechAiHandler.isTfMode()) {
            BaseSpeechAiHandler.setTfMode(false);
            AiRcspManager.recoverModeAndPrev();
            return;
        }
        mJl_bluetoothRcsp.deviceMusicPlayPrev(new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int status, int result) {
                super.onRespond(status, result);
                // Same handling as in playNext: 0x05 repeats the call, other non-zero statuses
                // report a failure, and zero refreshes.
                if (status == 0x05) {
                    playPre();
                } else if (status != 0) {
                    if (mPlayControlCallback != null) {
                        mPlayControlCallback.onFailed(mContext.getResources().getString(R.string.play_tf_res_failed));
                    }
                } else {
                    refresh();
                }
            }
        });
    }

    @Override
    public void seekTo(int progress) {
    }

    @Override
    public void play() {
        if (BaseSpeechAiHandler.isTfMode()) {
            BaseSpeechAiHandler.setTfMode(false);
            AiRcspManager.recoverModeAndPlay();
            return;
        }
        // Unlike next and previous, success here triggers no refresh; play state changes reach the
        // callback through the RCSP callback below.
        mJl_bluetoothRcsp.deviceMusicPlay(new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int status, int result) {
                super.onRespond(status, result);
                if (status == 0x05) {
                    play();
                } else if (status != 0) {
                    if (mPlayControlCallback != null) {
                        mPlayControlCallback.onFailed(mContext.getResources().getString(R.string.play_tf_res_failed));
                    }
                }
            }
        });
    }

    @Override
    public void pause() {
        if (BaseSpeechAiHandler.isTfMode()) {
            BaseSpeechAiHandler.setTfMode(false);
            AiRcspManager.recoverModeAndPause();
            return;
        }
        mJl_bluetoothRcsp.deviceMusicPause(new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int status, int result) {
                super.onRespond(status, result);
                if (status == 0x05) {
                    pause();
                } else if (status != 0) {
                    if (mPlayControlCallback != null && mContext != null) {
                        mPlayControlCallback.onFailed(mContext.getResources().getString(R.string.play_tf_res_failed));
                    }
                }
            }
        });
    }

    @Override
    public void setVolume(final int progress) {
        // Skipped while an earlier change is still unconfirmed or when no device is connected. On
        // success the flag is set, so later volume requests are ignored until
        // onCurrentVolumeCallback, onMaxVolumeCallback, onConnection or refresh clears it.
        if (isSetVolume||null == mJl_bluetoothRcsp.getConnectedDevice()) return;
        mJl_bluetoothRcsp.setVolume(progress, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int status, int result) {
                super.onRespond(status, result);
                if (status == 0x05) {
                    // The retry passes the same final progress and goes through the same gate and
                    // connection check again.
                    setVolume(progress);
                } else if (status != 0) {
                    if (mPlayControlCallback != null) {
                        mPlayControlCallback.onFailed(mContext.getResources().getString(R.string.set_volume_failed));
                    }
                } else {
                    isSetVolume = true;
                    ToastUtil.showToastTop("当前音量：" + progress, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    private void volumeUp(int unit) {
        Logcat.i("volume", "volumeUp : " + mJl_bluetoothRcsp.getStateInfos().currentVolume);
        if (isSetVolume|| null == mJl_bluetoothRcsp.getConnectedDevice())
            return;
        // Steps from the volume in the RCSP state info, not from the last value requested.
        int progress = mJl_bluetoothRcsp.getStateInfos().currentVolume;
        if (progress == mJl_bluetoothRcsp.getStateInfos().maxVolume) {
            ToastUtil.showToastTop("当前音量：" + progress, Toast.LENGTH_SHORT);
            return;
        }
        progress += unit;
        // Example with a maximum of 30: current 28 plus unit 6 gives 34, clamped to 30. Current 30
        // was already caught above and only shows the toast.
        int volume = progress > mJl_bluetoothRcsp.getStateInfos().maxVolume ? mJl_bluetoothRcsp.getStateInfos().maxVolume : progress;
        setVolume(volume);
    }

    @Override
    public void volumeUp() {
        // Voice-driven steps use 6 units and the by-hand variants use 1; both share the same
        // clamping and gate.
        volumeUp(6);
    }

    @Override
    public void volumeDown() {
        volumeDown(6);
    }

    private void volumeDown(int unit) {
        Logcat.i("volume", "volumeDown : " + mJl_bluetoothRcsp.getStateInfos().currentVolume);
        if (isSetVolume||null == mJl_bluetoothRcsp.getConnectedDevice()) return;
        final int progress = mJl_bluetoothRcsp.getStateInfos().currentVolume;
        if (progress == 0){
            ToastUtil.showToastTop("当前音量：" + progress, Toast.LENGTH_SHORT);
            return;
        }
        // Example: current 4 minus unit 6 gives -2, clamped to 0. Current 0 was caught above and
        // only shows the toast.
        int volume = progress - unit < 0 ? 0 : progress - unit;
        setVolume(volume);
    }

    @Override
    public void volumeDownByHand() {
        volumeDown(1);
    }

    @Override
    public void volumeUpByHand() {
        volumeUp(1);
    }

    @Override
    public void setPlaymode(final JL_PlayMode playmode) {
        // Sends the mode's numeric value; on 0x05 it resends with the same playmode.
        mJl_bluetoothRcsp.deviceMusicSetPlayMode(playmode.getValue(), new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int status, int result) {
                super.onRespond(status, result);
                if (status == 0x05) {
                    setPlaymode(playmode);
                } else if (status != 0) {
                    if (mPlayControlCallback != null) {
                        mPlayControlCallback.onFailed(mContext.getResources().getString(R.string.set_play_mode_failed));
                    }
                }
            }
        });
    }

    @Override
    public void setNextPlaymode() {
        // Reads the current mode from the RCSP state info and steps from it.
        int playMode = mJl_bluetoothRcsp.getStateInfos().currentPlayMode;
        playMode = playMode << 1;
        // Play modes are single bits shifted left in turn: 1 -> 2 -> 4 -> 8 -> 0x10, then 0x20
        // exceeds 0x10 and wraps to 1. A current mode of 0 (none) also goes to 1.
        playMode = playMode > 0x10 || playMode == 0 ? 1 : playMode;
        mJl_bluetoothRcsp.deviceMusicSetPlayMode(playMode, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int status, int result) {
                super.onRespond(status, result);
                if (status == 0x05) {
                    // On 0x05 the whole step is recomputed from the state info rather than
                    // resending the computed value.
                    setNextPlaymode();
                } else if (status != 0) {
                    if (mPlayControlCallback != null) {
                        mPlayControlCallback.onFailed(mContext.getResources().getString(R.string.set_play_mode_failed));
                    }
                }
            }
        });
    }

    @Override
    public void setPlayControlCallback(PlayControlCallback playControlCallback) {
        mPlayControlCallback = playControlCallback;
    }

    @Override
    public void refresh() {
        // Does nothing until a callback is set.
        if (mJl_bluetoothRcsp == null || mPlayControlCallback == null) {
            return;
        }
        mPlayControlCallback.onDownloadStateChange(false);
        // Position and total time are requested only while playing; otherwise the ticker is left
        // as it is.
        if (isPlay()) {
            requestMusicStartPosition();
        }
        mPlayControlCallback.onPlayStateChange(mJl_bluetoothRcsp.isDeviceMusicPlay());
        mPlayControlCallback.onTitleChange(mJl_bluetoothRcsp.getStateInfos().fileNmae);
        mPlayControlCallback.onPlayModeChange(getPlayMode(mJl_bluetoothRcsp.getStateInfos().currentPlayMode));
        mPlayControlCallback.onValumeChange(mJl_bluetoothRcsp.getStateInfos().currentVolume, mJl_bluetoothRcsp.getStateInfos().maxVolume);
        // The cover is reset to null and isSetVolume cleared, so volume controls work again after
        // any refresh.
        mPlayControlCallback.onCoverChange(null);
        isSetVolume = false;
    }

    private void requestMusicStartPosition() {
        // Asks for the current and total time attributes of the music mode. On 0x05 it goes
        // through refresh, which asks again only if still playing; any other non-zero status stops
        // the ticker.
        int[] attrs = new int[]{JL_BluetoothRcsp.ATTR_CURRENT_TIME, JL_BluetoothRcsp.ATTR_TOTAL_TIME};
        mJl_bluetoothRcsp.getModeAttributeValue(attrs, mJl_bluetoothRcsp.getDeviceMusicModeIndex(), new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int status, int result) {
                super.onRespond(status, result);
                if (status == 0x05) {
                    refresh();
                } else if (status == 0) {
                    Logcat.e("getModeAttributeValue", "----------------------------------------------");
                } else {
                    mHandler.removeCallbacks(mRunnable);
                }
            }
        });
    }

    @Override
    public void release() {
        // Stops the ticker and unregisters, so no more device events reach the callback through
        // this object.
        mHandler.removeCallbacks(mRunnable);
        mJl_bluetoothRcsp.unregisterBluetoothCallback(mJl_bluetoothRcspCallback);
    }

    @Override
    public boolean isPlay() {
        return mJl_bluetoothRcsp.isDeviceMusicPlay();
    }

    @Override
    public void onStart() {
        // Resumes the ticker from the last start value when playing; that value is only reseeded
        // when the device next reports the current time.
        onFrontdesk = true;
        if (isPlay()) {
            mHandler.post(mRunnable);
        }
    }

    @Override
    public void onPause() {
        onFrontdesk = false;
        mHandler.removeCallbacks(mRunnable);
    }

    private JL_PlayMode getPlayMode(int value) {
        JL_PlayMode playMode;
        // The values are single-bit flags, and default is placed before 0x00 so any unknown value
        // falls through to NONE.
        switch (value) {
            default:
            case 0x00:
                playMode = JL_PlayMode.NONE;
                break;
            case 1:
                playMode = JL_PlayMode.ALL_LOOP;
                break;
            case 0x02:
                playMode = JL_PlayMode.DEVICE_LOOP;
                break;
            case 0x04:
                playMode = JL_PlayMode.ONE_LOOP;
                break;
            case 0x08:
                playMode = JL_PlayMode.ALL_RANDOM;
                break;
            case 0x10:
                playMode = JL_PlayMode.FOLDER_LOOP;
                break;
        }
        return playMode;
    }

    /**
     * Play position in milliseconds shown to the callback; it is seeded from the device's
     * current-time report and advanced by mRunnable.
     */
    private int start;
    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that constructs
     * this object, which must have one.
     */
    private Handler mHandler = new Handler();
    /**
     * Static, so the volume gate is shared by every instance of this class.
     */
    private static boolean isSetVolume;
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the loop once the owner has left the front, even if a post was still queued.
            if (!onFrontdesk){
                mHandler.removeCallbacks(mRunnable);
                return;
            }
            // Adds 1000 ms per run and reschedules itself 1000 ms later; removing first keeps at
            // most one pending post. Example: the device reports 30 s, start becomes 30000, the
            // first run reports 31000 and the next 32000.
            start = start + 1000;
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 1000);
            if (mPlayControlCallback != null) {
                mPlayControlCallback.onCurrentTimeChange(start);
            }
        }
    };
    private JL_BluetoothRcspCallback mJl_bluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public boolean onDeviceCommand(byte[] command, byte[] data) {
            // Returns false without forwarding to super when no callback is set.
            if (mPlayControlCallback == null) return false;
            // The command array must hold at least two bytes, since command[1] is read before the
            // length check. A play-state report matches when it targets the music mode index, has
            // at least four bytes and is a play control command; only its play sub-command is
            // treated as playing.
            if (((command[1] & 0xff) == mJl_bluetoothRcsp.getDeviceMusicModeIndex()) && command.length > 3 && (command[2] & 0xff) == JL_BluetoothRcsp.JL_MUSIC_COMMAND_PLAY_CONTROL) {
                boolean playing = (command[3] & 0xff) == JL_BluetoothRcsp.JL_MUSIC_COMMAND_PLAY;
                if (playing) {
                    // Playing asks for the position again; any other play sub-command stops the
                    // ticker.
                    requestMusicStartPosition();
                } else {
                    mHandler.removeCallbacks(mRunnable);
                }
                mPlayControlCallback.onPlayStateChange(playing);
            } else if (command[0] == (byte) 0x84 && command[1] == 0) {
                mHandler.removeCallbacks(mRunnable);
            }
            return super.onDeviceCommand(command, data);
        }

        @Override
        public void onMaxVolumeCallback(int maxVolume) {
            // Any volume report reopens the volume gate before the new values are forwarded.
            isSetVolume = false;
            super.onMaxVolumeCallback(maxVolume);
            if (mPlayControlCallback != null) {
                mPlayControlCallback.onValumeChange(mJl_bluetoothRcsp.getStateInfos().currentVolume, maxVolume);
            }
        }

        @Override
        public void onCurrentVolumeCallback(int currentVolume) {
            // Same gate reset as for the maximum; here the maximum comes from the state info.
            isSetVolume = false;
            super.onCurrentVolumeCallback(currentVolume);
            if (mPlayControlCallback != null) {
                mPlayControlCallback.onValumeChange(currentVolume, mJl_bluetoothRcsp.getStateInfos().maxVolume);
            }
        }

        @Override
        public void onDeviceMusicPlayFileNameCallback(String name) {
            super.onDeviceMusicPlayFileNameCallback(name);
            if (mPlayControlCallback != null) {
                // Only the name is known here, so artist and cover are cleared.
                mPlayControlCallback.onTitleChange(name);
                mPlayControlCallback.onArtistChange("");
                mPlayControlCallback.onCoverChange(null);
            }
        }

        @Override
        public void onDeviceMusicCurrentPlayTimeCallback(int currnetPlayTime) {
            super.onDeviceMusicCurrentPlayTimeCallback(currnetPlayTime);
            if (mPlayControlCallback != null) {
                // The reported time is scaled by 1000 into start; while playing, the ticker
                // restarts from that value and replaces any pending post.
                start = currnetPlayTime * 1000;
                if (mJl_bluetoothRcsp.isDeviceMusicPlay()) {
                    mHandler.removeCallbacks(mRunnable);
                    mHandler.post(mRunnable);
                }
                mPlayControlCallback.onCurrentTimeChange(start);
            }
        }

        @Override
        public void onDeviceMusicStartTimeCallback(int startTime) {
            super.onDeviceMusicStartTimeCallback(startTime);
        }

        @Override
        public void onDeviceMusicTotalTimeCallback(int totalTime) {
            super.onDeviceMusicTotalTimeCallback(totalTime);
            if (mPlayControlCallback != null) {
                // Scaled by 1000 to match the millisecond scale of start.
                mPlayControlCallback.onDurationTimeChange(totalTime * 1000);
            }
        }

        @Override
        public void onDeviceMusicCurrentPlayModeCallback(int playmode) {
            super.onDeviceMusicCurrentPlayModeCallback(playmode);
            Logcat.e(tag, "-------------onDeviceMusicCurrentPlayModeCallback---------------" + playmode);
            if (mPlayControlCallback != null) {
                // Mapped through getPlayMode, so an unknown value shows as NONE.
                mPlayControlCallback.onPlayModeChange(getPlayMode(playmode));
            }
        }

        @Override
        public void onConnection(BluetoothDevice device, int status) {
            super.onConnection(device, status);
            // Any connection event reopens the volume gate, whatever its status.
            isSetVolume = false;
        }

    };
}
