/*
 * Describes one playable song from a speech result: id, title, stream URL, cover URL, artist,
 * album name and duration, each set through a plain setter.
 */
package com.jieli.jlAI.bean;

/**
 * 语音结果中的歌曲
 */
public class JL_Music {
    /**
     * Kept as text; SpeechAiFactory fills it with String.valueOf of the platform song id.
     */
    private String id;
    private String title;
    private String url;
    private String coverUrl;
    private String artist;
    private String album;
    /**
     * The unit is not fixed here; SpeechAiFactory copies SongInfo.getTimeLen into it unchanged.
     */
    private int duration;

    public String getId() {
        return id;
    }

    public void setId(String id) {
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

    public String getCoverUrl() {
        return coverUrl;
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

    public String getAlbum() {
        return album;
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

    @Override
    public String toString() {
        // Prints only id, title and url; cover, artist, album and duration are left out.
        return "JL_Music{id='" + id + "', title='" + title + "', url='" + url + "'}";
    }
}
