/*
 * Plays one short clip from a url on a MediaPlayer that it creates for that clip. play stops any
 * earlier clip and then prepares the new one asynchronously, and the player starts in onPrepared.
 * Completion, an error and stop all release the player through release.
 */
package com.jieli.component.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.jieli.component.Logcat;

/**
 * Plays short clips (an answer's voice url) on a MediaPlayer of its own, one clip at a time.
 */
public class ShortAudioPlayer {
    private static final String TAG = "ShortAudioPlayer";
    private static ShortAudioPlayer instance;
    /**
     * The player of the clip in progress, or null when nothing is playing.
     */
    private MediaPlayer mMediaPlayer;

    public static synchronized ShortAudioPlayer getInstance() {
        if (instance == null) {
            instance = new ShortAudioPlayer();
        }
        return instance;
    }

    /**
     * A clip still playing is stopped first.
     */
    public synchronized void play(String url) {
        stop();
        final MediaPlayer player = new MediaPlayer();
        // The field is set before preparing, so stop also reaches a clip that is still loading.
        mMediaPlayer = player;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                release(mp);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logcat.w(TAG, "play error " + what + "," + extra);
                release(mp);
                // Returning true marks the error as handled, so the completion listener is not
                // called as well.
                return true;
            }
        });
        try {
            player.setDataSource(url);
            // prepareAsync returns at once, and playback begins in onPrepared.
            player.prepareAsync();
        } catch (Exception e) {
            Logcat.w(TAG, "play failed: " + url + " " + e);
            release(player);
        }
    }

    public synchronized void stop() {
        if (mMediaPlayer != null) {
            release(mMediaPlayer);
        }
    }

    private synchronized void release(MediaPlayer mp) {
        mp.release();
        // The identity check keeps an older player's late release from clearing the field that now
        // holds a newer one.
        if (mMediaPlayer == mp) {
            mMediaPlayer = null;
        }
    }
}
