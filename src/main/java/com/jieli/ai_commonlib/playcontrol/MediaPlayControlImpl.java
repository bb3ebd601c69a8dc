/*
 * Adapts the phone's JL_MediaPlayer and the music stream volume to PlayControl, turning player
 * events and volume changes into PlayControlCallback calls. The player can be missing at
 * construction. It is taken from the service manager at once and again on every successful bind,
 * and setPlayer moves the player callback to each new player. A main-looper Runnable, mTicker,
 * pushes duration and position. onStart posts it, and onMusicPlay posts it again after a pause.
 * release must be called to drop the bind listener, the player callback and any pending tick.
 */
package com.jieli.ai_commonlib.playcontrol;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.jieli.ai_commonlib.utils.JL_MediaPlayerServiceManager;
import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.JL_MediaPlayerCallback;
import com.jieli.audio.media_player.JL_PlayMode;
import com.jieli.audio.media_player.Music;

/**
 * 手机音乐播放控制: PlayControl over the phone's JL_MediaPlayer (once its service is bound) and
 * the phone's music volume. The phone player plays its list in order, so play modes are not set.
 * Between onStart and onPause it reports the track's length and position every second while it plays.
 */
class MediaPlayControlImpl implements PlayControl {
    private final AudioManager mAudioManager;
    private PlayControlCallback mPlayControlCallback;
    /**
     * Null until the player service is bound; every player call checks it first.
     */
    private JL_MediaPlayer mJl_mediaPlayer;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * True between onStart and onPause; the ticker reschedules itself only while it is set.
     */
    private boolean mStarted;

    MediaPlayControlImpl(Context context) {
        mAudioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        JL_MediaPlayerServiceManager.getInstance().registerOnBindStateChangeListener(mOnBindStateChangeListener);
        // If the service is not bound yet, setPlayer ignores the null result and the bind listener
        // supplies the player later.
        setPlayer(JL_MediaPlayerServiceManager.getInstance().getJl_mediaPlayer());
    }

    private void setPlayer(JL_MediaPlayer player) {
        // Null, or the player already held, does nothing, so the callback is never registered
        // twice on one player.
        if (player == null || player == mJl_mediaPlayer) return;
        // Takes the callback off the old player so its events stop reaching the listener.
        if (mJl_mediaPlayer != null) mJl_mediaPlayer.unregisterMusicPlayerCallback(mJl_mediaPlayerCallback);
        mJl_mediaPlayer = player;
        mJl_mediaPlayer.registerMusicPlayerCallback(mJl_mediaPlayerCallback);
    }

    @Override
    public void playNext() {
        if (mJl_mediaPlayer != null) mJl_mediaPlayer.playNext();
    }

    @Override
    public void playOrPause() {
        // Chosen from the player's current state; with no player isPlay is false, so play() runs
        // and does nothing.
        if (isPlay()) {
            pause();
        } else {
            play();
        }
    }

    @Override
    public void playPre() {
        if (mJl_mediaPlayer != null) mJl_mediaPlayer.playPrev();
    }

    @Override
    public void seekTo(int progress) {
    }

    @Override
    public void play() {
        if (mJl_mediaPlayer != null) mJl_mediaPlayer.play();
    }

    @Override
    public void pause() {
        if (mJl_mediaPlayer != null) mJl_mediaPlayer.pause();
    }

    @Override
    public void setVolume(int progress) {
        // progress is a stream volume index, from 0 to getStreamMaxVolume; FLAG_SHOW_UI shows the
        // system volume panel.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_SHOW_UI);
        notifyVolume();
    }

    @Override
    public void volumeUp() {
        adjustVolume(AudioManager.ADJUST_RAISE);
    }

    @Override
    public void volumeDown() {
        adjustVolume(AudioManager.ADJUST_LOWER);
    }

    /**
     * The by-hand variants step the stream exactly as volumeUp and volumeDown do.
     */
    @Override
    public void volumeDownByHand() {
        adjustVolume(AudioManager.ADJUST_LOWER);
    }

    @Override
    public void volumeUpByHand() {
        adjustVolume(AudioManager.ADJUST_RAISE);
    }

