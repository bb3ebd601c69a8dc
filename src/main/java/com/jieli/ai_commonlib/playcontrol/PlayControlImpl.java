/*
 * Singleton that owns both PlayControl implementations and a JL_BluetoothRcsp, and hands each
 * PlayControl call to whichever control is current. Each control reports through its own
 * Forwarder, which drops events unless that control is current, so listeners see one stream. After
 * every device command and connection event the device's music mode is read again. updateMode then
 * switches controls if it differs: it pauses the old one, starts the new one when started,
 * announces the mode and refreshes. mStarted keeps the last onStart/onPause call so that a control
 * switched in later matches it.
 */
package com.jieli.ai_commonlib.playcontrol;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;

import com.jieli.ai_commonlib.utils.ContextUtil;
import com.jieli.audio.media_player.JL_PlayMode;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.component.Logcat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 播放控制入口: forwards every PlayControl call to the speaker's control while the speaker is in
 * its music mode, and to the phone player's control otherwise. It follows the mode the speaker
 * reports, and updateMode switches it. Only the current control's events reach the listeners.
 */
public class PlayControlImpl implements PlayControl {
    private static final String TAG = "PlayControlImpl";
    /**
     * Replaced by getInstance whenever ContextUtil's context changes.
     */
    private static PlayControlImpl instance;

    private final Context mContext;
    private final JL_BluetoothRcsp mJl_bluetoothRcsp;
    private final PlayControl mBluetoothPlayControl;
    private final PlayControl mMediaPlayControl;
    /**
     * Always one of the two controls above; Forwarder compares against it by identity.
     */
    private PlayControl mPlayControl;
    /**
     * Records the last onStart/onPause call, so a control switched in by updateMode is started or
     * left stopped to match.
     */
    private boolean mStarted;
    /**
     * Copy-on-write, so a listener may register or unregister from inside a callback without
     * breaking the loop delivering it.
     */
    private final List<PlayControlCallback> mListeners = new CopyOnWriteArrayList<>();

    private PlayControlImpl(Context context) {
        mContext = context;
        mJl_bluetoothRcsp = JL_BluetoothRcsp.instantiate(context);
        mBluetoothPlayControl = new BluetoothPlayControlImpl(mJl_bluetoothRcsp, context);
        // Each Forwarder knows its owner, so events from the control not in use are filtered out.
        mBluetoothPlayControl.setPlayControlCallback(new Forwarder(mBluetoothPlayControl));
        mMediaPlayControl = new MediaPlayControlImpl(context);
        mMediaPlayControl.setPlayControlCallback(new Forwarder(mMediaPlayControl));
        // Starts on the speaker's control if the device is already in music mode, otherwise on the
        // phone player.
        mPlayControl = mJl_bluetoothRcsp.isDeviceMusicMode() ? mBluetoothPlayControl : mMediaPlayControl;
        // Registered after mPlayControl is set, so the first device event has a current control to
        // compare with.
        mJl_bluetoothRcsp.registerBluetoothCallback(mJl_bluetoothRcspCallback);
    }

    /**
     * One instance per application context (ContextUtil): a new one is made when it changes.
     */
    public static synchronized PlayControlImpl getInstance() {
        // Contexts are compared by identity; any other object builds a new instance.
        if (instance == null || instance.mContext != ContextUtil.getContext()) {
            // The old instance's device callback, both controls and its listeners are released
            // first, so listeners have to register again on the new instance.
            if (instance != null) instance.release();
            instance = new PlayControlImpl(ContextUtil.getContext());
        }
        return instance;
    }

    /**
     * @param deviceMusicMode true: the speaker's music (its own files) is controlled; false: the
     *                        phone player.
     */
    public void updateMode(boolean deviceMusicMode) {
        PlayControl control = deviceMusicMode ? mBluetoothPlayControl : mMediaPlayControl;
        // When the control is already current, nothing is paused, announced or refreshed.
        if (control == mPlayControl) return;
        Logcat.i(TAG, "updateMode deviceMusicMode=" + deviceMusicMode);
        // Pausing the outgoing control stops its own time updates before the switch.
        if (mStarted) mPlayControl.onPause();
        mPlayControl = control;
        if (mStarted) mPlayControl.onStart();
        for (PlayControlCallback listener : mListeners) {
            // Mode 1 is the speaker's music and 0 is the phone player.
            listener.onModeChange(deviceMusicMode ? 1 : 0);
        }
        // Runs after mPlayControl has changed, so the new control's Forwarder lets the full state
        // through. Switching to the phone player, for example, sends its play state, title, volume
        // and time.
        mPlayControl.refresh();
    }

    public void registerPlayControlListener(PlayControlCallback listener) {
        // Null and duplicates are ignored, so a listener gets each event once.
        if (listener != null && !mListeners.contains(listener)) mListeners.add(listener);
    }

    public void unregisterPlayControlListener(PlayControlCallback listener) {
        mListeners.remove(listener);
    }

    @Override
    public void playNext() {
        mPlayControl.playNext();
    }

    @Override
    public void playOrPause() {
        mPlayControl.playOrPause();
    }

    @Override
    public void playPre() {
        mPlayControl.playPre();
    }

