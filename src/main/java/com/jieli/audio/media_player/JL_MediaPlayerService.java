/*
 * Creates one player in onCreate, hands it to every client through PlayerBinder, and releases it
 * in onDestroy. For a service that is only bound, onDestroy follows the last unbind.
 */
package com.jieli.audio.media_player;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Hosts the app's JL_MediaPlayer; bound (not started) through JL_MediaPlayerServiceManager.
 */
public class JL_MediaPlayerService extends Service {
    private JL_MediaPlayer mJL_MediaPlayer;
    /**
     * A single binder serves every bind, so all clients share one player.
     */
    private final IBinder mBinder = new PlayerBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        mJL_MediaPlayer = new JL_MediaPlayer(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // release clears the player's callbacks and drops its MediaPlayer, so a client still
        // holding the player gets no events or playback.
        mJL_MediaPlayer.release();
        super.onDestroy();
    }

    public class PlayerBinder extends Binder {
        public JL_MediaPlayer getPlayer() {
            return mJL_MediaPlayer;
        }
    }
}
