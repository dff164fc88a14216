/*
 * Holds process-wide state that the screens and MuService share through static members: the song
 * list handed to the player, the flags for scan-in-progress and library-changed, and the BASS
 * audio engine and image loader, which are set up when the process starts. The state lives as long
 * as the process and is not saved anywhere.
 */
package com.galreria.musicplayer.free;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.un4seen.bass.BASS;

import java.util.ArrayList;

/**
 * The application. It hands song lists from the screens to MuService, keeps the scan state and
 * initialises BASS and the image loader once per process.
 */
public class Super extends Application {

    /**
     * Screens replace this list through setSongsList; it never shares the caller's list.
     */
    private static ArrayList<Song> songsList = new ArrayList<>();
    /**
     * Set when songs change on another screen; MainActivity.onResume reloads its tabs and clears
     * it.
     */
    public static boolean updateContent = false;
    private static boolean scanStatus = false;

    @Override
    public void onCreate() {
        super.onCreate();
        initB();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    /**
     * Initialises the default output device; MuService calls it again after BASS_Free.
     */
    public static void initB() {
        // Asks for the default device at 44100 Hz with no flags.
        BASS.BASS_Init(-1, 44100, 0);
    }

    public static void setSongsList(ArrayList<Song> list) {
        // A copy, so later changes to the caller's list do not reach the player's list.
        songsList = new ArrayList<>(list);
    }

    public static ArrayList<Song> getSongsList() {
        return songsList;
    }

    /**
     * The list is emptied only when both flags are set (the sender asked for "clear").
     */
    public static void clearSongsList(boolean clear, boolean now) {
        if (clear && now)
            songsList = new ArrayList<>();
    }

    public static void setUpdateContent(boolean update) {
        updateContent = update;
    }

    public static void setScanStatus(boolean status) {
        scanStatus = status;
    }

    public static boolean getScanStatus() {
        return scanStatus;
    }
}
