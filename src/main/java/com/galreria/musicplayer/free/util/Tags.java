/*
 * Instances come only from getTags, which reads the file with AudioFileIO and sets the duration.
 * When the file has a tag, each text field is read through first, which turns a null or failing
 * field into "". A failure anywhere in the read leaves whatever was set so far, so callers never
 * see null. getArt is separate: it reads the first embedded picture and writes its bytes to a
 * file, reporting the outcome as "1" or "0".
 */
package com.galreria.musicplayer.free.util;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Tags and length of an audio file, read with jaudiotagger. Every getter gives a non-null string;
 * a file that can't be read gives empty tags and a duration of "0".
 */
public class Tags {

    private String totalDuration = "0";
    private String songName = "";
    private String artistName = "";
    private String albumName = "";
    private String albumArtistName = "";
    private String genreName = "";
    private String trackNo = "";
    private String discNo = "";

    public static Tags getTags(String path) {
        Tags tags = new Tags();
        try {
            AudioFile audioFile = AudioFileIO.read(new File(path));
            // Milliseconds
            tags.totalDuration = String.valueOf(audioFile.getAudioHeader().getPreciseTrackLength() * 1000);
            Tag tag = audioFile.getTag();
            // An untagged file still gets its duration; only the text fields stay empty.
            if (tag != null) {
                tags.songName = first(tag, FieldKey.TITLE);
                tags.artistName = first(tag, FieldKey.ARTIST);
                tags.albumName = first(tag, FieldKey.ALBUM);
                tags.albumArtistName = first(tag, FieldKey.ALBUM_ARTIST);
                tags.genreName = first(tag, FieldKey.GENRE);
                tags.trackNo = first(tag, FieldKey.TRACK);
                tags.discNo = first(tag, FieldKey.DISC_NO);
            }
        } catch (Exception e) {
        }
        return tags;
    }

    private static String first(Tag tag, FieldKey key) {
        try {
            // Catching per field means one bad field doesn't stop the others from being read.
            String value = tag.getFirst(key);
            return value == null ? "" : value;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Writes the embedded picture of srcPath to outFile. Returns "1" when it was written and "0"
     * when there is none or it could not be written.
     */
    public static String getArt(String srcPath, String outFile) {
        FileOutputStream out = null;
        try {
            Tag tag = AudioFileIO.read(new File(srcPath)).getTag();
            // A file with no tag or no picture gives null here and ends in "0".
            Artwork artwork = tag == null ? null : tag.getFirstArtwork();
            byte[] data = artwork == null ? null : artwork.getBinaryData();
            if (data == null || data.length == 0)
                return "0";
            out = new FileOutputStream(outFile);
            out.write(data);
            out.close();
            // out is cleared after a successful close, so the catch below neither closes it again
            // nor deletes the written file.
            out = null;
            return "1";
        } catch (Exception e) {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
                // The output is deleted only when the stream was opened, so a failure while
                // writing or closing leaves no partial file. A failure before that leaves outFile
                // untouched.
                new File(outFile).delete();
            }
            return "0";
        }
    }

    public String getTotalDuration() {
        return totalDuration;
    }

    public String getSongName() {
        return songName;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getAlbumArtistName() {
        return albumArtistName;
    }

    public String getGenreName() {
        return genreName;
    }

    public String getTrackNo() {
        return trackNo;
    }

    public String getDiscNo() {
        return discNo;
    }
}
