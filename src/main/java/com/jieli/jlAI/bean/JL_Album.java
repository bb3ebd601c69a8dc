/*
 * Groups a list of songs as one album; the list is stored as given, with no copy and no null
 * check.
 */
package com.jieli.jlAI.bean;

import java.util.List;

/**
 * 专辑：歌曲列表
 */
public class JL_Album {
    private List<JL_Music> musicList;

    public List<JL_Music> getMusicList() {
        return musicList;
    }

    public void setMusicList(List<JL_Music> musicList) {
        this.musicList = musicList;
    }
}
