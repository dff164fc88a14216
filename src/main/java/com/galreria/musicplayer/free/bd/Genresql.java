/*
 * Holds one genre's summary: album names, album ids, genre name, song count and album count. All
 * of them are fixed at construction and there are no setters.
 */
package com.galreria.musicplayer.free.bd;

public class Genresql {

    private String albumName;
    /**
     * The album ids stay as the one string passed in, unparsed.
     */
    private String aid;
    private String genreName;

    private int noOfAlbums;
    private int noOfSongs;


    /**
     * The genre name is the second argument, and the song count precedes the album count, just as
     * in the artist holder.
     */
    public Genresql(String albumNames,String genre,String albumIds,int noSongs,int noAlbums){
        this.albumName = albumNames;
        this.aid = albumIds;
        this.genreName = genre;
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

    // getting genre
    public String getGenreName(){
        return this.genreName;
    }


}
