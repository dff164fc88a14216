/*
 * Holds one artist's summary: album names, album ids, artist name, song count and album count. All
 * of them are fixed at construction and there are no setters.
 */
package com.galreria.musicplayer.free.bd;

public class Artistsql {

    private String artistName;
    private String albumName;
    private int noOfAlbums;
    /**
     * The album ids are kept as the single string passed in; nothing here splits or parses it.
     */
    private String aid;
    private int noOfSongs;


    /**
     * The artist name is the second argument, not the first, and the song count comes before the
     * album count, so swapping the two ints silently mixes up the totals.
     */
    public Artistsql(String albumNames,String artist,String albumIds,int noSongs,int noAlbums){
        this.albumName = albumNames;
        this.aid = albumIds;
        this.artistName = artist;
        this.noOfSongs = noSongs;
        this.noOfAlbums = noAlbums;
    }

    // getting album name
    public String getAlbumName(){
        return this.albumName;
    }

    // getting no of albums
    public int getNoOfAlbums(){
        return this.noOfAlbums;
    }

    // getting no of songs
    public int getNoOfSongs(){
        return this.noOfSongs;
    }

    // getting album ids
    public String getAids(){
        return this.aid;
    }

    // getting artist name
    public String getArtistName(){
        return this.artistName;
    }


}
