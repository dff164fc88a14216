/*
 * Gathers the actions a screen can run on a list of Song objects: playback and queue changes
 * through MuService, opening the player, album, artist, folder, genre and details screens,
 * ringtone, sharing, favorites, playlists and deletion. Playback calls hand the list over through
 * Super.setSongsList and put only flags and a position in the service Intent, so the list must be
 * published before the Intent is sent. Database work sits in inner AsyncTask subclasses: each
 * copies the list it is given, onPreExecute shows a ProgressDialog held in a field, and
 * onPostExecute dismisses it and shows a toast. The playlist dialogs copy the caller's list and
 * then empty it.
 */
package com.galreria.musicplayer.free.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galreria.musicplayer.free.MainActivity;
import com.galreria.musicplayer.free.MuService;
import com.galreria.musicplayer.free.Player;
import com.galreria.musicplayer.free.R;
import com.galreria.musicplayer.free.SearchActivity;
import com.galreria.musicplayer.free.Song;
import com.galreria.musicplayer.free.Super;
import com.galreria.musicplayer.free.albprv;
import com.galreria.musicplayer.free.artprv;
import com.galreria.musicplayer.free.bd.crq;
import com.galreria.musicplayer.free.bd.plst;
import com.galreria.musicplayer.free.bd.sngsql;
import com.galreria.musicplayer.free.cp.plsacp;
import com.galreria.musicplayer.free.cp.plstcr;
import com.galreria.musicplayer.free.details;
import com.galreria.musicplayer.free.fldprv;
import com.galreria.musicplayer.free.gnrprv;
import com.galreria.musicplayer.free.view.ArrayAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Every action goes through the Context given to the constructor, for intents, dialogs, strings,
 * toasts and databases. When that Context is MainActivity, albprv, artprv or SearchActivity,
 * updateSongLists also calls back into it.
 */
public class mHandler{
    /**
     * Shared by the addToFavorites and removeFromFavorites tasks. Each onPreExecute replaces it
     * and each onPostExecute dismisses whatever it holds at that moment, so it refers only to the
     * most recently created dialog.
     */
    ProgressDialog progressDialog;
    /**
     * Created in deleteSongs.onPreExecute and dismissed in its onPostExecute.
     */
    ProgressDialog pdDelete;
    int Write_Settings_RequestID = 10;
    Context context;

    public mHandler(Context context) {
        this.context = context;
    }

    /**
     * Adds a slash to the storage root only when the root lacks one, so the join never has a
     * doubled slash. A root of /storage/emulated/0 gives /storage/emulated/0/ followed by the
     * app_name and albumarts resource strings, each followed by a slash. The directory is not
     * created here.
     */
    public static String getAlbumBaseDir(Context context) {
        String externalRootDir = Environment.getExternalStorageDirectory().getPath();
        if (!externalRootDir.endsWith("/"))
            externalRootDir = externalRootDir + "/";
        return externalRootDir + context.getString(R.string.app_name) + "/" + context.getString(R.string.albumarts) + "/";
    }

    /**
     * The list is set in Super first because neither Intent carries songs, only the position and
     * the MSong flag. The service is started before Player opens, and both get the same position.
     * Of the mSong values, only 9 (the value shufflePlay passes) has any effect: it adds the
     * shufflePlay extra.
     */
    public void startPlaying(int mSong, int position, ArrayList<Song> songsList) {
        Super.setSongsList(songsList);

        Intent servi = new Intent(context, MuService.class);
        servi.putExtra("MSong", 1);
        servi.putExtra("position", position);
        if (mSong == 9)
            servi.putExtra("shufflePlay", 1);
        context.startService(servi);

        Intent playerIntent = new Intent(context, Player.class);
        playerIntent.putExtra("position", position);
        playerIntent.putExtra("MSong", 1);
        context.startActivity(playerIntent);
    }

    /**
     * Does what startPlaying does without opening Player, and adds the clear flag. The caller
     * stays on its current screen.
     */
    public void startPlayback(int position, ArrayList<Song> songsList) {
        Super.setSongsList(songsList);
        Intent servi = new Intent(context, MuService.class);
        servi.putExtra("MSong", 1);
        servi.putExtra("clear", 1);
        servi.putExtra("position", position);
        context.startService(servi);
    }

