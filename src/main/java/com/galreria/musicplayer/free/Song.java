/*
 * Holds one track's metadata, including folder, genre and favourite flag, as built from a media
 * cursor; some getters substitute "0" or 0 defaults for missing values.
 */
package com.galreria.musicplayer.free;

public class Song {
    private int _id;
    private String title;
    private String artist;
    private String Genre;
    private String path;
    private String album;
    private String dur;
    private Long aid;
    private Long artistId;
    /**
     * A value of 1 means favourite; any other value reads as not favourite.
     */
    private int favourite;
    private String folderName;
    private String folderPath;

    /**
     * Null album or artist ids are stored as 0; every other argument is kept as given, null
     * included.
     */
    public Song(int songId, String songPath, String songTitle, String songArtist, String Album,
                String Duration, Long albumId, Long artId, String genre, String folderName, String folderPath, int favourite) {
        this.folderName = folderName;
        this.folderPath = folderPath;
        this.favourite = favourite;
        _id = songId;
        title = songTitle;
        path = songPath;
        artist = songArtist;
        album = Album;
        dur = Duration;
        if (albumId == null)
            aid = Long.valueOf(0);
        else
            aid = albumId;

        if (artId == null)
            artistId = Long.valueOf(0);
        else
            artistId = artId;

        Genre = genre;
    }

    public int getFavourite() {
        return favourite;
    }

    /**
     * True only when favourite is exactly 1; isFavourite below gives the same answer.
     */
    public Boolean isFav() {
        if (favourite == 1)
            return true;
        else
            return false;
    }

    public Boolean isFavourite() {
        if (favourite == 1)
            return true;
        else
            return false;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public int getSid() {
        return _id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Replaces the "<unknown>" artist value in the field itself on first call, so later calls
     * return the replacement; a null artist makes equals throw NullPointerException.
     */
    public String getArtist() {
        if (artist.equals("<unknown>"))
            artist = "Unkown";
        return artist;
    }

    public String getGenre() {
        return Genre;
    }

    public String getSongPath() {
        return path;
    }

    public String getAlbum() {
        return album;
    }

    public Long getAid() {
        if (aid == null)
            return Long.valueOf(0);
        else
            return aid;
    }

    /**
     * Duration is kept as a string; null reads as "0".
     */
    public String getDur() {
        if (dur == null)
            return "0";
        else
            return dur;
    }

    public Long getArtistId() {
        if (artistId == null)
            return Long.valueOf(0);
        else
            return artistId;
    }


    /**
     * Changes only this object's field; nothing is written back to any store.
     */
    public void setFavorite(int value) {
        favourite = value;

    }
}
