/*
 * Wraps one Android MediaPlayer. start resets it, sets the track's url and prepares
 * asynchronously; onPrepared starts playback only if mStartWhenPrepared is still set, so a pause
 * during preparation cancels the pending start. Completion of a list track calls play(mIndex + 1),
 * and an error clears mPrepared. notifyEvent reposts itself to the main looper, so callbacks
 * always run on the main thread. After release the MediaPlayer is null, and start, play() and
 * pause do nothing.
 */
package com.jieli.audio.media_player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.jieli.component.Logcat;
import com.jieli.component.audio.ShortAudioPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone's music player, hosted by JL_MediaPlayerService. It plays a list (setData + play(index))
 * or a single track (play(Music)); a finished list track is followed by the next one, up to the
 * end of the list. Callbacks are delivered on the main thread.
 */
public class JL_MediaPlayer {
    private static final String TAG = "JL_MediaPlayer";
    /**
     * Internal codes for notifyEvent. Any code not matched there, EVENT_ERROR included, goes to
     * onMusicError.
     */
    private static final int EVENT_PLAY = 0;
    private static final int EVENT_PAUSE = 1;
    private static final int EVENT_CHANGED = 2;
    private static final int EVENT_COMPLETION = 3;
    private static final int EVENT_ERROR = 4;

    private final AudioManager mAudioManager;
    /**
     * Used only to repost notifyEvent to the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so callbacks can change while events are dispatched. Cleared by release.
     */
    private final List<JL_MediaPlayerCallback> mCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Null after release; every method that uses it checks for that.
     */
    private MediaPlayer mMediaPlayer;
    private List<Music> mData;
    /**
     * Index of the playing list track; -1 while a single track (play(Music)) or nothing plays.
     */
    private int mIndex = -1;
    /**
     * Set in start before preparing, so it names the track while it is preparing and also after it
     * fails. play() resumes only when it is set.
     */
    private Music mCurrentMusic;
    /**
     * True from onPrepared until the next start, error or release. While it is false, the getters
     * return 0 or false and pause does nothing, since MediaPlayer rejects those calls before
     * preparation.
     */
    private boolean mPrepared;
    /**
     * The pending wish to play. start and play() set it and pause clears it; onPrepared reads it,
     * so calling play() while a track prepares makes it start once ready.
     */
    private boolean mStartWhenPrepared;

