/*
 * A value holder for one album: its name, artist and id are set once in the constructor, and the
 * name and id are read back through getters.
 */
package com.galreria.musicplayer.free;

public class Albums {
    private String albumName;
    private String artistName;
    private Long aid;

    public Albums(String albumName, String artistName, Long aid) {
        this.albumName = albumName;
        this.artistName = artistName;
        this.aid = aid;
    }

    public String getAlbumName() {
        return albumName;
    }

    public Long getAid() {
        return aid;
    }
}
