/*
 * Shows the playlist page: a list of the user's playlists under a header holding a create-playlist
 * row and four built-in rows (recently added, recently played, most played, favorites). Three
 * loaders fill shared collections: 290 reads playlists, 291 reads the song library and 292 reads
 * playlist-to-song-path pairs. Once all three have delivered since the last merge, onLoadFinished
 * merges them into per-playlist song counts, durations and album ids, builds the header once per
 * list view and sets a fresh adapter. Create, rename and delete go through dialogs, and on success
 * they clear the shared collections and restart all three loaders, which is what refreshes the
 * page.
 */
package com.galreria.musicplayer.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galreria.musicplayer.free.bd.plst;
import com.galreria.musicplayer.free.cp.plsacp;
import com.galreria.musicplayer.free.cp.plstcr;
import com.galreria.musicplayer.free.cp.sncp;
import com.galreria.musicplayer.free.util.AsyncTask;
import com.galreria.musicplayer.free.util.Utilities;
import com.galreria.musicplayer.free.util.mHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class PlayListAct extends Fragment {

    // log tag
    public static final String TAG = PlayListAct.class.getSimpleName();
    /**
     * The list carries a header view at position 0, so list positions run one ahead of indexes
     * into playlistArrayList.
     */
    ListView listView;
    Activity activity;
    /**
     * Replaced by a new instance at every merge and null until the first merge, so calls on it
     * before then throw.
     */
    placvadap playlistAdapter;
    /**
     * Content URI that loader 290 queries for the playlist rows.
     */
    Uri playMainUri = plstcr.CONTENT_URI;
    ProgressBar progressBar;
    /**
     * Singular and plural labels, read in onViewCreated before the loaders are restarted because
     * loader 291 uses them to build its count texts.
     */
    String song, songs;
    /**
     * Shared by the rename and delete tasks: each task's onPreExecute replaces it and its
     * onPostExecute dismisses whatever it holds then.
     */
    ProgressDialog deletePlaylistPD;
    /**
     * Supplies the creation date stored with a new playlist.
     */
    mHandler mainHandler;
    /**
     * Count and duration texts built by loader 291 and written into the header at merge time, such
     * as "3 songs / " followed by the timer text.
     */
    String durCountofRecentlyAdded, durCountofFavorites;
    /**
     * Album ids used for header cover images: aidOfRecentlyAdded ends as the album of the last
     * library row read, aidOfFavorites as the album of the last favorite, or null when there is
     * none.
     */
    Long aidOfFavorites, aidOfRecentlyAdded;
    /**
     * Shown while a cover loads, when it fails and when a row has no album id.
     */
    int defaultImage = R.drawable.album_cover;
    ImageLoader imageLoader = ImageLoader.getInstance();
    Utilities util = new Utilities();
    /**
     * Cover images fade in over 200 ms and the view is reset before each load so a reused view
     * never shows a stale cover.
     */
    DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageOnFail(defaultImage)
            .resetViewBeforeLoading(true)
            .showImageOnLoading(defaultImage)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .displayer(new FadeInBitmapDisplayer(200)).build();

    /**
     * Takes no arguments; all state comes from the loaders once the view exists.
     */
    public static PlayListAct newInstance() {
        PlayListAct fragment = new PlayListAct();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // do not retain this fragment
        setRetainInstance(false);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must contain the listView and progressBar ids looked up in
        // onViewCreated.
        return inflater.inflate(R.layout.fragment_pl, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.listView);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // A long press on a row then goes through onCreateContextMenu and onContextItemSelected.
        registerForContextMenu(listView);
        song = getResources().getString(R.string.song);
        songs = getResources().getString(R.string.songs);
        mainHandler = new mHandler(getActivity());
        // Clears state left from an earlier view. When the adapter is still null the notify call
        // throws and the empty catch skips the clears after it; the loaders clear their own
        // collections on delivery, so the merge still starts from fresh data.
        try {
            playlistArrayList.clear();
            playlistAdapter.notifyDataSetInvalidated();
            finalPlayList.clear();
            playtemHashMap.clear();
            playNameWithPath.clear();
        } catch (Exception e) {
        }
        // restartLoader rather than initLoader forces a new query, and onCreateLoader removes each
        // id from finishedLoaders so the merge waits for all three new loads.
        getActivity().getSupportLoaderManager().restartLoader(290, null, playlistLoaderCallbacks);
        getActivity().getSupportLoaderManager().restartLoader(291, null, playlistLoaderCallbacks);
        getActivity().getSupportLoaderManager().restartLoader(292, null, playlistLoaderCallbacks);
    }

    /**
     * Reloads every time the page comes back so changes made while it was hidden show up; the
     * catch swallows failures such as a null adapter or a detached activity.
     */
    @Override
    public void onResume() {
        try {
            playlistArrayList.clear();
            playlistAdapter.notifyDataSetInvalidated();
            finalPlayList.clear();
            playtemHashMap.clear();
            playNameWithPath.clear();
            getActivity().getSupportLoaderManager().restartLoader(290, null, playlistLoaderCallbacks);
            getActivity().getSupportLoaderManager().restartLoader(291, null, playlistLoaderCallbacks);
            getActivity().getSupportLoaderManager().restartLoader(292, null, playlistLoaderCallbacks);
        } catch (Exception e) {
        }
        super.onResume();
    }


    @Override
    public void onCreateContextMenu(android.view.ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuinfo) {

        // Only the playlist list gets the rename and delete entries.
        if (v.getId() == R.id.listView) {
            menu.add(0, R.id.action_rename, 0, getString(R.string.rename));
            menu.add(0, R.id.action_delete, 0, getString(R.string.delete));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position counts the header row, hence the minus one when indexing playlistArrayList
        // below.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case R.id.action_rename:
                promptRename(playlistArrayList.get(info.position - 1).getPlaylistName());
                return true;
            case R.id.action_delete:
                promptDelete(playlistArrayList.get(info.position - 1).getPlaylistName());
                return true;
            default:
                return false;
        }
    }

    /**
     * Opened by the header's create-playlist row. An empty name shows a toast and inserts nothing;
     * otherwise the name and current date are inserted through the content provider.
     */
    public void createPlaylistDialogue() {

        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getActivity());
        View promptsView = layoutInflaterAndroid.inflate(R.layout.createplaylist, null);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(getActivity());
        alertDialogBuilderUserInput.setTitle(getActivity().getResources().getString(R.string.new_playlist));
        alertDialogBuilderUserInput.setView(promptsView);
        final EditText playlistInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
        alertDialogBuilderUserInput
                .setPositiveButton(getString(R.string.createplaylist),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String playlistName = playlistInput.getText().toString();
                                if (playlistName.compareTo("") == 0) {
                                    Toast.makeText(getActivity(), getString(R.string.invalidname), Toast.LENGTH_LONG).show();
                                } else {
                                    ContentValues values = new ContentValues();
                                    values.put("name", playlistName);
                                    values.put("date", mainHandler.getDateTime());
                                    Uri insertedUri = getActivity().getContentResolver().insert(plstcr.CONTENT_URI, values);
                                    // A null URI means the provider did not insert a row, so the
                                    // page is left as it is.
                                    if (insertedUri == null) {
                                        Toast.makeText(getActivity(), getString(R.string.error_while_creating_playlist), Toast.LENGTH_LONG).show();
                                    } else {
                                        // Same clear-and-restart as after rename and delete, so
                                        // the new playlist appears with zero songs.
                                        playlistArrayList.clear();
                                        playlistAdapter.notifyDataSetInvalidated();
                                        finalPlayList.clear();
                                        playtemHashMap.clear();
                                        playNameWithPath.clear();
                                        getActivity().getSupportLoaderManager().restartLoader(290, null, playlistLoaderCallbacks);
                                        getActivity().getSupportLoaderManager().restartLoader(291, null, playlistLoaderCallbacks);
                                        getActivity().getSupportLoaderManager().restartLoader(292, null, playlistLoaderCallbacks);
                                    }
                                }
                            }
                        });

        alertDialogBuilderUserInput
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        alertDialogBuilderUserInput.show();
    }

    /**
     * Asks for confirmation; yes runs deletePlaylist, whose empty-string parameter doInBackground
     * ignores, and cancel only closes the dialog.
     */
    public void promptDelete(final String playlistName) {
        new AlertDialog.Builder(getActivity())
                .setMessage(String.format(getActivity().getString(R.string.deletePlaylistMessage), playlistName))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new deletePlaylist(playlistName).execute("");
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * The input starts with the current name. An empty name shows a toast, an unchanged name does
     * nothing, and a name equal to another loaded playlist (compared case-sensitively) shows the
     * creation error toast instead of renaming.
     */
    public void promptRename(final String playlistName) {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getActivity());
        View promptsView = layoutInflaterAndroid.inflate(R.layout.createplaylist, null);

        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(
                getActivity());
        alertDialogBuilderUserInput.setTitle(getActivity().getResources().getString(R.string.rename_playlist));
        alertDialogBuilderUserInput.setView(promptsView);

        final EditText playlistInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
        playlistInput.setText(playlistName);

        alertDialogBuilderUserInput
                .setPositiveButton(getActivity().getResources().getString(R.string.rename),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String newName = playlistInput.getText().toString();
                                if (newName.compareTo("") == 0) {
                                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.invalidname), Toast.LENGTH_LONG).show();
                                } else {
                                    if (!playlistName.equals(newName)) {
                                        Boolean alreadyExsists = false;
                                        // playlistArrayList holds every playlist loader 290 read
                                        // plus any named only by song pairs, so the check covers
                                        // all names currently shown.
                                        for (Playlist playlist : playlistArrayList) {
                                            if (newName.equals(playlist.getPlaylistName())) {
                                                alreadyExsists = true;
                                            }
                                        }
                                        if (!alreadyExsists) {
                                            new renamePlaylist(playlistName, newName).execute();
                                        } else {
                                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_while_creating_playlist), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        });

        alertDialogBuilderUserInput
                .setNegativeButton(getActivity().getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        alertDialogBuilderUserInput.show();
    }

    /**
     * Renames by writing the new name into both tables, so the song rows, which identify their
     * playlist by name, stay attached to it.
     */
    public class renamePlaylist extends AsyncTask<String, Void, String> {
        String playlistName;
        String newName;

        public renamePlaylist(String oldName, String newName) {
            this.playlistName = oldName;
            this.newName = newName;
        }

        @Override
        protected void onPreExecute() {

            // Not cancelable, so the user cannot act on the list while the write runs.
            deletePlaylistPD = new ProgressDialog(getActivity());
            deletePlaylistPD.setMessage(getActivity().getString(R.string.please_wait));
            deletePlaylistPD.setCancelable(false);
            deletePlaylistPD.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Writes straight to the database through plst rather than the content provider, so
            // the page refreshes through the explicit loader restart in onPostExecute.
            plst playlistDb = new plst(getActivity());
            SQLiteDatabase db = playlistDb.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("name", newName);
            // Both updates match on the old name; every row with that name in either table is
            // renamed.
            db.update("playlists", values, "name =?", new String[]{playlistName});
            db.update("songs", values, "name =?", new String[]{playlistName});
            db.close();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // A failed dismiss, for instance when the window is gone, is printed and does not stop
            // the reload below.
            try {
                if (deletePlaylistPD != null && deletePlaylistPD.isShowing()) {
                    deletePlaylistPD.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The empty catch covers a null activity when the fragment was detached while the task
            // ran.
            try {
                playlistArrayList.clear();
                playlistAdapter.notifyDataSetInvalidated();
                finalPlayList.clear();
                playtemHashMap.clear();
                playNameWithPath.clear();
                getActivity().getSupportLoaderManager().restartLoader(290, null, playlistLoaderCallbacks);
                getActivity().getSupportLoaderManager().restartLoader(291, null, playlistLoaderCallbacks);
                getActivity().getSupportLoaderManager().restartLoader(292, null, playlistLoaderCallbacks);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Removes the playlist row and all its song rows, both matched by name, then reloads the page
     * the same way renamePlaylist does.
     */
    public class deletePlaylist extends AsyncTask<String, Void, String> {
        String playlistName;

        public deletePlaylist(String name) {
            playlistName = name;
        }

        @Override
        protected void onPreExecute() {

            deletePlaylistPD = new ProgressDialog(getActivity());
            deletePlaylistPD.setMessage(getActivity().getString(R.string.please_wait));
            deletePlaylistPD.setCancelable(false);
            deletePlaylistPD.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Same direct database path as the rename, bypassing the content provider.
            plst playlistDb = new plst(getActivity());
            SQLiteDatabase db = playlistDb.getWritableDatabase();
            db.delete("playlists", "name =?",
                    new String[]{playlistName});
            db.delete("songs", "name =?",
                    new String[]{playlistName});
            db.close();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (deletePlaylistPD != null && deletePlaylistPD.isShowing()) {
                    deletePlaylistPD.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                playlistArrayList.clear();
                playlistAdapter.notifyDataSetInvalidated();
                finalPlayList.clear();
                playtemHashMap.clear();
                playNameWithPath.clear();
                getActivity().getSupportLoaderManager().restartLoader(290, null, playlistLoaderCallbacks);
                getActivity().getSupportLoaderManager().restartLoader(291, null, playlistLoaderCallbacks);
                getActivity().getSupportLoaderManager().restartLoader(292, null, playlistLoaderCallbacks);
            } catch (Exception e) {
            }
        }
    }

    //----- Loader For Playlist-----
    LoaderManager.LoaderCallbacks<Cursor> playlistLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        // Header views, looked up once when the header is inflated and reused by every later
        // merge.
        TextView playlistCount, RecentlyAddedCountView, mostPlayedCountView, favoriteCountView;
        ImageView recentlyAddedImageView, mostPlayedImageView, favoriteImageView, recentlyplayedImageView;
        TextView recentlyPlayedDurationCountView;
        // Built by loader 291 when at least one song qualifies, otherwise null, and the header
        // then shows zero songs and the default cover.
        Playlist recentlyPlayedPlaylist;
        Playlist mostPlayedList;
        // Set after the first merge into a list view so its click listener is attached only once;
        // cleared when a new list view (after the page's view was destroyed) gets its header.
        boolean listViewAdapterApplied = false;


        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // 290 reads the playlists, 291 the song library, and 292 the pairs of playlist name
            // and song path. A restarted loader counts as finished only once its new load is in.
            finishedLoaders.remove((Integer) id);
            if (id == 290) {
                // The playlist rows come back in ascending _id order.
                return new CursorLoader(getActivity(), playMainUri, new String[]{"*"}, null, null, "_id ASC");
            } else if (id == 291) {
                // Only the columns loader 291 reads are requested; the rows come back in the
                // provider's own order.
                return new CursorLoader(getActivity(), sncp.MEDIA_CONTENT_URI, new String[]{"duration", "location", "albumId", "favorite", "count", "last_played"}, null, null, null);
            } else if (id == 292) {
                return new CursorLoader(getActivity(), plsacp.CONTENT_URI, new String[]{"*"}, null, null, null);
            } else {
                return null;
            }
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Rebuilds finalPlayList with one zero-count, zero-duration entry per name; the merge
            // then adds songs. Two rows with the same name leave only the later one.
            if (loader.getId() == 290) {
                finalPlayList.clear();
                if (data.moveToFirst()) {
                    int playlistNameColumn = data.getColumnIndex("name");
                    int playListIDcol = data.getColumnIndex("_id");
                    do {

                        String pname = data.getString(playlistNameColumn);
                        int pid = data.getInt(playListIDcol);
                        finalPlayList.put(pname, new Playlist(pid, pname, 0.0, 0, ""));
                    } while (data.moveToNext());
                }
            } else if (loader.getId() == 291) {
                // Switches to the singular label when the library holds exactly one song.
                String songCountString = songs;
                Double completeDuration = 0.0, completeFavDuration = 0.0;
                int noOfFavorites = 0, dataCount = data.getCount();
                Double recentlyPlayedDuration = 0.0;
                int noOfRecentlyPlayedSong = 0;
                String recentlyPlayedAid = null;
                Double mostPlayedDuration = 0.0;
                int noOfMostPlayedSong = 0;
                String mostplayedAid = null;
                // Resets per-load results so a load with no favorites, recent or played songs
                // leaves them empty or null.
                playtemHashMap.clear();
                aidOfFavorites = null;
                recentlyPlayedPlaylist = null;
                mostPlayedList = null;
                if (dataCount == 1) {
                    songCountString = song;
                }
                if (data.moveToFirst()) {
                    int durationColumn = data.getColumnIndex("duration");
                    int songPathColumn = data.getColumnIndex("location");
                    int aidColoumn = data.getColumnIndex("albumId");
                    int favColoumn = data.getColumnIndex("favorite");
                    int recentColoumn = data.getColumnIndex("last_played");
                    int playColoumn = data.getColumnIndex("count");
                    do {
                        Long aid = data.getLong(aidColoumn);
                        // Overwritten on every row, so it ends as the album id of the last row the
                        // cursor returns.
                        aidOfRecentlyAdded = aid;
                        String songPath = data.getString(songPathColumn);
                        // Rounds milliseconds to whole ms, then converts to seconds: 215432.6
                        // rounds to 215433, giving 215.433 s.
                        Double duration = Math.round(data.getDouble(durationColumn)) / 1000.0;
                        completeDuration = completeDuration + duration;
                        int fav = data.getInt(favColoumn);
                        // Only a favorite value of exactly 1 counts.
                        if (fav == 1) {
                            completeFavDuration = completeFavDuration + duration;
                            aidOfFavorites = aid;
                            noOfFavorites++;
                        }
                        // Any non-null last_played value counts the song as recently played, with
                        // no time window.
                        if (data.getString(recentColoumn) != null) {
                            recentlyPlayedDuration = recentlyPlayedDuration + duration;
                            recentlyPlayedAid = aid + "";
                            noOfRecentlyPlayedSong++;
                        }
                        // Any song played at least once counts as most played; songs are counted,
                        // not ranked.
                        if (data.getInt(playColoumn) > 0) {
                            mostPlayedDuration = mostPlayedDuration + duration;
                            mostplayedAid = aid + "";
                            noOfMostPlayedSong++;
                        }
                        // Keyed by path, so a path appearing twice keeps the later row.
                        playtemHashMap.put(songPath, new Playtem(songPath, duration, aid));
                    } while (data.moveToNext());
                }
                // The recently added row shows the whole library: total song count and total
                // duration.
                durCountofRecentlyAdded = data.getCount() + " " + songCountString + " / " + util.SecondsToTimer(completeDuration);
                if (noOfFavorites == 1) {
                    durCountofFavorites = noOfFavorites + " " + song + " / " + util.SecondsToTimer(completeFavDuration);
                } else {
                    durCountofFavorites = noOfFavorites + " " + songs + " / " + util.SecondsToTimer(completeFavDuration);
                }
                // Album id of the last qualifying song becomes the row's cover id.
                if (noOfRecentlyPlayedSong > 0) {
                    recentlyPlayedPlaylist = new Playlist(0, getString(R.string.recently_played), recentlyPlayedDuration, noOfRecentlyPlayedSong, recentlyPlayedAid);
                }
                if (noOfMostPlayedSong > 0) {
                    mostPlayedList = new Playlist(0, getString(R.string.most_played), mostPlayedDuration, noOfMostPlayedSong, mostplayedAid);
                }
            } else if (loader.getId() == 292) {
                // Each pair links a playlist name to one song path; the same path may appear in
                // several playlists.
                playNameWithPath.clear();
                if (data.moveToFirst()) {
                    int playlistNameColoum = data.getColumnIndex("name");
                    int songPathColumn = data.getColumnIndex("path");
                    do {
                        playNameWithPath.add(new playlistNameWithSongPath(data.getString(playlistNameColoum), data.getString(songPathColumn)));
                    } while (data.moveToNext());
                }
            }
            // Records which loader finished. The merge below runs once each of the three loaders,
            // 290, 291 and 292, has delivered since the last merge, so a loader delivering again
            // alone waits for the other two.
            if (!finishedLoaders.contains(loader.getId())) finishedLoaders.add(loader.getId());
            // Merge: each pair whose path is in the library adds that song's duration to its
            // playlist and raises the count by one. E.g. playlist id 4 with songs of 180.5 s and
            // 200.0 s ends with count 2, duration 380.5 and the second song's album id.
            if (finishedLoaders.size() == 3) {
                finishedLoaders.clear();
                for (playlistNameWithSongPath playPath : playNameWithPath) {
                    String playlistName = playPath.getPlayListName();
                    String songPath = playPath.songPath;
                    if (playtemHashMap.containsKey(songPath)) {
                        Double duration;
                        String aids;
                        int count = 1;
                        int pid = 0;
                        Playlist playlist = null;
                        // A known playlist keeps its id and builds on its running totals; a name
                        // missing from loader 290 starts a new entry with id 0 and count 1.
                        if (finalPlayList.containsKey(playlistName)) {
                            playlist = finalPlayList.get(playlistName);
                            Playtem playtem = playtemHashMap.get(songPath);
                            Long albid = playtem.getAlbumId();
                            if (albid == 0) {
                                aids = playtem.getAlbumId() + "";
                            } else {
                                aids = playtem.getAlbumId() + "";
                            }
                            count = playlist.getPlaylistCount() + 1;
                            duration = playlist.getPlaylistDuration() + playtem.getDuration();
                            pid = playlist.getIntPlaylistid();
                        } else {
                            Playtem playtem = playtemHashMap.get(songPath);
                            duration = playtem.getDuration();
                            aids = playtem.getAlbumId() + "";
                        }
                        // Replaces the map entry, so the next pair for the same playlist builds on
                        // these totals.
                        playlist = new Playlist(pid, playlistName, duration, count, aids);
                        finalPlayList.put(playlistName, playlist);
                    }
                }

                // Includes playlists with no songs, whose entries keep count 0 from loader 290.
                playlistArrayList.clear();
                for (Playlist playlist : finalPlayList.values()) {
                    playlistArrayList.add(playlist);
                }
                // The progress bar stays up until the first complete merge.
                progressBar.setVisibility(View.GONE);
                int noOfplaylists = playlistArrayList.size();
                String playCountText;
                // Zero playlists gets its own message; otherwise the label is singular for exactly
                // one.
                if (noOfplaylists == 0) {
                    playCountText = getString(R.string.no_playlists);
                } else if (noOfplaylists == 1) {
                    playCountText = noOfplaylists + " " + getString(R.string.playlist);
                } else {
                    playCountText = noOfplaylists + " " + getString(R.string.playlists);
                }

                // The header is inflated once per list view. It is added before the adapter is first set,
                // which older platform versions require.
                if (listView.getHeaderViewsCount() == 0) {
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    ViewGroup header = (ViewGroup) inflater.inflate(R.layout.plfrahd, listView, false);
                    listView.addHeaderView(header, null, false);
                    // A new list view has no item listener yet, so the flag is cleared to attach
                    // one below.
                    listViewAdapterApplied = false;
                    playlistCount = (TextView) header.findViewById(R.id.playlistCount);
                    RecentlyAddedCountView = (TextView) header.findViewById(R.id.RecentlyAddedCountView);
                    recentlyAddedImageView = (ImageView) header.findViewById(R.id.recentlyAddedImageView);
                    recentlyPlayedDurationCountView = (TextView) header.findViewById(R.id.recentlyPlayedDurationCount);
                    recentlyplayedImageView = (ImageView) header.findViewById(R.id.recentlyplayedImageView);
                    mostPlayedCountView = (TextView) header.findViewById(R.id.mostPlayedDur);
                    mostPlayedImageView = (ImageView) header.findViewById(R.id.mostPlayedImg);
                    favoriteCountView = (TextView) header.findViewById(R.id.favc_dur);
                    favoriteImageView = (ImageView) header.findViewById(R.id.fav);
                    LinearLayout create_playlist = (LinearLayout) header.findViewById(R.id.create_playlist);
                    create_playlist.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            createPlaylistDialogue();
                        }
                    });
                    // The built-in rows open plrv with "default" 1 to 4, in plrv's order.
                    int[] defaultRows = {R.id.recently_added_row, R.id.recently_played_row, R.id.most_played_row, R.id.favorites_row};
                    for (int d = 0; d < defaultRows.length; d++) {
                        // A fresh final per iteration, so each row's listener keeps its own value
                        // from 1 to 4.
                        final int defaultList = d + 1;
                        header.findViewById(defaultRows[d]).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(getActivity(), plrv.class);
                                i.putExtra("default", defaultList);
                                startActivity(i);
                            }
                        });
                    }
                }
                playlistCount.setText(playCountText);

                String songsString = getActivity().getResources().getString(R.string.songs);
                String songString = getActivity().getResources().getString(R.string.song);
                // Cover images are loaded as file URIs formed from the album base directory plus
                // an album id.
                String baseDir = "file://" + mHandler.getAlbumBaseDir(getContext());
                // Null means no song has a last_played value, so zero songs and a zero timer are
                // shown.
                if (recentlyPlayedPlaylist == null) {
                    recentlyPlayedDurationCountView.setText("0 " + songsString + " / " + util.SecondsToTimer(0.0));
                } else {
                    if (recentlyPlayedPlaylist.getPlaylistCount() == 1) {
                        recentlyPlayedDurationCountView.setText(recentlyPlayedPlaylist.getPlaylistCount() + " " + songString + " / " + util.SecondsToTimer(recentlyPlayedPlaylist.getPlaylistDuration()));
                    } else {
                        recentlyPlayedDurationCountView.setText(recentlyPlayedPlaylist.getPlaylistCount() + " " + songsString + " / " + util.SecondsToTimer(recentlyPlayedPlaylist.getPlaylistDuration()));
                    }
                }
                if (recentlyPlayedPlaylist == null) {
                    recentlyplayedImageView.setImageResource(R.drawable.album_cover);
                } else {
                    // An empty album id string falls back to the default cover.
                    if (!recentlyPlayedPlaylist.getPlaylist_aids().equals("")) {
                        imageLoader.displayImage(baseDir + recentlyPlayedPlaylist.getPlaylist_aids(), recentlyplayedImageView, displayOptions);
                    } else {
                        recentlyplayedImageView.setImageResource(R.drawable.album_cover);
                    }
                }
                favoriteCountView.setText(durCountofFavorites);
                // Null means no favorites in this load, so the default cover is set.
                if (aidOfFavorites != null) {
                    imageLoader.displayImage(baseDir + aidOfFavorites, favoriteImageView, displayOptions);
                } else {
                    favoriteImageView.setImageResource(R.drawable.album_cover);
                }

                // Same count and timer format as the recently played row, with the singular label
                // for exactly one song.
                if (mostPlayedList == null) {
                    mostPlayedCountView.setText("0 " + songsString + " / " + util.SecondsToTimer(0.0));
                } else {
                    if (mostPlayedList.getPlaylistCount() == 1) {
                        mostPlayedCountView.setText(mostPlayedList.getPlaylistCount() + " " + songString + " / " + util.SecondsToTimer(mostPlayedList.getPlaylistDuration()));
                    } else {
                        mostPlayedCountView.setText(mostPlayedList.getPlaylistCount() + " " + songsString + " / " + util.SecondsToTimer(mostPlayedList.getPlaylistDuration()));
                    }
                }
                if (mostPlayedList == null) {
                    mostPlayedImageView.setImageResource(R.drawable.album_cover);
                } else {
                    if (!mostPlayedList.getPlaylist_aids().equals("")) {
                        imageLoader.displayImage(baseDir + mostPlayedList.getPlaylist_aids(), mostPlayedImageView, displayOptions);
                    } else {
                        mostPlayedImageView.setImageResource(R.drawable.album_cover);
                    }
                }
                // Text and album id come from the latest loader 291 delivery.
                RecentlyAddedCountView.setText(durCountofRecentlyAdded);
                if (aidOfRecentlyAdded != null) {
                    imageLoader.displayImage(baseDir + aidOfRecentlyAdded, recentlyAddedImageView, displayOptions);
                } else {
                    recentlyAddedImageView.setImageResource(R.drawable.album_cover);
                }
                // finalPlayList is a HashMap with no defined order, so sorting gives the list a
                // stable order at every merge.
                Collections.sort(playlistArrayList, new Comparator<Playlist>() {
                    @Override
                    public int compare(Playlist lhs, Playlist rhs) {
                        return lhs.getPlaylistId().compareTo(rhs.getPlaylistId());
                    }
                });
                // A new adapter at every merge, set only after the header was added above.
                playlistAdapter = new placvadap(getActivity(), playlistArrayList);
                listView.setAdapter(playlistAdapter);
                // The listener reads playlistArrayList at click time, so one listener per list
                // view also serves later merges; position minus one skips the header.
                if (!listViewAdapterApplied) {
                    listViewAdapterApplied = true;
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Intent i = new Intent(getActivity(), plrv.class);
                            i.putExtra("playListName", playlistArrayList.get(position - 1).getPlaylistName());
                            startActivity(i);
                        }
                    });
                }
            }
        }

        // Empties the shown list and only the collection the reset loader fed; the adapter is
        // notified only once one exists.
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (loader.getId() == 291 || loader.getId() == 292 || loader.getId() == 290) {
                playlistArrayList.clear();
                if (playlistAdapter != null) playlistAdapter.notifyDataSetInvalidated();
            }
            if (loader.getId() == 290) {
                finalPlayList.clear();
            } else if (loader.getId() == 291) {
                playtemHashMap.clear();
            } else if (loader.getId() == 292) {
                playNameWithPath.clear();
            }
        }
    };

    /**
     * One row from loader 292: a playlist name and one song path in it.
     */
    public class playlistNameWithSongPath {
        String playListName, songPath;

        public playlistNameWithSongPath(String playListName, String songPath) {
            this.playListName = playListName;
            this.songPath = songPath;
        }

        public String getSongPath() {
            return songPath;
        }

        public String getPlayListName() {
            return playListName;
        }
    }

    /**
     * Filled by loader 292 and read by the merge.
     */
    ArrayList<playlistNameWithSongPath> playNameWithPath = new ArrayList<playlistNameWithSongPath>();
    /**
     * Keyed by playlist name: filled with empty entries by loader 290, then updated in place by
     * the merge.
     */
    HashMap<String, Playlist> finalPlayList = new HashMap<String, Playlist>();
    /**
     * Ids of the loaders that finished since the last merge, each once.
     */
    ArrayList<Integer> finishedLoaders = new ArrayList<Integer>();
    /**
     * Keyed by song path and filled by loader 291; the merge skips pairs whose path is not here.
     */
    HashMap<String, Playtem> playtemHashMap = new HashMap<String, Playtem>();
    /**
     * Backing list of the adapter, rebuilt at each merge and read by the click and context menu
     * handlers.
     */
    ArrayList<Playlist> playlistArrayList = new ArrayList<Playlist>();
}
