/*
 * Events a PlayControl sends back: play state, duration and position, play mode, control mode,
 * title, artist and cover, volume as current and maximum level, failure messages and download
 * state.
 */
package com.jieli.ai_commonlib.playcontrol;

import android.graphics.Bitmap;

import com.jieli.audio.media_player.JL_PlayMode;

/**
 * 播放状态回调
 */
public interface PlayControlCallback {
    void onPlayStateChange(boolean isPlay);

    void onDurationTimeChange(int duration);

    void onCurrentTimeChange(int current);

    void onPlayModeChange(JL_PlayMode playMode);

    void onModeChange(int mode);

    void onTitleChange(String title);

    void onArtistChange(String artist);

    void onValumeChange(int current, int max);

    void onCoverChange(Bitmap cover);

    void onFailed(String msg);

    void onDownloadStateChange(boolean downloading);
}
