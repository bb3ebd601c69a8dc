package com.oldtree.talk;

import java.util.Map;

/**
 * Stand-in for com.oldtree.talk's semantic (NLU) answer: the domain and intent the cloud read from
 * the text, its slots, and for music the album and songs it found in the catalogue.
 */
public class SemanticResult {
    private String domain;
    private String intent;
    private Map<String, String> slots;
    private AlbumInfo albumInfo;
    private SongInfo[] songInfo;

    public String getDomain() {
        return domain;
    }

    public String getIntent() {
        return intent;
    }

    public String getSlot(String name) {
        return slots == null ? null : slots.get(name);
    }

    public AlbumInfo getAlbumInfo() {
        return albumInfo;
    }

    public SongInfo[] getSongInfo() {
        return songInfo;
    }
}
