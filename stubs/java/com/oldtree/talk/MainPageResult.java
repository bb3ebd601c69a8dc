package com.oldtree.talk;

/**
 * Stand-in for the oldtree music SDK's main page: the categories and the best albums.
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
