/*
 * Holds one queued song's file path, its duration as a Double and an album id, all set in the
 * constructor and returned by getters.
 */
package com.galreria.musicplayer.free;

public class Playtem {

    private String songPath;
    private Double duration;
    private Long aid;

    public Playtem(String songPath, Double duration, Long aid) {

        this.songPath = songPath;
        this.duration = duration;
        this.aid = aid;
    }

    public String getSongPath() {
        return songPath;
    }

    public Double getDuration() {
        return duration;
    }

    public Long getAlbumId() {
        return aid;
    }
}
