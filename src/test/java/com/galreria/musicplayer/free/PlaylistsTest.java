/*
 * Exercises the Playlists tab and the plrv playlist screens under Robolectric with two one-second
 * songs, Alpha and Beta. Setup launches MainActivity, waits for its scan, shows the tab and waits
 * for the tab's first merged adapter. Most actions then go through reload, which waits for that
 * adapter to be replaced. Name dialogs are answered through answer, and songs reach Mix through
 * the real add-to-playlist dialog. Screens are built from the intents the tab starts or from a
 * built-in list number, and checks read rendered rows, screen song lists, started intents, toasts
 * and the database.
 */
package com.galreria.musicplayer.free;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galreria.musicplayer.free.bd.plst;
import com.galreria.musicplayer.free.bd.sngsql;
import com.galreria.musicplayer.free.cp.plsacp;
import com.galreria.musicplayer.free.cp.sncp;
import com.galreria.musicplayer.free.util.mHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    android.app.Application app;
    MainActivity main;
    PlayListAct tab;

    /** Two songs (Alpha added first), the launcher started, its scan done, the Playlists tab shown. */
    @Before
    public void start() throws Exception {
        Media.grant();
        File a = Media.song("a.wav", 1, "Alpha", "Ann", "One", "Pop");
        // Backdating Alpha by 60 000 ms gives the two files distinct times; built-in list 1 later
        // expects Beta, the newer file, before Alpha.
        a.setLastModified(a.lastModified() - 60000);
        Media.song("b.wav", 1, "Beta", "Bob", "Two", "Rock");
        app = RuntimeEnvironment.getApplication();
        // Built with the launcher intent so it starts as from the home screen; the wait below
        // covers its library scan.
        main = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        until(() -> !Super.getScanStatus() && main.songsList.size() == 2);
        // Page 5 holds the Playlists tab; its fragment is then found among the activity's
        // fragments.
        main.viewPager.setCurrentItem(5);
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof PlayListAct)
                tab = (PlayListAct) f;
        // Any adapter counts here, since none existed before.
        until(() -> merged(null));
    }

    @After
    public void end() {
        Phone.stop();
    }

    void until(BooleanSupplier done) {
        // At most 1000 rounds of 10 ms idling, about 10 s; on timeout it returns quietly and the
        // next assertion reports the failure.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
            Media.idle(10);
    }

    /** The tab has merged a new round of its three loaders (each merge sets a new adapter). */
    boolean merged(placvadap before) {
        // Each merge sets a new adapter object, so identity tells a new round from the one seen
        // before.
        return tab.playlistAdapter != null && tab.playlistAdapter != before;
    }

    void reload(Runnable action) {
        // Taken before the action, so a merge that had already happened cannot satisfy the wait.
        placvadap before = tab.playlistAdapter;
        action.run();
        until(() -> merged(before));
    }

    /** Confirms the shown name dialog with text; waits for the reload, or for the refusal's toast. */
    void answer(String text, boolean reloads) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.editTextDialogUserInput)).setText(text);
        // A refused name does not reload, so a toast count rising above this one is what shows the
        // refusal arrived.
        int toasts = ShadowToast.shownToastCount();
        if (reloads)
            reload(() -> d.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        else {
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            until(() -> ShadowToast.shownToastCount() > toasts);
        }
    }

    void assertToast(int id) {
        assertEquals(main.getString(id), ShadowToast.getTextOfLatestToast());
    }

    /** The next song tap's intent to the service. */
    Intent played() {
        Intent[] service = new Intent[1];
        // getNextStartedService takes each intent off the recorded list, so intents without MSong
        // are dropped while polling, and the tap's intent is returned once it appears.
        until(() -> (service[0] = shadowOf(app).getNextStartedService()) != null && service[0].hasExtra("MSong"));
        return service[0];
    }

    /** The song the next tap asked the service to play. */
    String playedTitle() {
        int position = played().getIntExtra("position", -1);
        // The position indexes Super's song list; a missing extra gives -1 and fails here.
        return Super.getSongsList().get(position).getTitle();
    }

    /** Row text at position (the list must know of the row). */
    String row(int position) {
        assertTrue(position < tab.listView.getCount());
        // getView gets no view to reuse, so every call inflates a fresh row from current data.
        android.view.View v = tab.listView.getAdapter().getView(position, null, tab.listView);
        return ((TextView) v.findViewById(R.id.playlistName)).getText() + " " + ((TextView) v.findViewById(R.id.playlistDurCount)).getText();
    }

    /** Taps the tab's row, opens the screen it starts and waits for its songs. */
    plrv open(int position) {
        tab.listView.performItemClick(null, position, 0);
        // Built from the intent the tap started, so its extras are exactly what the tab sent.
        plrv screen = Robolectric.buildActivity(plrv.class, shadowOf(main).getNextStartedActivity()).setup().get();
        until(() -> screen.TrackAdapter != null);
        return screen;
    }

    plrv builtIn(int which) {
        // The default extra selects a built-in list; such screens fill DefaultAdapter rather than
        // TrackAdapter.
        plrv screen = Robolectric.buildActivity(plrv.class, new Intent().putExtra("default", which)).setup().get();
        until(() -> screen.DefaultAdapter != null);
        return screen;
    }

    String titles(plrv screen) {
        String s = "";
        for (Song song : screen.songList)
            s += song.getTitle() + ";";
        return s;
    }

    /** Creates "Mix" and adds both songs with the song action "add to playlist". */
    void mix() {
        tab.getView().findViewById(R.id.create_playlist).performClick();
        answer("Mix", true);
        // Both library songs go in through the dialog a song's menu shows; its item 1 is the entry
        // the test expects to add to Mix, and the toast confirms the add before the tab reloads.
        main.mainHandler.addToPlaylist(new ArrayList<>(main.songsList), false);
        until(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        int toasts = ShadowToast.shownToastCount();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        until(() -> ShadowToast.shownToastCount() > toasts);
        reload(tab::onResume);
    }

    @Test
    public void createRefusesAnEmptyNameAndListsTheNewPlaylist() {
        tab.getView().findViewById(R.id.create_playlist).performClick();
        answer("", false);
        assertToast(R.string.invalidname);
        tab.createPlaylistDialogue();
        answer("Road", true);
        // Row 0 precedes the user's playlists, so Road is row 1, and after the refused duplicate
        // the count stays 2.
        assertEquals("Road 0 songs / 0:00", row(1));
        tab.createPlaylistDialogue();
        answer("Road", false);
        assertToast(R.string.error_while_creating_playlist);
        assertEquals(2, tab.listView.getCount());
    }

    @Test
    public void addedSongsOpenInOrderAndATapPlaysFromThatSong() {
        mix();
        // Two one-second songs give 2 songs and 0:02.
        assertEquals("Mix 2 songs / 0:02", row(1));
        plrv screen = open(1);
        assertEquals("Alpha;Beta;", titles(screen));
        // In portrait the list has one row before its songs, so position 2 is the second song,
        // Beta; the landscape test taps position 0 for Alpha.
        screen.listView.performItemClick(null, 2, 0);
        assertEquals("Beta", playedTitle());
    }

    @Test
    public void aDraggedOrderIsStoredAndKeptOnReopening() {
        mix();
        // leaving before the songs have loaded
        Robolectric.buildActivity(plrv.class, new Intent().putExtra("playListName", "Mix")).create().get().onBackPressed();
        plrv screen = open(1);
        // Dragging Beta above Alpha; the wait covers the reorder reaching the screen's song list.
        screen.listView.moveItem(1, 0);
        until(() -> titles(screen).equals("Beta;Alpha;"));
        assertEquals("Beta;Alpha;", titles(screen));
        assertEquals(1, screen.albcont.getChildCount());
        // Positions are stored from 1, so after the drag the first row of Mix must point at b.wav.
        String first = "SELECT path FROM songs WHERE name='Mix' AND item_position=1";
        assertTrue(DatabaseUtils.stringForQuery(new plst(app).getReadableDatabase(), first, null).endsWith("b.wav"));
        screen.onBackPressed();
        assertEquals("Beta;Alpha;", titles(open(1)));
    }

    @Test
    public void aPlaylistScreenKeepsItsSongsAndHandlerAfterABuiltInScreenOverItClosed() {
        mix();
        plrv screen = open(1);
        // The second screen is fully destroyed before the first is used again; the drag and the
        // dialog's context then show that the first screen still works with its own list and
        // handler.
        ActivityController<plrv> over = Robolectric.buildActivity(plrv.class, new Intent().putExtra("default", 1)).setup();
        until(() -> over.get().DefaultAdapter != null);
        over.pause().stop().destroy();
        screen.listView.moveItem(1, 0);
        until(() -> titles(screen).equals("Beta;Alpha;"));
        assertEquals("Beta;Alpha;", titles(screen));
        DetailScreensTest.pick(screen.listView, 1, R.id.action_addToPlaylist);
        until(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        // The dialog's context wraps the activity that showed it, which must be the playlist
        // screen.
        assertSame(screen, ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
    }

    @Test
    public void aRowWithoutCoverKeepsTheDefaultImageWhenItsViewIsReused() throws Exception {
        // An 8x8 PNG stored under the name 77 in the album folder, for the Covered playlist to
        // load as its cover.
        File cover = new File(mHandler.getAlbumBaseDir(app), "77");
        cover.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cover)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<Playlist> lists = new ArrayList<>();
        lists.add(new Playlist(1, "Covered", 1.0, 1, "77"));
        lists.add(new Playlist(2, "Plain", 0.0, 0, ""));
        placvadap adapter = new placvadap(main, lists);
        View row = adapter.getView(0, null, tab.listView);
        // Row 0's view is reused for Plain, which has no cover; after 1000 ms of idling lets
        // pending cover work finish, the view must still show the default image rather than
        // Covered's cover.
        adapter.getView(1, row, tab.listView);
        Media.idle(1000);
        ImageView img = (ImageView) row.findViewById(R.id.img);
        assertEquals(R.drawable.album_cover, shadowOf(img.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aRowOpensItsPlaylistAfterTheTabWasLeftAndShownAgain() {
        tab.createPlaylistDialogue();
        answer("Road Trip", true);
        // Leaving for page 0 and coming back to page 5 rebuilds the tab, and the reload waits for
        // the fresh adapter before the tap.
        reload(() -> {
            main.viewPager.setCurrentItem(0);
            main.viewPager.setCurrentItem(5);
        });
        tab.listView.performItemClick(null, 1, 0);
        assertEquals("Road Trip", shadowOf(main).getNextStartedActivity().getStringExtra("playListName"));
    }

    @Test
    public void loadersThatLoadAgainAloneOrOneByOneKeepTheRowsAndCounts() {
        mix();
        reload(() -> {
            // The three loaders are poked in this order and reload waits for a merged round; next,
            // 291 changes alone, and after 300 ms of idling another resume must give the same rows
            // and counts.
            for (int id : new int[]{291, 292, 290})
                main.getSupportLoaderManager().getLoader(id).onContentChanged();
        });
        assertEquals("Mix 2 songs / 0:02", row(1));
        assertEquals(2, tab.listView.getCount());
        main.getSupportLoaderManager().getLoader(291).onContentChanged();
        Media.idle(300);
        reload(tab::onResume);
        assertEquals("Mix 2 songs / 0:02", row(1));
    }

    @Test
    public void aQueriedCursorStaysReadableWhileASongIsAdded() {
        mix();
        // Queried before the insert; the expected 3 is Mix's two rows plus the new one, read from
        // this cursor after the insert.
        Cursor songs = app.getContentResolver().query(plsacp.CONTENT_URI, null, null, null, null);
        ContentValues values = new ContentValues();
        values.put("name", "Mix");
        values.put("path", "/sdcard/Music/c.wav");
        values.put("item_position", 3);
        app.getContentResolver().insert(plsacp.CONTENT_URI, values);
        assertEquals(3, songs.getCount());
    }

    @Test
    public void renameRefusesAUsedNameAndDeleteAsksFirst() {
        mix();
        tab.createPlaylistDialogue();
        answer("Other", true);
        // The menu info is built by hand, since no real long press supplies it; it names row 1.
        tab.onContextItemSelected(new RoboMenuItem(R.id.action_rename) {
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 1, 0);
            }
        });
        // Other is already in use, so the rename is refused and nothing reloads.
        answer("Other", false);
        assertToast(R.string.error_while_creating_playlist);
        tab.promptRename("Mix");
        answer("Road", true);
        assertEquals("Road 2 songs / 0:02", row(1));
        // Delete only asks first: the count stays 3 until the confirm button reloads the tab.
        tab.promptDelete("Other");
        assertEquals(3, tab.listView.getCount());
        reload(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        assertEquals(2, tab.listView.getCount());
    }

    @Test
    public void builtInListsFilterAndOrderTheLibrary() {
        assertEquals("Beta;Alpha;", titles(builtIn(1)));
        // Built-in list 2 finishes at once while it would be empty, as nothing has been played
        // yet.
        assertTrue(builtIn(2).isFinishing());
        Phone.run(600); // the scan's queue update reaches the service before the user taps a song
        // Alpha (row 2, under the header) played to its end
        builtIn(1).listView.performItemClick(null, 2, 0);
        sngsql library = new sngsql(app);
        // Each poll also calls Phone.pump, whose non-null result lets the count check run, until
        // some library row has a play count.
        until(() -> Phone.pump() != null && DatabaseUtils.queryNumEntries(library.getReadableDatabase(), "media", "count>0") > 0);
        library.close();
        assertEquals("Alpha;", titles(builtIn(2)));
        // Giving Beta count 5 and favourite 1 puts it ahead of Alpha in list 3 and alone in list
        // 4.
        ContentValues values = new ContentValues();
        values.put("count", 5);
        values.put("favorite", 1);
        app.getContentResolver().update(sncp.MEDIA_CONTENT_URI, values, "title=?", new String[]{"Beta"});
        assertEquals("Beta;Alpha;", titles(builtIn(3)));
        assertEquals("Beta;", titles(builtIn(4)));
        reload(tab::onResume);
        // The favourites summary counts Beta alone, with the singular "1 song", and its length of
        // 0:01.
        assertEquals("1 song / 0:01", ((TextView) tab.getView().findViewById(R.id.favc_dur)).getText().toString());
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheFirstRowPlaysTheFirstSong() {
        // In landscape no row precedes the songs, so position 0 is Alpha.
        mix();
        plrv screen = open(1);
        screen.listView.performItemClick(null, 0, 0);
        assertEquals("Alpha", playedTitle());
    }
}
