/*
 * One song's fields, exposed by getters only.
 */
package com.oldtree.talk;

/**
 * Stand-in for com.oldtree.talk's song bean.
 */
public class SongInfo {
    private long id;
    private String title;
    private String url;
    private long size;
    private int timeLen;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public long getSize() {
        return size;
    }

    public int getTimeLen() {
        return timeLen;
    }
}
