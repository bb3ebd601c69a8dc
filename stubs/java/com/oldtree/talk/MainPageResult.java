package com.oldtree.talk;

/**
 * Stand-in for com.oldtree.talk's main page: the categories and the best albums.
 */
public class MainPageResult {
    private MainPageClassResult[] mainPageClassResult;
    private AlbumInfo[] bestAlbumResult;

    public MainPageClassResult[] getMainPageClassResult() {
        return mainPageClassResult;
    }

    public AlbumInfo[] getBestAlbumResult() {
        return bestAlbumResult;
    }
}
