/*
 * Holds one song's metadata as strings, all set by the constructor, with no setters. Two getters
 * do more than return a field: getArtist rewrites the placeholder "<unknown>" in place, and getDur
 * reports a missing duration as "0".
 */
package com.galreria.musicplayer.free.bd;

public class Songql {

    private String folderPath;
    private String album_artist,discNo,date_added;
    private String trackno;

    private String title,artist,album,path,dur,Genre,display_name;


    /**
     * The argument order differs from the field order: loc, the second argument, becomes path and
     * is read back by getSongPath, and Duration is the tenth argument.
     */
    public Songql(String folderpathname,String loc,String title,String album,String artist,String genre,String trackno,String album_artist,String discNo,String Duration,String display_name,String date_added){
        this.folderPath = folderpathname;
        this.display_name = display_name;
        this.title = title;
        this.path = loc;
        this.artist = artist;
        this.album = album;
        this.dur = Duration;
        this.Genre = genre;
        this.trackno = trackno;
        this.album_artist = album_artist;
        this.discNo = discNo;
        this.date_added = date_added;
    }

    public String getFolderPath(){
        return this.folderPath;
    }

    public String getTrackno(){
        return this.trackno;
    }

    public String getAlbum_artist() {
        return album_artist;

    }

    public String getDiscNo() {
        return discNo;
    }

    public String getDate_added() {
        return date_added;

    }

    // getting title
    public String getTitle(){
        return this.title;
    }

    // getting artist
    public String getArtist(){
        // This overwrites the field itself, so after the first call the stored artist stays
        // replaced. If artist was passed as null, this equals call throws a NullPointerException.
        if(this.artist.equals("<unknown>")){
            this.artist = "Unkown";
        }
        return this.artist;
    }

    // getting Genre
    public String getGenre(){
        return this.Genre;
    }

    // getting path
    public String getSongPath(){
        return this.path;
    }

    // getting album
    public String getAlbum(){
        return this.album;
    }

    // getting duration
    public String getDur(){
        // Only null is swapped for "0", so callers never get null here; an empty string or any
        // other value passes through unchanged.
        if(this.dur==null){
            return "0";
        }else {
            return this.dur;
        }
    }

    public String getDisplay_name() {
        return display_name;
    }
}