    @Override
    public void seekTo(int progress) {
        mPlayControl.seekTo(progress);
    }

    @Override
    public void play() {
        mPlayControl.play();
    }

    @Override
    public void pause() {
        mPlayControl.pause();
    }

    @Override
    public void setVolume(int progress) {
        mPlayControl.setVolume(progress);
    }

    @Override
    public void volumeUp() {
        mPlayControl.volumeUp();
    }

    @Override
    public void volumeDown() {
        mPlayControl.volumeDown();
    }

    @Override
    public void volumeDownByHand() {
        mPlayControl.volumeDownByHand();
    }

    @Override
    public void volumeUpByHand() {
        mPlayControl.volumeUpByHand();
    }

    @Override
    public void setPlaymode(JL_PlayMode playmode) {
        mPlayControl.setPlaymode(playmode);
    }

    @Override
    public void setNextPlaymode() {
        mPlayControl.setNextPlaymode();
    }

    /**
     * Same as registerPlayControlListener.
     */
    @Override
    public void setPlayControlCallback(PlayControlCallback playControlCallback) {
        registerPlayControlListener(playControlCallback);
    }

    @Override
    public void refresh() {
        mPlayControl.refresh();
    }

    @Override
    public void release() {
        // Unregisters from the device, then releases both controls, whichever is current, and
        // drops all listeners.
        mJl_bluetoothRcsp.unregisterBluetoothCallback(mJl_bluetoothRcspCallback);
        mBluetoothPlayControl.release();
        mMediaPlayControl.release();
        mListeners.clear();
    }

    @Override
    public boolean isPlay() {
        return mPlayControl.isPlay();
    }

    @Override
    public void onStart() {
        mStarted = true;
        // Only the current control is started; the other is started by updateMode if it is
        // switched in.
        mPlayControl.onStart();
    }

    @Override
    public void onPause() {
        mStarted = false;
        mPlayControl.onPause();
    }

    private void followDeviceMode() {
        // Runs on every device command and connection event; updateMode returns at once unless the
        // mode differs from the current control.
        updateMode(mJl_bluetoothRcsp.isDeviceMusicMode());
    }

    private final JL_BluetoothRcspCallback mJl_bluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public boolean onDeviceCommand(byte[] command, byte[] data) {
            // Keeps the base class's handling and result, then checks the device mode again.
            boolean ret = super.onDeviceCommand(command, data);
            followDeviceMode();
            return ret;
        }

        @Override
        public void onConnection(BluetoothDevice device, int status) {
            // Connection changes also trigger the mode check.
            super.onConnection(device, status);
            followDeviceMode();
        }
    };

    /**
     * Passes a control's events on to the listeners while that control is the current one.
     */
    private class Forwarder implements PlayControlCallback {
        /**
         * The control whose events this Forwarder passes on.
         */
        private final PlayControl owner;

        Forwarder(PlayControl owner) {
            this.owner = owner;
        }

        private boolean isCurrent() {
            // Compared on every event, so after a switch the next event is already filtered
            // against the new control.
            return owner == mPlayControl;
        }

        @Override
        public void onPlayStateChange(boolean isPlay) {
            // Every event method has this shape: nothing is delivered unless the owner is current,
            // then each registered listener receives the event.
            if (isCurrent()) for (PlayControlCallback l : mListeners) l.onPlayStateChange(isPlay);
        }

        @Override
        public void onDurationTimeChange(int duration) {
            if (isCurrent()) for (PlayControlCallback l : mListeners) l.onDurationTimeChange(duration);
        }

        @Override
        public void onCurrentTimeChange(int current) {
            if (isCurrent()) for (PlayControlCallback l : mListeners) l.onCurrentTimeChange(current);
        }

        @Override
        public void onPlayModeChange(JL_PlayMode playMode) {
            if (isCurrent()) for (PlayControlCallback l : mListeners) l.onPlayModeChange(playMode);
        }

        @Override
        public void onModeChange(int mode) {
            // A control's own onModeChange is forwarded too, apart from the one that updateMode
            // sends directly.
            if (isCurrent()) for (PlayControlCallback l : mListeners) l.onModeChange(mode);
        }

        @Override
        public void onTitleChange(String title) {
            if (isCurrent()) for (PlayControlCallback l : mListeners) l.onTitleChange(title);
        }

        @Override
        public void onArtistChange(String artist) {
            if (isCurrent()) for (PlayControlCallback l : mListeners) l.onArtistChange(artist);
        }

        @Override
        public void onValumeChange(int current, int max) {
            if (isCurrent()) for (PlayControlCallback l : mListeners) l.onValumeChange(current, max);
        }

        @Override
        public void onCoverChange(Bitmap cover) {
            if (isCurrent()) for (PlayControlCallback l : mListeners) l.onCoverChange(cover);
        }

        @Override
        public void onFailed(String msg) {
            if (isCurrent()) for (PlayControlCallback l : mListeners) l.onFailed(msg);
        }

        @Override
        public void onDownloadStateChange(boolean downloading) {
            if (isCurrent()) for (PlayControlCallback l : mListeners) l.onDownloadStateChange(downloading);
        }
    }
}
