/*
 * A value holder for one library folder. MainActivity's LoadLibrary builds one from the first song
 * it finds in each folder path, and the folder tab and its row menu read it.
 */
package com.galreria.musicplayer.free;

public class Folders {
    private String folderName;
    private String folderPath;
    /**
     * The album id of that first song, in title order, which gives the folder its art.
     */
    private Long aid;

    public Folders(String folderName, String folderPath, Long aid) {
        this.folderName = folderName;
        this.folderPath = folderPath;
        this.aid = aid;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public Long getAid() {
        return aid;
    }
}
