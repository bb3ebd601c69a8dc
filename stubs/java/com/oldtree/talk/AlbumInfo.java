package com.oldtree.talk;

/**
 * Stand-in for com.oldtree.talk's album bean: one album of the catalogue served by the
 * oldtree cloud stand-in on this machine (filled by Gson from its JSON).
 */
public class AlbumInfo {
    private String id;
    private String title;
    private String author;
    private String info;
    private String coverUrl;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getInfo() {
        return info;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    @Override
    public String toString() {
        return "AlbumInfo{id='" + id + "', title='" + title + "', author='" + author + "'}";
    }
}
