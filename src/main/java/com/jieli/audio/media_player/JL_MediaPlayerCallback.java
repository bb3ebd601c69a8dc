/*
 * A base class with empty methods. JL_MediaPlayer calls them on the main thread, so a subclass
 * overrides only the events it needs.
 */
package com.jieli.audio.media_player;

/**
 * 播放器事件，按需重写
 */
public class JL_MediaPlayerCallback {
    public void onMusicPlay() {
    }

    public void onMusicPause() {
    }

    public void onMusicChanged(Music music) {
    }

    public void onMusicCompletion() {
    }

    public void onMusicError(int code, String msg) {
    }
}
