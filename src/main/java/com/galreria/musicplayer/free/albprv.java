/*
 * Shows one album's cover and its songs in track order, loaded through a CursorLoader on the media
 * content provider. The loaded cursor feeds both the list adapter and songsList, so a row position
 * indexes both; taps play from that song, and the row menu opens showSongMenu. showSongMenu is
 * also the shared song-action popup for MainActivity's rows, sending each choice to an mHandler.
 */
package com.galreria.musicplayer.free;

import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.galreria.musicplayer.free.cp.sncp;
import com.galreria.musicplayer.free.util.mHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * One album (extras "albumName" and "albumId"): its cover and its songs, with the song actions on
 * each row.
 */
public class albprv extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * 0 when the intent has no albumId extra.
     */
    Long albumId;
    tralbvadap TrackAdapter;
    ListView listView;
    ProgressBar progressBar;
    /**
     * Rebuilt from every loaded cursor, in the same order as the adapter's rows.
     */
    ArrayList<Song> songsList = new ArrayList<Song>();
    mHandler mainHandler = new mHandler(this);
    /**
     * Set when the caller asked for the slide transition, so onPause plays the reverse slide on
     * exit.
     */
    Boolean showNormalTransition = false;
    /**
     * Song row: the tag is the row's position, which is also its index in songsList.
     */
    View.OnClickListener moAlbmOpt = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ArrayList<Song> playSongList = new ArrayList<>();
            // The tag is cast straight to Integer, so the adapter must tag rows with Integer
            // positions.
            playSongList.add(songsList.get((Integer) v.getTag()));
            showSongMenu(mainHandler, v, playSongList);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(getResources().getColor(R.color.status));
        // The enter transition is set before super.onCreate, paired with the reverse slide in
        // onPause.
        if (getIntent().getIntExtra("showActivityTransition", -1) == 1) {
            showNormalTransition = true;
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.albprv);
        albumId = getIntent().getLongExtra("albumId", 0);
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("albumName"));
        // The cover the scan saved for this album id; album_cover when there is none.
        ImageLoader.getInstance().displayImage("file://" + mHandler.getAlbumBaseDir(this) + albumId,
                (ImageView) findViewById(R.id.full_image_view), new DisplayImageOptions.Builder()
                        .showImageOnFail(R.drawable.album_cover).showImageOnLoading(R.drawable.album_cover).build());
        progressBar = findViewById(R.id.progressBar);
        listView = findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                mainHandler.startPlaying(1, position, songsList);
            }
        });
        // Loader id 601; updateSongsList restarts this same id to reload.
        getSupportLoaderManager().initLoader(601, null, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (showNormalTransition)
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
    }

    /**
     * Reloads the songs (mHandler calls it after a delete).
     */
    public void updateSongsList() {
        getSupportLoaderManager().restartLoader(601, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The cast sorts track numbers as numbers, so "2" comes before "10"; title breaks ties and
        // orders songs that have no number.
        return new CursorLoader(this, sncp.MEDIA_CONTENT_URI, null, "albumId=?",
                new String[]{String.valueOf(albumId)}, "CAST(trackno AS INTEGER), title");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // songsOf walks the cursor to its end, while the adapter moves it to each row itself, so
        // sharing the cursor is harmless.
        songsList = MainActivity.songsOf(c);
        TrackAdapter = new tralbvadap(this, c);
        listView.setAdapter(TrackAdapter);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // swapCursor leaves the cursor open because the loader owns it and closes it.
        if (TrackAdapter != null)
            TrackAdapter.swapCursor(null);
    }

    /**
     * The song actions (menu pltrmenu) on songs, shown at anchor; artprv's and MainActivity's rows
     * use it too. Details, ringtone and the go-to items concern one song, so they are left out for
     * several (an album, artist, genre or folder row).
     */
    static void showSongMenu(final mHandler handler, View anchor, final ArrayList<Song> songs) {
        PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);
        popup.getMenuInflater().inflate(R.menu.pltrmenu, popup.getMenu());
        // A one-song list keeps every item; any larger list, such as a group's songs, drops the
        // items that need one song.
        if (songs.size() > 1) {
            for (int id : new int[]{R.id.action_details, R.id.action_setAsRingtone, R.id.action_goToAlbum,
                    R.id.action_goToArtist, R.id.action_goToFolder, R.id.action_goToGenre})
                popup.getMenu().removeItem(id);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_play:
                        // Starts playing the whole given list from its first song.
                        handler.startPlaying(0, 0, songs);
                        break;
                    case R.id.action_shufflePlay:
                        handler.shufflePlay(songs);
                        break;
                    case R.id.action_share:
                        handler.shareSongs(songs);
                        break;
                    case R.id.action_playNext:
                        handler.playNext(songs);
                        break;
                    case R.id.action_addToQueue:
                        handler.addToQueue(songs);
                        break;
                    case R.id.action_addToPlaylist:
                        handler.addToPlaylist(songs, false);
                        break;
                    case R.id.action_delete:
                        handler.delete(0, songs);
                        break;
                    case R.id.action_details:
                        handler.showDetails(0, songs);
                        break;
                    case R.id.action_setAsRingtone:
                        handler.setAsRingtone(0, songs);
                        break;
                    case R.id.action_goToAlbum:
                        handler.goToAlbum(0, songs);
                        break;
                    case R.id.action_goToArtist:
                        handler.goToArtist(0, songs);
                        break;
                    case R.id.action_goToFolder:
                        handler.goToFolder(0, songs);
                        break;
                    case R.id.action_goToGenre:
                        handler.goToGenre(0, songs);
                        break;
                    default:
                        // Items not handled here return false so other handlers can take them.
                        return false;
                }
                return true;
            }
        });
        popup.show();
    }
}