    private final AudioManager.OnAudioFocusChangeListener mFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Permanent and transient loss pause playback. Ducking losses are ignored, and
            // regaining focus does not resume.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                pause();
            }
        }
    };

    public JL_MediaPlayer(Context context) {
        mAudioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPrepared = true;
                if (mStartWhenPrepared) {
                    // EVENT_PLAY is sent only when playback actually starts here.
                    mp.start();
                    notifyEvent(EVENT_PLAY, null, 0, null);
                }
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                notifyEvent(EVENT_COMPLETION, null, 0, null);
                // With a list of 3, finishing index 1 plays index 2, and finishing index 2 stops,
                // because 3 is not less than 3. A single track (mIndex -1) is never followed.
                if (mIndex >= 0 && mData != null && mIndex + 1 < mData.size()) {
                    play(mIndex + 1);
                }
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true stops MediaPlayer from also calling onCompletion, so an error
                // never advances the list.
                mPrepared = false;
                notifyEvent(EVENT_ERROR, null, what, "play error " + what + "," + extra);
                return true;
            }
        });
    }

    /**
     * The list is kept as given (not copied), so callers can compare it with getData().
     */
    public void setData(List<Music> data) {
        mData = data;
        // With mIndex reset to -1, playNext next plays index 0 and playPrev plays the last track.
        mIndex = -1;
    }

    public List<Music> getData() {
        return mData;
    }

    public void setOpenProxy(boolean openProxy) {
        // no local caching proxy: urls are played as given
    }

    public void registerMusicPlayerCallback(JL_MediaPlayerCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) mCallbacks.add(callback);
    }

    public void unregisterMusicPlayerCallback(JL_MediaPlayerCallback callback) {
        mCallbacks.remove(callback);
    }

    public synchronized void play(int index) {
        // A missing list or an out-of-range index sends an error with code -1 and leaves the
        // current playback alone.
        if (mData == null || index < 0 || index >= mData.size()) {
            notifyEvent(EVENT_ERROR, null, -1, "no music at " + index);
            return;
        }
        mIndex = index;
        start(mData.get(index));
    }

    /**
     * Plays one track outside the list; nothing follows it.
     */
    public synchronized void play(Music music) {
        // A null track is ignored without any event.
        if (music == null) return;
        mIndex = -1;
        start(music);
    }

    /**
     * Resumes the current track.
     */
    public synchronized void play() {
        if (mMediaPlayer == null || mCurrentMusic == null) return;
        mStartWhenPrepared = true;
        // If the track is still preparing, the flag alone makes onPrepared start it. If it is
        // already playing, nothing happens.
        if (mPrepared && !mMediaPlayer.isPlaying()) {
            requestAudioFocus();
            mMediaPlayer.start();
            notifyEvent(EVENT_PLAY, null, 0, null);
        }
    }

    public synchronized void pause() {
        // The flag is cleared even when nothing is playing, so a track that is still preparing
        // will not start.
        mStartWhenPrepared = false;
        if (mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            notifyEvent(EVENT_PAUSE, null, 0, null);
        }
    }

    public synchronized boolean isPlaying() {
        return mMediaPlayer != null && mPrepared && mMediaPlayer.isPlaying();
    }

    /**
     * Next list track, from the last back to the first.
     */
    public synchronized void playNext() {
        if (mData == null || mData.isEmpty()) return;
        // Wraps around: with size 3, index 2 goes to 0, and index -1 also goes to 0.
        play(mIndex + 1 < mData.size() ? mIndex + 1 : 0);
    }

    public synchronized void playPrev() {
        if (mData == null || mData.isEmpty()) return;
        // With size 3, index 0 or -1 goes to 2.
        play(mIndex > 0 ? mIndex - 1 : mData.size() - 1);
    }

    /**
     * Pauses this player and stops a short clip.
     */
    public void pauseAllMusicPlayer() {
        // Not synchronized itself; pause takes the lock.
        pause();
        ShortAudioPlayer.getInstance().stop();
    }

    public void abandonAudioFocus() {
        if (mAudioManager != null) mAudioManager.abandonAudioFocus(mFocusListener);
    }

    public String getCurrentMusicName() {
        Music music = mCurrentMusic;
        return music == null ? "" : music.getTitle();
    }

    public Music getCurrentPlayMusic() {
        return mCurrentMusic;
    }

    /**
     * The current track's length in ms; 0 until it is prepared.
     */
    public synchronized int getDuration() {
        return mMediaPlayer != null && mPrepared ? mMediaPlayer.getDuration() : 0;
    }

    /**
     * The position in the current track, ms; 0 until it is prepared.
     */
    public synchronized int getCurrentPosition() {
        return mMediaPlayer != null && mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public synchronized void release() {
        abandonAudioFocus();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // With this false, getDuration and getCurrentPosition return 0 after release, and clearing
        // the callbacks stops any further events.
        mPrepared = false;
        mCallbacks.clear();
    }

    private void start(Music music) {
        if (mMediaPlayer == null) return;
        mCurrentMusic = music;
        // Cleared before reset, so the getters stop reading the old track at once.
        mPrepared = false;
        mStartWhenPrepared = true;
        // Sent before preparing, so listeners learn of the new track even if it then fails.
        notifyEvent(EVENT_CHANGED, music, 0, null);
        requestAudioFocus();
        try {
            // reset returns the MediaPlayer to its idle state from whatever state the last track
            // left it in, which setDataSource requires.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(music.getUrl());
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            Logcat.w(TAG, "play failed: " + music + " " + e);
            notifyEvent(EVENT_ERROR, null, -1, String.valueOf(e.getMessage()));
        }
    }

    private void requestAudioFocus() {
        if (mAudioManager != null) {
            // Requests long-term focus for music. The result is not checked, so playback goes
            // ahead whether or not focus is granted.
            mAudioManager.requestAudioFocus(mFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    private void notifyEvent(final int event, final Music music, final int code, final String msg) {
        // Reposts with the same arguments, so callbacks run on the main thread in the order the
        // events were posted.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyEvent(event, music, code, msg);
                }
            });
            return;
        }
        // Each callback gets the event in registration order.
        for (JL_MediaPlayerCallback callback : mCallbacks) {
            switch (event) {
                case EVENT_PLAY:
                    callback.onMusicPlay();
                    break;
                case EVENT_PAUSE:
                    callback.onMusicPause();
                    break;
                case EVENT_CHANGED:
                    callback.onMusicChanged(music);
                    break;
                case EVENT_COMPLETION:
                    callback.onMusicCompletion();
                    break;
                default:
                    callback.onMusicError(code, msg);
                    break;
            }
        }
    }
}
