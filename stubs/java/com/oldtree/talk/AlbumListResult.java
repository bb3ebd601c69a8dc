package com.oldtree.talk;

/**
 * Stand-in for com.oldtree.talk's album page: one page of a category's albums and the
 * number of pages.
 */
public class AlbumListResult {
    public int pageSum;
    public AlbumInfo[] albumInfo;
}
