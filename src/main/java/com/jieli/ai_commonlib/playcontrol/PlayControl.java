/*
 * Playback, volume and play-mode commands plus lifecycle hooks, implemented by both controls that
 * PlayControlImpl switches between. State comes back through PlayControlCallback, and refresh asks
 * for all of it again.
 */
package com.jieli.ai_commonlib.playcontrol;

import com.jieli.audio.media_player.JL_PlayMode;

/**
 * 播放控制
 */
public interface PlayControl {
    void playNext();

    void playOrPause();

    void playPre();

    void seekTo(int progress);

    void play();

    void pause();

    void setVolume(int progress);

    void volumeUp();

    void volumeDown();

    void volumeDownByHand();

    void volumeUpByHand();

    void setPlaymode(JL_PlayMode playmode);

    void setNextPlaymode();

    void setPlayControlCallback(PlayControlCallback playControlCallback);

    void refresh();

    void release();

    boolean isPlay();

    void onStart();

    void onPause();
}
