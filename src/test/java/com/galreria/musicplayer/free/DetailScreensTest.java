/*
 * Robolectric tests that scan a three-song library, open SearchActivity and drive the app as a
 * user would: typing a query, tapping a row or picking an action from a row's overflow popup. The
 * helpers chain those steps: search types into the toolbar's SearchView and idles, pick clicks a
 * menu item by id, follow builds whichever activity was started last, and queue reads MuService's
 * queue. Assertions then check shown titles, started intents, that queue, database rows and files
 * on disk.
 */
package com.galreria.musicplayer.free;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.galreria.musicplayer.free.bd.sngsql;
import com.galreria.musicplayer.free.cp.plsacp;
import com.galreria.musicplayer.free.cp.plstcr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.*;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.galreria.musicplayer.free.Phone.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Detail screens, song actions (pltrmenu) and search, each joined from a search row as the app does. */
@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {
    Application app;
    SearchActivity search;
    File alpha;

    @Before
    public void library() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Media.grant();
        // The arguments after the path are length in seconds (details show 0:20), title, artist,
        // album and genre; alpha is kept for path and deletion checks.
        alpha = Media.song("a.wav", 20, "alpha one", "band x", "album p", "rock");
        Media.song("b.wav", 30, "beta two", "band x", "album p", "rock");
        // In a subfolder, so the folder screen for alpha lists only a and b.
        Media.song("sub/c.wav", 20, "gamma", "solo y", "album q", "jazz");
        Media.scan(app);
        run(600); // the scan's queue update reaches the service before the user taps a song
        // setup runs create, start and resume before the tests touch the screen.
        search = Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class)).setup().get();
    }

    @After
    public void end() {
        stop();
    }

    ListView search(String query) {
        Toolbar bar = search.findViewById(R.id.toolbar);
        ((SearchView) bar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Media.idle(300);
        return search.findViewById(R.id.listView);
    }

    static List<String> titles(AbsListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // A fresh view per position is enough to read each row's title.
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.song_title);
            if (title != null) // not a header
                titles.add(title.getText().toString());
        }
        return titles;
    }

    /** Taps the row's overflow and the item of the popup the code shows. */
    static void pick(AbsListView list, int row, int item) {
        list.getAdapter().getView(row, null, list).findViewById(R.id.moOpt).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == item)
                menu.performItemClick(null, i, 0);
        Media.idle(300);
    }

    Activity go(String query, int action) throws Exception {
        pick(search(query), 0, action);
        return follow();
    }

    @SuppressWarnings("unchecked")
    Activity follow() throws Exception {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Built from the started intent itself, so its extras reach the new screen.
        Activity screen = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        Media.idle(300);
        return screen;
    }

    /** Serves the started intents and gives MuService's queue, the playing song first. */
    List<String> queue() {
        run(200);
        List<String> queue = new ArrayList<>();
        for (Song song : service().songList)
            queue.add(song.getTitle());
        // E.g. songList [beta two] at position 0 gives [beta two, beta two].
        queue.add(0, queue.get(service().position));
        return queue;
    }

    @Test
    public void searchFindsByTitleAndArtistAndATapPlays() {
        // Matching ignores case: ALP finds alpha one, and solo matches gamma's artist.
        assertEquals(asList("alpha one"), titles(search("ALP")));
        assertEquals(asList("gamma"), titles(search("solo")));
        search("");
        // Empty text shows the search image; no match shows noResults.
        assertEquals(View.VISIBLE, search.findViewById(R.id.searchImage).getVisibility());
        search("zzz");
        assertEquals(View.VISIBLE, search.findViewById(R.id.noResults).getVisibility());
        shadowOf(search("band")).performItemClick(1);
        // List position 1 reaches the player as song position 0, and the queue then holds only
        // beta two.
        assertEquals(0, shadowOf(app).getNextStartedActivity().getIntExtra("position", -1));
        assertEquals(asList("beta two", "beta two"), queue());
    }

    @Test
    public void albumFolderGenreAndArtistScreensListTheirSongsAndPlayOnTapAndDetailsShowTheTags() throws Exception {
        ListView album = go("alpha", R.id.action_goToAlbum).findViewById(R.id.listView);
        assertEquals(asList("alpha one", "beta two"), titles(album));
        // Album and folder lists start with songs, so position 1 is beta two.
        shadowOf(album).performItemClick(1);
        assertEquals("beta two", queue().get(0));

        ListView folder = go("alpha", R.id.action_goToFolder).findViewById(R.id.listView);
        assertEquals(asList("alpha one", "beta two"), titles(folder));
        shadowOf(folder).performItemClick(1);
        assertEquals("beta two", queue().get(0));

        ListView genre = go("gamma", R.id.action_goToGenre).findViewById(R.id.listView);
        assertEquals(asList("gamma"), titles(genre));
        // Here the one song sits at position 1, after a row with no title.
        shadowOf(genre).performItemClick(1);
        assertEquals(asList("gamma", "gamma"), queue());

        Activity artist = go("alpha", R.id.action_goToArtist);
        ListView songs = artist.findViewById(R.id.listView);
        assertEquals(asList("beta two", "alpha one"), titles(songs));
        // Position 2 is alpha one, the second song after one untitled row.
        shadowOf(songs).performItemClick(2);
        assertEquals("alpha one", queue().get(0));
        AbsListView albums = artist.findViewById(R.id.gridView);
        // Position 2 of the album grid is album p, as the tap below confirms.
        pick(albums, 2, R.id.action_addToQueue);
        assertEquals(asList("alpha one", "beta two", "alpha one", "beta two", "alpha one"), queue());
        shadowOf(albums).performItemClick(2);
        assertEquals("album p", ((Toolbar) follow().findViewById(R.id.toolbar)).getTitle());

        Activity details = go("alpha", R.id.action_details);
        int[] ids = {R.id.dtitle, R.id.dartist, R.id.dalbum, R.id.dgenre, R.id.dduration, R.id.dpath};
        // The genre shows as Rock though it was scanned as rock, and 20 seconds shows as 0:20.
        String[] shown = {"alpha one", "band x", "album p", "Rock", "0:20", alpha.getPath()};
        for (int i = 0; i < ids.length; i++)
            assertEquals(shown[i], ((TextView) details.findViewById(ids[i])).getText().toString());
    }

    @Test
    public void genreScreenTurnedKeepsOneListAndOneHeader() {
        pick(search("gamma"), 0, R.id.action_goToGenre);
        ActivityController<gnrprv> genre = Robolectric.buildActivity(gnrprv.class, shadowOf(app).getNextStartedActivity()).setup();
        Media.idle(300);
        // Recreating must not add a second fragment or header, and the list must survive.
        genre.recreate();
        Media.idle(300);
        assertEquals(1, genre.get().getSupportFragmentManager().getFragments().size());
        assertEquals(1, ((ViewGroup) genre.get().findViewById(R.id.albLnq)).getChildCount());
        assertEquals(asList("gamma"), titles((ListView) genre.get().findViewById(R.id.listView)));
    }

    @Test
    public void playNextAndAddToQueueChangeTheServiceQueue() {
        pick(search("gamma"), 0, R.id.action_play);
        assertEquals(asList("gamma", "gamma"), queue());
        pick(search("beta"), 0, R.id.action_addToQueue);
        assertEquals(asList("gamma", "gamma", "beta two"), queue());
        pick(search("alpha"), 0, R.id.action_playNext);
        // playNext puts alpha one straight after the playing gamma, ahead of beta two queued
        // earlier.
        assertEquals(asList("gamma", "gamma", "alpha one", "beta two"), queue());
        pick(search("band"), 0, R.id.action_shufflePlay);
        // Shuffle play from row 0 of the band results leaves alpha one playing alone, with shuffle
        // set to 1.
        assertEquals(asList("alpha one", "alpha one"), queue());
        assertEquals(1, service().shuffle);
    }

    @Test
    public void deleteAsksThenRemovesFileAndRowsKeepingAnAlbumWithOtherSongs() throws Exception {
        ListView album = go("alpha", R.id.action_goToAlbum).findViewById(R.id.listView);
        // The first pass deletes alpha and leaves beta two, so the album, artist and genre rows
        // stay; the second deletes beta two, and null expects none.
        for (String left : new String[]{"beta two", null}) {
            pick(album, 0, R.id.action_delete);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
            Media.idle(1000);
            assertEquals(left == null ? 0 : 1, titles(album).size());
            // The three tables are cross joined, so the count is 1 while each named row exists
            // once and 0 once any is gone.
            Cursor rows = new sngsql(app).getReadableDatabase().rawQuery("select * from albums, artists, genres"
                    + " where albums.name='album p' and artists.name='band x' and genres.name='Rock'", null);
            assertEquals(left == null ? 0 : 1, rows.getCount());
        }
        assertFalse(alpha.exists());
        // With both band x songs gone, gamma is the only match for a.
        assertEquals(asList("gamma"), titles(search("a")));
    }

    @Test
    public void deletingTheLastListedAlbumOfAnArtistDropsItsIdAndCount() throws Exception {
        // A second album of band x in genre rock, whose deletion leaves album p as the only album
        // of that artist and genre.
        Media.song("sub/d.wav", 20, "delta", "band x", "album r", "rock"); // scanned after album p
        Media.scan(app);
        pick(search("delta"), 0, R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        Media.idle(1000);
        Cursor rows = new sngsql(app).getReadableDatabase().rawQuery("select albums._id, artists.albums, artists.albumId,"
                + " genres.albums, genres.albumId from albums, artists, genres"
                + " where albums.name='album p' and artists.name='band x' and genres.name='Rock'", null);
        assertTrue(rows.moveToFirst());
        String p = rows.getString(0);
        // Both counts drop to 1 and both albumId columns point back at album p's _id.
        assertEquals(asList("1", p, "1", p), asList(rows.getString(1), rows.getString(2), rows.getString(3), rows.getString(4)));
    }

    @Test
    public void shareRingtoneAndAddToPlaylist() {
        ListView rows = search("alpha");
        pick(rows, 0, R.id.action_share);
        // The share goes through a chooser; the song is the wrapped intent's stream.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(alpha.getPath(), share.getParcelableExtra(Intent.EXTRA_STREAM).toString().substring(7));

        // Picked once with write-settings denied and once allowed; between them the write-settings
        // screen is started and a dialog naming the song is shown.
        for (int mode : new int[]{AppOpsManager.MODE_ERRORED, AppOpsManager.MODE_ALLOWED}) {
            shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                    AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
            pick(rows, 0, R.id.action_setAsRingtone);
        }
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("alpha one"));

        ContentValues mine = new ContentValues();
        mine.put("name", "mine");
        // A playlist inserted straight through the provider, before the dialog lists playlists.
        app.getContentResolver().insert(plstcr.CONTENT_URI, mine);
        pick(rows, 0, R.id.action_addToPlaylist);
        ListView playlists = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Index 1 is mine; index 0 holds another entry of the dialog.
        assertEquals("mine", playlists.getAdapter().getItem(1));
        shadowOf(playlists).performItemClick(1);
        Media.idle(500);
        // Rows of the named playlist; its first row must carry alpha's path.
        Cursor added = app.getContentResolver().query(plsacp.CONTENT_URI, null, "name=?", new String[]{"mine"}, null);
        assertTrue(added.moveToFirst());
        assertEquals(alpha.getPath(), added.getString(added.getColumnIndex("path")));
    }
}
