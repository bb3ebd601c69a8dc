package com.oldtree.talk;

/**
 * Stand-in for com.oldtree.talk's song page: one page of an album's songs and the number of
 * pages.
 */
public class SongListResult {
    public int pageSum;
    public SongInfo[] songInfo;
}
