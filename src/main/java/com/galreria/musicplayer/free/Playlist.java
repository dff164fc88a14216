/*
 * Holds one playlist's id, name, total duration, song count and a single string of ids, set in the
 * constructor and read through getters.
 */
package com.galreria.musicplayer.free;

public class Playlist {

    private int pid, playlistCount;
    private Double playlistDuration;
    private String playlistName, playlist_aids;



    public Playlist(int playlistId, String playlistName, Double playlistDuration, int playlistCount, String playlist_aids) {
        this.pid = playlistId;
        this.playlistName = playlistName;
        this.playlistDuration = playlistDuration;
        this.playlistCount = playlistCount;
        this.playlist_aids = playlist_aids;
    }


    /**
     * Returns the id as text, so 7 becomes "7". getIntPlaylistid gives the same value as an int.
     */
    public String getPlaylistId() {
        return String.valueOf(pid);
    }
    public int getIntPlaylistid() {
        return pid;
    }

    public String getPlaylistName() {
        return playlistName;
    }

    public Double getPlaylistDuration() {
        return playlistDuration;
    }

    public String getPlaylist_aids() {
        return playlist_aids;
    }

    public int getPlaylistCount() {
        return playlistCount;
    }
}
