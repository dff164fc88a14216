/*
 * Holds one track's title, date added, duration, artist, album and album id, set once in the
 * constructor and read back through getters, with no setters.
 */
package com.galreria.musicplayer.free;

public class Advadur {

    private String title, date_added, duration;
    private String artist, album;
    private Long albumId;

    /**
     * A null album id is stored as 0L, so getAid never returns null.
     */
    public Advadur(String title, String date_added, String duration,Long album_id, String artist, String album) {
        if (album_id == null){
            this.albumId=0L;
        }else{
            this.albumId= album_id;
        }
        this.album = album;
        this.artist = artist;
        this.title = title;
        this.date_added = date_added;
        this.duration = duration;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }


    public String getTitle() {
        return title;
    }

    public Long getAid() {
        return albumId;
    }

    public String getDate_added() {
        return date_added;
    }

    /**
     * A null duration comes back as the string "0". The other getters return their fields as
     * given, nulls included.
     */
    public String getDuration() {
        if (duration == null) {
            return "0";
        }
        return duration;
    }
}
