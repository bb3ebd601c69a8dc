/*
 * Plain holder for one entry of a conversation list: the speaker, the text, a time, a logo flag
 * and, for music entries, the song list. time has only a setter and is never read in this class.
 */
package com.jieli.ai_commonlib.bean;

import com.jieli.audio.media_player.Music;

import java.util.List;

/**
 * 对话记录：type 0 用户说的话，1 机器人的回答，2 音乐列表
 */
public class SpeechRecord {
    private int type;
    private String userName;
    private String text;
    private long time;
    /**
     * Defaults to false until set.
     */
    private boolean showLogo;
    private List<Music> musicList;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isShowLogo() {
        return showLogo;
    }

    public void setShowLogo(boolean showLogo) {
        this.showLogo = showLogo;
    }

    public List<Music> getMusicList() {
        return musicList;
    }

    public void setMusicList(List<Music> musicList) {
        this.musicList = musicList;
    }
}
