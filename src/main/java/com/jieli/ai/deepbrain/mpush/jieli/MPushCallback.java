/*
 * Base listener whose onMusicPush does nothing; override it to receive pushed playlists.
 */
package com.jieli.ai.deepbrain.mpush.jieli;

import com.jieli.jlAI.bean.JL_Music;

import java.util.List;

/**
 * 推送回调：云端推送的歌单
 */
public class MPushCallback {
    public void onMusicPush(List<JL_Music> musicList) {
    }
}