    private void adjustVolume(int direction) {
        // Moves one step on the music stream, then reports the resulting level. For example,
        // raising at 15 of 15 leaves it at 15 and reports 15, 15.
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI);
        notifyVolume();
    }

    private void notifyVolume() {
        if (mPlayControlCallback != null) {
            // Reads the level back from AudioManager, so the report is what the system applied
            // rather than a computed value.
            mPlayControlCallback.onValumeChange(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                    mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        }
    }

    @Override
    public void setPlaymode(JL_PlayMode playmode) {
    }

    @Override
    public void setNextPlaymode() {
    }

    @Override
    public void setPlayControlCallback(PlayControlCallback playControlCallback) {
        mPlayControlCallback = playControlCallback;
    }

    @Override
    public void refresh() {
        // Pushes the whole state at once: download state, play state, track, volume and time.
        if (mPlayControlCallback == null) return;
        // The phone player has no download, so this is always false.
        mPlayControlCallback.onDownloadStateChange(false);
        mPlayControlCallback.onPlayStateChange(isPlay());
        // With no player yet, title and artist go out as empty strings.
        notifyMusic(mJl_mediaPlayer == null ? null : mJl_mediaPlayer.getCurrentPlayMusic());
        notifyVolume();
        notifyTime();
    }

    private void notifyTime() {
        // Skipped with no player, so a tick before binding sends nothing.
        if (mPlayControlCallback == null || mJl_mediaPlayer == null) return;
        mPlayControlCallback.onDurationTimeChange(mJl_mediaPlayer.getDuration());
        mPlayControlCallback.onCurrentTimeChange(mJl_mediaPlayer.getCurrentPosition());
    }

    private void notifyMusic(Music music) {
        if (mPlayControlCallback == null) return;
        mPlayControlCallback.onTitleChange(music == null ? "" : music.getTitle());
        mPlayControlCallback.onArtistChange(music == null ? "" : music.getArtist());
        // No cover is read from Music, so the cover is always cleared to null.
        mPlayControlCallback.onCoverChange(null);
    }

    @Override
    public void release() {
        // Removes a pending tick so the handler stops posting for this object after release.
        mHandler.removeCallbacks(mTicker);
        JL_MediaPlayerServiceManager.getInstance().unregisterOnBindStateChangeListener(mOnBindStateChangeListener);
        if (mJl_mediaPlayer != null) mJl_mediaPlayer.unregisterMusicPlayerCallback(mJl_mediaPlayerCallback);
    }

    @Override
    public boolean isPlay() {
        return mJl_mediaPlayer != null && mJl_mediaPlayer.isPlaying();
    }

    @Override
    public void onStart() {
        mStarted = true;
        mHandler.post(mTicker);
    }

    @Override
    public void onPause() {
        mStarted = false;
        mHandler.removeCallbacks(mTicker);
    }

    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            // Drops any other pending tick first, so repeated posts from onStart and onMusicPlay
            // leave a single chain running.
            mHandler.removeCallbacks(mTicker);
            notifyTime();
            // Stops rescheduling once onPause has run or play has stopped; onMusicPlay posts it
            // again when playback resumes.
            if (mStarted && isPlay()) mHandler.postDelayed(mTicker, 1000);
        }
    };

    private final JL_MediaPlayerServiceManager.OnBindStateChangeListener mOnBindStateChangeListener = new JL_MediaPlayerServiceManager.OnBindStateChangeListener() {
        @Override
        public void onSuccess(JL_MediaPlayer player, ComponentName name) {
            // Each successful bind can hand over a new player; setPlayer ignores a repeat of the
            // current one.
            setPlayer(player);
        }

        @Override
        public void onFailed(ComponentName name) {
        }
    };

    private final JL_MediaPlayerCallback mJl_mediaPlayerCallback = new JL_MediaPlayerCallback() {
        @Override
        public void onMusicPlay() {
            if (mPlayControlCallback != null) mPlayControlCallback.onPlayStateChange(true);
            // Restarts the ticker, which ended when playback stopped, but only between onStart and
            // onPause.
            if (mStarted) mHandler.post(mTicker);
        }

        @Override
        public void onMusicPause() {
            if (mPlayControlCallback != null) mPlayControlCallback.onPlayStateChange(false);
        }

        @Override
        public void onMusicChanged(Music music) {
            notifyMusic(music);
        }

        @Override
        public void onMusicCompletion() {
            // A finished track is reported to the listener as not playing.
            if (mPlayControlCallback != null) mPlayControlCallback.onPlayStateChange(false);
        }

        @Override
        public void onMusicError(int code, String msg) {
            // Only the message is passed on; the error code is dropped.
            if (mPlayControlCallback != null) mPlayControlCallback.onFailed(msg);
        }
    };
}
