/*
 * Holds one album's summary: its name, artist, album artist and song count. The values are set
 * once in the constructor, and there are no setters, so they are only read back through the
 * getters.
 */
package com.galreria.musicplayer.free.bd;

public class Albumsql {

    private String artist;
    private String albumName;
    private String albumArtist;
    private int noOfSongs;


    /**
     * The album name comes first here, ahead of the artist, while the getters list the artist
     * first, so callers must follow this argument order.
     */
    public Albumsql(String album,String artist,String album_artist,int noSongs){
        this.artist = artist;
        this.albumName = album;
        this.albumArtist = album_artist;
        this.noOfSongs = noSongs;
    }

    // getting artist
    public String getArtistName(){
        return this.artist;
    }

    // getting no of songs
    public int getNoOfSongs(){
        return this.noOfSongs;
    }

    // getting album artist
    public String getAlbumArtist(){
        return this.albumArtist;
    }

    // getting album
    public String getAlbumName(){
        return this.albumName;
    }


}