    /**
     * Sends no position. The service reads the list from Super with updateQueue set, addToQueue
     * false and playNext true; addToQueue sends the same extras with the two booleans swapped.
     */
    public void playNext(ArrayList<Song> songsList) {
        Super.setSongsList(songsList);
        Intent servi = new Intent(context, MuService.class);
        servi.putExtra("clear", 1);
        servi.putExtra("updateQueue", 1);
        servi.putExtra("addToQueue", false);
        servi.putExtra("playNext", true);
        context.startService(servi);

    }

    /**
     * Collections.shuffle reorders the caller's own list in place, so the caller sees the new
     * order too. Playback then starts at index 0 with the shuffle extra.
     */
    public void shufflePlay(ArrayList<Song> playSongList) {
        Collections.shuffle(playSongList);
        startPlaying(9, 0, playSongList);
    }

    public void addToQueue(ArrayList<Song> songsList) {
        Super.setSongsList(songsList);
        Intent servi = new Intent(context, MuService.class);
        servi.putExtra("clear", 1);
        servi.putExtra("updateQueue", 1);
        servi.putExtra("addToQueue", true);
        servi.putExtra("playNext", false);
        context.startService(servi);
    }

    /**
     * fldprv shows a folder, gnrprv a genre and artprv an artist, each read from the extras set
     * here.
     */
    public void goToFolder(int position, ArrayList<Song> playSongList) {
        // Both values come from the song at position. An index outside the list throws here,
        // before any screen opens.
        String folderName = playSongList.get(position).getFolderName();
        String folderPath = playSongList.get(position).getFolderPath();

        Intent folderIntent = new Intent(context, fldprv.class);
        folderIntent.putExtra("folderName", folderName);
        folderIntent.putExtra("folderPath", folderPath);
        folderIntent.putExtra("showActivityTransition", 1);
        context.startActivity(folderIntent);

    }

    public void goToGenre(int position, ArrayList<Song> playSongList) {
        String genreName = playSongList.get(position).getGenre();

        Intent genreIntent = new Intent(context, gnrprv.class);
        genreIntent.putExtra("genreName", genreName);
        genreIntent.putExtra("showActivityTransition", 1);
        context.startActivity(genreIntent);
    }

    public void goToAlbum(int position, ArrayList<Song> songsList) {
        String albumName = songsList.get(position).getAlbum();
        Long aid = songsList.get(position).getAid();

        Intent albumIntent = new Intent(context, albprv.class);
        albumIntent.putExtra("albumName", albumName);
        albumIntent.putExtra("albumId", aid);
        albumIntent.putExtra("showActivityTransition", 1);
        context.startActivity(albumIntent);
    }

    /**
     * The extra key is spelled ArtistName with a capital letter, unlike the keys of the other
     * navigation methods. The receiving screen must read that exact spelling.
     */
    public void goToArtist(int position, ArrayList<Song> songsList) {
        String artistName = songsList.get(position).getArtist();

        Intent artistIntent = new Intent(context, artprv.class);
        artistIntent.putExtra("ArtistName", artistName);
        artistIntent.putExtra("showActivityTransition", 1);
        context.startActivity(artistIntent);
    }

