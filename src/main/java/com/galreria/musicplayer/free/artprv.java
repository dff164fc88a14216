/*
 * Artist screen built on gnrprv. The instance initializer points the inherited query at the artist
 * column and the ArtistName extra, and both row listeners open albprv's song menu. A song row
 * passes a one-song list, picked from MainPlaceFragment.songList by the row's Integer tag. An
 * album row passes every song in that same list whose album id matches the tapped album, so only
 * this artist's songs in it are included.
 */
package com.galreria.musicplayer.free;

import android.view.View;

import java.util.ArrayList;

/**
 * An artist's songs and albums (extra "ArtistName"), shown the way gnrprv shows a genre's, with
 * the song actions on each row.
 */
public class artprv extends gnrprv {

    {
        extraName = "ArtistName";
        column = "artist";
        act = 2;
    }

    /**
     * Song row: the tag is the row's position in the song list.
     */
    View.OnClickListener moOpt = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ArrayList<Song> playSongList = new ArrayList<>();
            // A new list is built so the menu acts on this one song and not on the shared
            // songList.
            playSongList.add(MainPlaceFragment.songList.get((Integer) v.getTag()));
            albprv.showSongMenu(mainHandler, v, playSongList);
        }
    };

    /**
     * Album row: the actions apply to all of the artist's songs in that album.
     */
    View.OnClickListener moAlbmOpt = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Long aid = MainPlaceFragment.albumsArrayList.get((Integer) v.getTag()).getAid();
            ArrayList<Song> playSongList = new ArrayList<>();
            // The loop compares with equals on the boxed Long, which matches by value. Songs of
            // the album that are not in songList are not included.
            for (Song song : MainPlaceFragment.songList) {
                if (song.getAid().equals(aid))
                    playSongList.add(song);
            }
            albprv.showSongMenu(mainHandler, v, playSongList);
        }
    };

    /**
     * Reloads the songs, the albums and the header covers (mHandler calls it after a delete).
     */
    public void updateSongsList() {
        // The album row is emptied first so that the reload adds its album views to an empty
        // container.
        albumContainer.removeAllViews();
        // Restarting loader 210 makes it run its query again, with the fragment in content_frame
        // as its callbacks.
        getSupportLoaderManager().restartLoader(210, null,
                (MainPlaceFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }
}
