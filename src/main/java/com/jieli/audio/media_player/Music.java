/*
 * A plain mutable holder for one track of the player: each field is written through its setter,
 * and only id, title, url, artist, duration and selected can be read back through getters.
 * toString prints just id, title and url.
 */
package com.jieli.audio.media_player;

/**
 * 播放器的歌曲，local 1 为列表歌曲，2 为单曲
 */
public class Music {
    private long id;
    private String title;
    private String url;
    private String coverUrl;
    private String artist;
    private String album;
    private int duration;
    private long size;
    /**
     * Stored as given; no check limits it to the two values the class comment names.
     */
    private int local;
    /**
     * Only field meant to change after loading, read back through isSelected.
     */
    private boolean selected;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setLocal(int local) {
        this.local = local;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        // Title and url are wrapped in single quotes, so a null prints as 'null' and an empty
        // string as ''.
        return "Music{id=" + id + ", title='" + title + "', url='" + url + "'}";
    }
}