    /**
     * On Android M and later, writing the default ringtone needs the user's write-settings grant.
     * Without it the method only opens the system grant screen for this package and returns, so
     * the user has to start the action again afterwards. With the grant, or on older versions, a
     * confirmation dialog runs the MediaStore steps on Yes. Any exception, including a bad
     * position, is caught and ignored without a message.
     */
    public void setAsRingtone(int position, ArrayList<Song> songsList) {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.System.canWrite(context)) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                    // Needed so the settings screen can be started even when context is not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    final Song songToSetAsRingtone = songsList.get(position);
                    // The File is only used for its absolute path, which fills the DATA column and
                    // the delete selection below.
                    final File ringtoneFile = new File(songToSetAsRingtone.getSongPath());
                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
                    dlgAlert.setMessage(String.format(context.getString(R.string.doYouWantToSetThisAsRingtone), songToSetAsRingtone.getTitle()));
                    dlgAlert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
                            values.put(MediaStore.MediaColumns.TITLE, songToSetAsRingtone.getTitle());
                            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                            values.put(MediaStore.Audio.Media.ARTIST, songToSetAsRingtone.getArtist());
                            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                            values.put(MediaStore.Audio.Media.IS_ALARM, false);
                            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                            Uri uri = MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath());
                            // The delete runs before the insert and removes any existing row with
                            // the same DATA path. Repeating the action therefore leaves one row
                            // for the file instead of stacking duplicates.
                            context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{ringtoneFile.getAbsolutePath()});
                            Uri newUri = context.getContentResolver().insert(uri, values);
                            // The new row inserted just above becomes the system's default
                            // ringtone. The success toast shows whenever this line returns without
                            // throwing.
                            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);
                            Toast.makeText(context, String.format(context.getString(R.string.ringtoneChangedSuccessfully), songToSetAsRingtone.getTitle()), Toast.LENGTH_LONG).show();
                        }
                    });
                    dlgAlert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    // Back presses and outside taps do not close the dialog; only Yes or No do.
                    dlgAlert.setCancelable(false);
                    dlgAlert.create().show();
                }
            } else {
                // Same dialog and MediaStore steps as the granted branch. No permission check is
                // made on these older versions.
                final Song songToSetAsRingtone = songsList.get(position);
                final File ringtoneFile = new File(songToSetAsRingtone.getSongPath());
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
                dlgAlert.setMessage(String.format(context.getString(R.string.doYouWantToSetThisAsRingtone), songToSetAsRingtone.getTitle()));
                dlgAlert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
                        values.put(MediaStore.MediaColumns.TITLE, songToSetAsRingtone.getTitle());
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                        values.put(MediaStore.Audio.Media.ARTIST, songToSetAsRingtone.getArtist());
                        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                        values.put(MediaStore.Audio.Media.IS_ALARM, false);
                        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                        Uri uri = MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath());
                        context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{ringtoneFile.getAbsolutePath()});
                        Uri newUri = context.getContentResolver().insert(uri, values);
                        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);
                        Toast.makeText(context, String.format(context.getString(R.string.ringtoneChangedSuccessfully), songToSetAsRingtone.getTitle()), Toast.LENGTH_LONG).show();
                    }
                });
                dlgAlert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dlgAlert.setCancelable(false);
                dlgAlert.create().show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * A single song is sent as ACTION_SEND with one EXTRA_STREAM Uri. Any other size, including an
     * empty list, switches to ACTION_SEND_MULTIPLE with a list of Uris. Every Uri is a file Uri
     * built from the song path. Any exception raised in the try block shows the noSharingAppFound
     * toast, whatever its cause.
     */
    public void shareSongs(ArrayList<Song> songsList) {
        try {
            int songsListSize = songsList.size();
            final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("audio/*");
            if (songsListSize == 1) {
                File tmpSong = new File(songsList.get(0).getSongPath());
                Uri SingSongUri = Uri.fromFile(tmpSong);
                sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, SingSongUri);
            } else {
                ArrayList<Uri> files = new ArrayList<>();
                for (Song song : songsList) {
                    File file = new File(song.getSongPath());
                    Uri uri = Uri.fromFile(file);
                    files.add(uri);
                }
                // The action set in the Intent constructor is replaced here, so the multi-file
                // case is sent as ACTION_SEND_MULTIPLE.
                sharingIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                sharingIntent.putExtra(Intent.EXTRA_STREAM, files);
            }
            context.startActivity(Intent.createChooser(sharingIntent, context.getResources().getString(R.string.share_via)));
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.noSharingAppFound), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The task copies the list in its constructor, so the caller may change or clear its list once
     * this returns.
     */
    public void addToFavorite(ArrayList<Song> songsList) {
        new addToFavorites(songsList).execute("");
    }

    /**
     * Works in two steps: getPlaylistsList loads the names, and its onPostExecute calls the
     * private addToPlaylist overload, which shows the chooser.
     */
    public void addToPlaylist(ArrayList<Song> songsList, Boolean refreshPlaylistFragment) {
        new getPlaylistsList(songsList, refreshPlaylistFragment).execute("");
    }

    /**
     * Copies the songs into songlist and empties the list passed in, so the dialog's click handler
     * holds the only remaining copy. The adapter's entries come straight from getPlaylistsList:
     * its label sits at index 0 and the stored names follow in cursor order.
     */
    private void addToPlaylist(final Boolean refreshPlaylistFragment, final ArrayList<String> playlists, final ArrayList<Song> songsList) {
        final ArrayList<Song> songlist = new ArrayList<>();
        songlist.addAll(songsList);
        songsList.clear();

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
        builderSingle.setTitle(context.getString(R.string.select_a_playlist));

        final ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<>(context, R.layout.select_item);

        arrayAdapter.addAll(playlists);

        builderSingle.setNegativeButton(context.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builderSingle.setAdapter(arrayAdapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // the first entry is the "create playlist" item
                        if (which == 0) {
                            // That method copies songlist into its own list and empties it, so the
                            // clear on the next line finds it already empty.
                            createPlaylistDialogueAndInsert(false, songlist);
                            songlist.clear();
                        } else {
                            String playlistName = arrayAdapter.getItem(which);
                            // The task's constructor copies songlist before the next line clears
                            // it, so the clear does not remove the songs being added.
                            new updatePlaylistsWithNewSongs(playlistName, songlist).execute("");
                            songlist.clear();

                        }
                    }
                });

        builderSingle.create();
        builderSingle.show();
    }

    /**
     * Shows a name prompt. On confirm, an empty name only shows invalidname. Otherwise a row with
     * the name and the getDateTime timestamp is inserted through plstcr.CONTENT_URI, and the
     * copied songs are appended only when that insert returns a Uri.
     */
    public void createPlaylistDialogueAndInsert(Boolean refreshPlaylistFragment, ArrayList<Song> songsList) {
        final ArrayList<Song> songlist = new ArrayList<>();
        songlist.addAll(songsList);
        // The caller's list is empty once this line runs, so a caller that needs its songs later
        // must keep its own copy.
        songsList.clear();

        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(context);
        @SuppressLint("InflateParams") View promptsView = layoutInflaterAndroid.inflate(R.layout.createplaylist, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(context.getResources().getString(R.string.new_playlist));
        alertDialog.setView(promptsView);
        final EditText playlistInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
        alertDialog.setPositiveButton(context.getResources().getString(R.string.createplaylist),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String playlistName = playlistInput.getText().toString();
                        // Only a zero-length name is rejected; a name made only of spaces passes
                        // this check.
                        if (playlistName.compareTo("") == 0) {
                            Toast.makeText(context, context.getResources().getString(R.string.invalidname), Toast.LENGTH_LONG).show();
                        } else {
                            ContentValues values = new ContentValues();
                            values.put("name", playlistName);
                            values.put("date", getDateTime());
                            Uri playlistUri = context.getContentResolver().insert(plstcr.CONTENT_URI, values);
                            if (playlistUri == null)
                                Toast.makeText(context, context.getResources().getString(R.string.error_while_creating_playlist), Toast.LENGTH_LONG).show();
                            else {
                                // Reached only once the playlist row exists. A failed insert shows
                                // an error and adds no songs.
                                new updatePlaylistsWithNewSongs(playlistName, songlist).execute("");
                                songlist.clear();
                            }
                        }
                    }
                });

        alertDialog.setNegativeButton(context.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Only the file path of the song at position is passed to the details screen.
     */
    public void showDetails(int position, ArrayList<Song> playSongList) {
        Intent detailsIntent = new Intent(context, details.class);
        detailsIntent.putExtra("path", playSongList.get(position).getSongPath());
        context.startActivity(detailsIntent);
    }

    /**
     * The confirmation text names the song only when the list holds exactly one song. For more
     * songs the name is empty, and deleteSongs then reports a count instead. The whole list is
     * deleted, not just the song at position.
     */
    public void delete(int position, ArrayList<Song> playSongList) {
        String deleteMessageName = "";
        if (playSongList.size() == 1)
            deleteMessageName = playSongList.get(0).getTitle();
        delete(position, playSongList, deleteMessageName);
    }

    /**
     * The list is copied before the dialog shows, so changes the caller makes while the dialog is
     * open do not change what Yes deletes. Cancel closes the dialog and does nothing else.
     */
    public void delete(int position, final ArrayList<Song> songsList, final String deleteMessageName) {
        final ArrayList<Song> playSongList = new ArrayList<>();
        playSongList.addAll(songsList);

        new AlertDialog.Builder(context)
                .setMessage(String.format(context.getString(R.string.deleteSongsMessage), deleteMessageName))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new deleteSongs(playSongList, deleteMessageName).execute("");
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Checks the four activity types in order and refreshes the first that matches. Any Context
     * type then sends the update flag to MuService, so the service is refreshed even when no
     * screen is.
     */
    public void updateSongLists() {
        if (context instanceof MainActivity) {
            ((MainActivity) context).updateSongsList();
        } else if (context instanceof albprv) {
            ((albprv) context).updateSongsList();
        } else if (context instanceof artprv) {
            ((artprv) context).updateSongsList();
        } else if (context instanceof SearchActivity) {
            ((SearchActivity) context).updateSongsList();
        }

        Intent servi = new Intent(context, MuService.class);
        servi.putExtra("update", 1);
        context.startService(servi);
    }

    public void removeFavorites(ArrayList<Song> songsList) {
        new removeFromFavorites(songsList).execute("");
    }

    /**
     * Formats the current time as yyyy-MM-dd HH:mm:ss, using 24-hour time and the default locale
     * and time zone. createPlaylistDialogueAndInsert stores the result in the playlist's date
     * column.
     */
    public String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Deletes songs from the playlist, queue and media databases and from storage. It then removes
     * or updates their albums, artists and genres. The constructor calls
     * Super.setUpdateContent(true) as soon as the task is built, before any work starts.
     */
    private class deleteSongs extends AsyncTask<String, Void, String> {
        ArrayList<Song> songs = new ArrayList<>();
        String message;
        /**
         * songCount keeps the original number of songs for the final message; onPostExecute resets
         * it to zero.
         */
        int count = 0, songCount;

        public deleteSongs(ArrayList<Song> songsList, String message) {
            this.message = message;
            songs.clear();
            songs.addAll(songsList);
            songCount = songsList.size();
            Super.setUpdateContent(true);
        }

        /**
         * Runs one transaction on each of the sngsql, plst and crq databases. All three are marked
         * successful only after every song, album, artist and genre step finished, so an exception
         * skips those calls and each endTransaction rolls back its database. File deletion is
         * outside the transactions: files removed before a failure stay removed.
         */
        @Override
        protected String doInBackground(String... params) {
            SQLiteDatabase db = new sngsql(context).getWritableDatabase();
            // Maps each album name to the aid of the first song seen with that name. The album
            // loop below removes every album that still has songs, leaving only the ids of albums
            // that are now empty.
            HashMap<String, Long> AlbumsToBeDeleted = new HashMap<>();
            HashMap<String, Integer> albumCount = new HashMap<>();
            HashMap<String, Integer> artistCount = new HashMap<>();
            HashMap<String, Integer> genreCount = new HashMap<>();

            SQLiteDatabase playlistDB = new plst(context).getWritableDatabase();
            SQLiteDatabase queueDB = new crq(context).getWritableDatabase();
            playlistDB.beginTransaction();
            db.beginTransaction();
            queueDB.beginTransaction();
            try{
                for (Song song : songs) {
                    // Counts deleted songs per album, artist and genre. Three songs from one album
                    // by one artist, spread over two genres, give an album count of 3, an artist
                    // count of 3 and genre counts of 2 and 1.
                    if (albumCount.containsKey(song.getAlbum())) {
                        albumCount.put(song.getAlbum(), albumCount.get(song.getAlbum()) + 1);
                    } else {
                        albumCount.put(song.getAlbum(), 1);
                        AlbumsToBeDeleted.put(song.getAlbum(), song.getAid());
                    }

                    if (artistCount.containsKey(song.getArtist())) {
                        artistCount.put(song.getArtist(), artistCount.get(song.getArtist()) + 1);
                    } else
                        artistCount.put(song.getArtist(), 1);

                    if (genreCount.containsKey(song.getGenre())) {
                        genreCount.put(song.getGenre(), genreCount.get(song.getGenre()) + 1);
                    } else
                        genreCount.put(song.getGenre(), 1);

                    // Rows are matched by the song's file path, which is stored in the path column
                    // of the playlist table and in the location column of the queue and media
                    // tables.
                    playlistDB.delete("songs", "path =?", new String[]{song.getSongPath()});
                    queueDB.delete("songs", "location =?", new String[]{song.getSongPath()});
                    db.delete("media", "location =?", new String[]{song.getSongPath()});
                    // File.delete reports failure by returning false rather than throwing. The
                    // result is not checked, so the database rows go even if the file stays.
                    new File(song.getSongPath()).delete();
                }

                for (Map.Entry<String, Integer> entry : albumCount.entrySet()) {
                    String albumName = entry.getKey();
                    int AlbumCount = entry.getValue();

                    // This query runs after the media rows are deleted, so any returned row means
                    // the album still has other songs. The limit only caps how many rows are read;
                    // the test below only asks whether the count is zero. Albums are matched by
                    // name, so separate albums that share a name are counted together.
                    Cursor albumCountCursor = db.query("media", new String[]{"album"}, "album =?",
                            new String[]{albumName}, null, null, null, String.valueOf(AlbumCount));
                    // An album with no songs left loses its albums row and keeps its id in
                    // AlbumsToBeDeleted. An album that still has songs is dropped from that map.
                    // The artist and genre loops rely on this loop having run first.
                    if (albumCountCursor.getCount() == 0)
                        db.delete("albums", "name =?", new String[]{albumName});
                    else
                        AlbumsToBeDeleted.remove(albumName);
                    albumCountCursor.close();
                }

                // An artist with no media rows left is deleted. Otherwise its stored song count
                // drops by the number of songs deleted here, and its album count and albumId list
                // lose every emptied album whose id is in the list.
                for (Map.Entry<String, Integer> entry : artistCount.entrySet()) {
                    String artistName = entry.getKey();
                    int ArtistCount = entry.getValue();

                    Cursor artistCountCursor = db.query("media", new String[]{"artist"}, "artist =?",
                            new String[]{artistName}, null, null, null, String.valueOf(ArtistCount));

                    if (artistCountCursor.getCount() == 0) {
                        db.delete("artists", "name =?", new String[]{artistName});
                    } else {
                        // Only the first artists row with this name is read, but the update below
                        // writes its new values to every row with that name.
                        Cursor updateArtistCursor = db.query("artists", new String[]{"*"}, "name =?", new String[]{artistName}, null, null, null, "1");
                        if (updateArtistCursor.moveToFirst()) {
                            int noOfSongsInArtist = updateArtistCursor.getInt(updateArtistCursor.getColumnIndex("songs"));
                            // For example, a stored count of 10 with 3 of the artist's songs
                            // deleted becomes 7.
                            noOfSongsInArtist -= ArtistCount;
                            int noOfAlbumsInArtist = updateArtistCursor.getInt(updateArtistCursor.getColumnIndex("albums"));
                            String albumIds = updateArtistCursor.getString(updateArtistCursor.getColumnIndex("albumId"));

                            // drop the ids of albums that are gone from the stored id list
                            for (Map.Entry<String, Long> album : AlbumsToBeDeleted.entrySet()) {
                                // Ids are stored as ", "-separated entries and matched whole. For
                                // example, removing 5 from "15, 5, 8" leaves "15, 8" and lowers
                                // the album count by one.
                                Long ID = album.getValue();

                                // The id is a Long, so its digits add no regex metacharacters. The
                                // lookahead keeps the following separator, so removing the first
                                // entry of "5, 8" first leaves ", 8", and replaceFirst then trims
                                // that to "8". Removing the only entry leaves an empty string.
                                if (albumIds.matches("(.*, )?" + ID + "(, .*)?")) {
                                    albumIds = albumIds.replaceAll("(^|, )" + ID + "(?=, |$)", "").replaceFirst("^, ", "");
                                    // The count drops once per emptied album, even when replaceAll
                                    // removed several copies of its id.
                                    noOfAlbumsInArtist--;
                                }
                            }

                            ContentValues updatedArtist = new ContentValues();
                            updatedArtist.put("songs", noOfSongsInArtist);
                            updatedArtist.put("albums", noOfAlbumsInArtist);
                            updatedArtist.put("albumId", albumIds);
                            db.update("artists", updatedArtist, "name =?", new String[]{artistName});
                        }
                        updateArtistCursor.close();
                    }
                    artistCountCursor.close();
                }

                // Same steps as the artist loop, applied to the genres table and the genre counts,
                // with the same rule for albumId lists and album counts.
                for (Map.Entry<String, Integer> entry : genreCount.entrySet()) {
                    String genreName = entry.getKey();
                    int GenreCount = entry.getValue();

                    Cursor genreCountCursor = db.query("media", new String[]{"genre"}, "genre =?",
                            new String[]{genreName}, null, null, null, String.valueOf(GenreCount));

                    if (genreCountCursor.getCount() == 0) {
                        db.delete("genres", "name =?", new String[]{genreName});
                    } else {
                        Cursor updateGenreCursor = db.query("genres", new String[]{"*"}, "name =?", new String[]{genreName}, null, null, null, "1");
                        if (updateGenreCursor.moveToFirst()) {
                            int noOfSongsInGenre = updateGenreCursor.getInt(updateGenreCursor.getColumnIndex("songs"));
                            noOfSongsInGenre -= GenreCount;
                            int noOfAlbumsInGenre = updateGenreCursor.getInt(updateGenreCursor.getColumnIndex("albums"));
                            String albumIds = updateGenreCursor.getString(updateGenreCursor.getColumnIndex("albumId"));

                            for (Map.Entry<String, Long> album : AlbumsToBeDeleted.entrySet()) {
                                Long ID = album.getValue();

                                if (albumIds.matches("(.*, )?" + ID + "(, .*)?")) {
                                    albumIds = albumIds.replaceAll("(^|, )" + ID + "(?=, |$)", "").replaceFirst("^, ", "");
                                    noOfAlbumsInGenre--;
                                }
                            }

                            ContentValues updatedGenre = new ContentValues();
                            updatedGenre.put("songs", noOfSongsInGenre);
                            updatedGenre.put("albums", noOfAlbumsInGenre);
                            updatedGenre.put("albumId", albumIds);
                            db.update("genres", updatedGenre, "name =?", new String[]{genreName});
                        }
                        updateGenreCursor.close();
                    }
                    genreCountCursor.close();
                }
                // Reached only when every step above completed. The commits themselves happen in
                // the endTransaction calls below, one database at a time.
                playlistDB.setTransactionSuccessful();
                queueDB.setTransactionSuccessful();
                db.setTransactionSuccessful();
            }
            finally {
                // Runs whether or not a step threw, so all three databases are ended and closed
                // either way. An exception still leaves doInBackground after this block.
                playlistDB.endTransaction();
                queueDB.endTransaction();
                db.endTransaction();
                playlistDB.close();
                queueDB.close();
                db.close();
            }

            return "Executed";
        }

        /**
         * Dismisses pdDelete, refreshes the screens and the service, and then builds the message.
         * A non-empty name uses sdeleted. An empty name uses the titled form for one song, or the
         * count form otherwise. Deleting 4 songs through the two-argument delete passes an empty
         * name, so songsDeletedSuccessfully is formatted with 4.
         */
        @Override
        protected void onPostExecute(String result) {
            pdDelete.dismiss();
            updateSongLists();

            if (message.length() == 0) {
                if (songCount == 1)
                    message = String.format(context.getString(R.string.songDeletedSuccessfully), songs.get(0).getTitle());
                else
                    message = String.format(context.getString(R.string.songsDeletedSuccessfully), songCount);
            } else
                message = String.format(context.getString(R.string.sdeleted), message);

            if (songCount == 1)
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            else
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            songs.clear();
            songCount = 0;
        }

        /**
         * Replaces pdDelete, so the field refers only to the dialog of the most recent delete.
         */
        @Override
        protected void onPreExecute() {
            pdDelete = new ProgressDialog(context);
            pdDelete.setMessage(context.getString(R.string.please_wait));
            pdDelete.show();
        }
    }

    /**
     * Removes the songs' favorite status in the sngsql and crq databases. The toast uses a
     * singular or plural string depending on songCount, and both are formatted with songCount.
     */
    private class removeFromFavorites extends AsyncTask<String, Void, String> {
        ArrayList<Song> songs = new ArrayList<>();
        int count = 0;
        int songCount;

        public removeFromFavorites(ArrayList<Song> songsList) {
            songs.clear();
            songs.addAll(songsList);
            songCount = songsList.size();
        }

        @Override
        protected String doInBackground(String... params) {
            sngsql songsDB = new sngsql(context);
            // count is not used for the message; both toasts report songCount.
            count = songsDB.removeFromFavorites(songs);
            // The queue database gets the same song list after the songs database, so both hold
            // the change.
            crq currentQDB = new crq(context);
            currentQDB.removeFromFavorites(songs);
            return "Executed";
        }

        /**
         * Dismisses the shared outer progressDialog, which holds the dialog from the last
         * favorites task to run onPreExecute.
         */
        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            updateSongLists();

            if (songCount == 1)
                Toast.makeText(context, String.format(context.getString(R.string.songremovedFromFavorites), songCount), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(context, String.format(context.getString(R.string.songsremovedFromFavorites), songCount), Toast.LENGTH_LONG).show();

            songs.clear();
            songCount = 0;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.removing_from_favorites));
            progressDialog.show();
        }
    }

    /**
     * Marks the songs as favorites in the sngsql and crq databases and chooses one of three
     * messages. For example, 5 songs with a returned count of 3 give the alternate message
     * formatted with 3. 5 songs with a count of 5 give songsaddedTo formatted with 5.
     */
    private class addToFavorites extends AsyncTask<String, Void, String> {
        ArrayList<Song> songs = new ArrayList<>();
        int count = 0;
        int songCount;

        public addToFavorites(ArrayList<Song> songsList) {
            songs.clear();
            songs.addAll(songsList);
            songCount = songsList.size();
        }

        @Override
        protected String doInBackground(String... params) {
            sngsql songsDB = new sngsql(context);
            // count is what sngsql.addToFavorites returns. It is compared with songCount below to
            // pick the message.
            count = songsDB.addToFavorites(songs);
            crq currentQDB = new crq(context);
            currentQDB.addToFavorites(songs);
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            updateSongLists();
            // A single song always gets the titled message. For more than one, a count that
            // differs from songCount selects the alternate message that reports count.
            if (songCount == 1)
                Toast.makeText(context, String.format(context.getString(R.string.addedTo), songs.get(0).getTitle(), context.getString(R.string.favorites)), Toast.LENGTH_LONG).show();
            else if (songCount != count)
                Toast.makeText(context, String.format(context.getString(R.string.songAddedToFavAlreadyinFavNotAdded), count), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(context, String.format(context.getString(R.string.songsaddedTo), count, context.getString(R.string.favorites)), Toast.LENGTH_LONG).show();
            songs.clear();
            songCount = 0;
        }

        /**
         * Writes the outer progressDialog field, the same one removeFromFavorites uses.
         */
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.adding_to_favorites));
            progressDialog.show();
        }
    }

    /**
     * Appends the songs to the end of the named playlist with one bulkInsert through plsacp. This
     * task keeps its own progressDialog, separate from the outer field.
     */
    private class updatePlaylistsWithNewSongs extends AsyncTask<String, Void, String> {
        ArrayList<Song> songs = new ArrayList<>();
        ProgressDialog progressDialog;
        int songCount;
        String playlistName;

        public updatePlaylistsWithNewSongs(String playlistName, ArrayList<Song> songsList) {
            songs.clear();
            songs.addAll(songsList);
            songCount = songsList.size();
            this.playlistName = playlistName;
        }

        @Override
        protected String doInBackground(String... params) {
            int i = 0;
            plst playlistDB = new plst(context);
            // Positions start one past the value getMaxColumnData returns for this name and rise
            // by one per song in list order. If it returns 4, three songs get 5, 6 and 7.
            int songPositionPlaylist = playlistDB.getMaxColumnData(playlistName) + 1;

            // Sized from songCount, which the constructor took from the same list, so every slot
            // is filled. An empty list sends an empty array.
            ContentValues[] cvArr = new ContentValues[songCount];
            for (Song song : songs) {
                ContentValues values = new ContentValues();
                values.put("name", playlistName);
                values.put("item_position", songPositionPlaylist);
                values.put("path", song.getSongPath());
                cvArr[i++] = values;
                songPositionPlaylist++;
            }

            // The toast below reports songCount, not a count returned by the provider.
            context.getContentResolver().bulkInsert(plsacp.CONTENT_URI, cvArr);
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            if (songCount == 1)
                Toast.makeText(context, String.format(context.getString(R.string.addedTo), songs.get(0).getTitle(), playlistName), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(context, String.format(context.getString(R.string.songsaddedTo), songCount, playlistName), Toast.LENGTH_LONG).show();

            songs.clear();
            songCount = 0;
            playlistName = null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.please_wait));
            progressDialog.show();
        }
    }

    /**
     * Collects the names for the playlist chooser and puts the create-playlist label first. A null
     * cursor or an empty table leaves only that label, so the dialog still offers to create a
     * playlist.
     */
    private class getPlaylistsList extends AsyncTask<String, Void, String> {
        ArrayList<String> playlists = new ArrayList<>();
        ArrayList<Song> songs = new ArrayList<>();
        ProgressDialog progressDialog;
        Boolean refreshPlaylistFragment;

        public getPlaylistsList(ArrayList<Song> songsList, Boolean refreshPlaylistFragment) {
            songs.clear();
            playlists.clear();
            // This label must be added before any name, because the chooser treats index 0 as the
            // create action.
            playlists.add(context.getString(R.string.createplaylist));

            songs.addAll(songsList);
            this.refreshPlaylistFragment = refreshPlaylistFragment;
        }

        /**
         * Queries all columns of the plstcr provider but reads only name, keeping the cursor's row
         * order.
         */
        @Override
        protected String doInBackground(String... params) {
            Cursor cursor = context.getContentResolver().query(plstcr.CONTENT_URI, new String[]{"*"}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int playListNameCol = cursor.getColumnIndex("name");
                    do {
                        String pname = cursor.getString(playListNameCol);
                        playlists.add(pname);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            // The songs list is cleared right after this call. addToPlaylist copies it first, for
            // that reason.
            addToPlaylist(refreshPlaylistFragment, playlists, songs);
            playlists.clear();
            songs.clear();
        }

        /**
         * Creates this task's own dialog, which is dismissed in onPostExecute before the chooser
         * opens.
         */
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.please_wait));
            progressDialog.show();
        }
    }
}
