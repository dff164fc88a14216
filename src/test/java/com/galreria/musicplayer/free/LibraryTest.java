/*
 * Drives MainActivity and the library scan under Robolectric with WAV files written by Media, and
 * checks the rows each tab shows, the screens those rows open and what the scan stores in the
 * databases. launch waits for the scan to end and for the first adapter to fill before any test
 * reads a list. tab then switches the pager and lays the list out so that it has child rows. text
 * and tap turn those rows into strings that the assertions compare. The song list and the scan
 * flag are static state in Super, which the tests read after tapping a row or picking an overflow
 * action.
 */
package com.galreria.musicplayer.free;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galreria.musicplayer.free.bd.crq;
import com.galreria.musicplayer.free.bd.plst;
import com.galreria.musicplayer.free.bd.sngsql;
import com.galreria.musicplayer.free.cp.sncp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    Application app = RuntimeEnvironment.getApplication();

    MainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Polls up to 500 times at about 20 ms each, so roughly 10 s at most, while the scan flag
        // is set or the first adapter is missing or empty. The loop stops as soon as all three
        // conditions clear. The extra 200 ms after it lets posted UI updates land before any row
        // is read.
        for (int i = 0; i < 500 && (Super.getScanStatus() || main.adapters[0] == null || main.adapters[0].getCount() == 0); i++)
            Media.idle(20);
        Media.idle(200);
        return main;
    }

    /** The tab's list, shown and laid out as on screen. */
    ListView tab(MainActivity main, int tab) {
        main.viewPager.setCurrentItem(tab);
        // Lets the pager's page switch and any adapter work posted to the main looper run before
        // the list is read.
        Media.idle(50);
        ListView list = main.lists[tab];
        // Without an exact measure and layout, the ListView creates no child views, so
        // getChildCount and getChildAt would see nothing. 480x800 is tall enough for the few rows
        // these tests write.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Flattens a row into the texts of its TextViews in depth-first child order, each followed by
     * '|'. Any other leaf view adds nothing. For example, Alpha Song's row gives 'Alpha
     * Song|Ann|0:02|'.
     */
    static String text(View v) {
        if (v instanceof TextView)
            return ((TextView) v).getText() + "|";
        String s = "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s += text(((ViewGroup) v).getChildAt(i));
        return s;
    }

    /** Taps the row; gives the screen started and the extra that names what it shows. */
    String tap(MainActivity main, ListView list, int position, String extra) {
        // position is used as the child index as well, which holds only while the list is scrolled
        // to the top.
        list.performItemClick(list.getChildAt(position), position, 0);
        // Robolectric records started activities without running them, and this takes the next
        // recorded one off that queue. If the click started nothing, this gives null.
        Intent next = shadowOf(main).getNextStartedActivity();
        // The short class name carries a leading dot, which substring(1) drops. For example,
        // tapping song row 1 gives 'Player 1'.
        return next.getComponent().getShortClassName().substring(1) + " " + next.getExtras().get(extra);
    }

    @Test
    public void startScansAndListsTheSongs() throws Exception {
        Media.grant();
        // A 2 s file and a 3 s file, whose rows are expected to show their durations as 0:02 and
        // 0:03.
        Media.song("a.wav", 2, "Alpha Song", "Ann", "First", "Rock");
        Media.song("b.wav", 3, "Beta Song", "Bob", "Second", "Jazz");
        MainActivity main = launch();
        ListView songs = tab(main, 0);
        assertEquals(2, songs.getChildCount());
        assertEquals("Alpha Song|Ann|0:02|", text(songs.getChildAt(0)));
        assertEquals("Beta Song|Bob|0:03|", text(songs.getChildAt(1)));
        // The scan banner is hidden once the scan has finished, which launch waited for.
        assertEquals(View.GONE, main.scanInfo.getVisibility());
    }

    @Test
    public void rowsOpenTheirScreensAndOverflowsActOnTheirSongs() throws Exception {
        Media.grant();
        Media.song("a.wav", 2, "Alpha Song", "Ann", "First", "Rock");
        // Sub/b.wav puts Beta Song in a subfolder of Music, which the folders tab lists as 'Sub'.
        // Alpha and Beta share artist, album and genre, so each of those groups holds two songs.
        Media.song("Sub/b.wav", 3, "Beta Song", "Ann", "First", "Rock");
        Media.song("c.wav", 3, "Gamma Song", "Cid", "Other", "Jazz");
        MainActivity main = launch();
        ListView list = tab(main, 0);
        // Under SONG_ORDER, row 1 is Beta Song. Tapping it opens Player with position 1 and leaves
        // the full list in Super, so index 1 there is the tapped song.
        assertEquals("Player 1", tap(main, list, 1, "position"));
        assertEquals("Beta Song", Super.getSongsList().get(1).getTitle());
        // Row 2 is Gamma Song, so the go-to-album action is expected to open the album Other.
        DetailScreensTest.pick(list, 2, R.id.action_goToAlbum);
        assertEquals("Other", shadowOf(main).getNextStartedActivity().getStringExtra("albumName"));
        list = tab(main, 1);
        // an album of one song without an album artist shows the song's artist
        assertEquals("First|Unkown|Other|Cid|", text(list.getChildAt(0)) + text(list.getChildAt(1)));
        assertEquals("albprv First", tap(main, list, 0, "albumName"));
        // Playing album First puts exactly its two songs, Alpha and Beta, into Super's list and
        // starts Player.
        DetailScreensTest.pick(list, 0, R.id.action_play);
        assertEquals(2, Super.getSongsList().size());
        assertEquals(".Player", shadowOf(main).getNextStartedActivity().getComponent().getShortClassName());
        list = tab(main, 2);
        // Artists list Ann before Cid. Playing row 1, Cid, therefore leaves Gamma Song first in
        // Super's list.
        assertEquals("artprv Ann", tap(main, list, 0, "ArtistName"));
        DetailScreensTest.pick(list, 1, R.id.action_play);
        assertEquals("Gamma Song", Super.getSongsList().get(0).getTitle());
        list = tab(main, 3);
        // Genres list Jazz before Rock, so row 1 is Rock.
        assertEquals("gnrprv Rock", tap(main, list, 1, "genreName"));
        list = tab(main, 4);
        // Folder row 1 is Sub, which holds only Beta Song. Playing row 0 gives a list of two
        // songs.
        assertEquals("fldprv Sub", tap(main, list, 1, "folderName"));
        DetailScreensTest.pick(list, 0, R.id.action_play);
        assertEquals(2, Super.getSongsList().size());
    }

    /**
     * Joins the named columns of every remaining row, with commas between values and ';' after
     * each row, then closes the cursor. For example, the columns name and songs over a single
     * album row give 'Alb,2;'. An empty cursor gives ''.
     */
    static String rows(Cursor c, String... columns) {
        String s = "";
        while (c.moveToNext())
            for (String column : columns)
                s += c.getString(c.getColumnIndex(column)) + (column.equals(columns[columns.length - 1]) ? ";" : ",");
        c.close();
        return s;
    }

    @Test
    public void scanKeepsPlayableFilesBuildsGroupsFromTagsAndDropsVanishedFiles() throws Exception {
        Media.grant();
        Media.song("a.wav", 2, "One", "Ann", "Alb", "Rock");
        File b = Media.song("b.wav", 3, "Two", "Bob", "Alb", "Rock");
        // silent.wav holds zero seconds of audio and no tags, and junk.mp3 is 64 zero bytes.
        // Neither appears in the rows below, which is how the test shows that only playable files
        // are kept.
        Media.song("silent.wav", 0);
        try (FileOutputStream out = new FileOutputStream(new File(b.getParent(), "junk.mp3"))) {
            out.write(new byte[64]);
        }
        Media.scan(app);
        sngsql db = new sngsql(app);
        // Durations are stored in milliseconds, so the 2 s and 3 s files read back as 2000 and
        // 3000.
        assertEquals("One,Ann,Alb,Rock,2000;Two,Bob,Alb,Rock,3000;", rows(app.getContentResolver().query(sncp.MEDIA_CONTENT_URI,
                null, null, null, MainActivity.SONG_ORDER), "title", "artist", "album", "genre", "duration"));
        assertEquals("Alb,2;", rows(db.getAlbumCursor(), "name", "songs"));
        // Ann and Bob each have one song on one album, while Rock has two songs on the single
        // album Alb.
        assertEquals("Ann,1,1;Bob,1,1;", rows(db.getArtistCur(), "name", "songs", "albums"));
        assertEquals("Rock,2,1;", rows(db.getGenreCur(), "name", "songs", "albums"));
        // no album artist tag: the stored album artist, not the song's artist
        assertEquals("Unkown", db.getAllSongs().get(0).getAlbum_artist());

        // b is in a playlist and in the queue, then leaves the storage
        ContentValues row = new ContentValues();
        row.put("name", "mine");
        row.put("path", b.getPath());
        // The rows go straight into the songs tables of plst's and crq's databases, keyed by path
        // and by location. The final assertion then shows that the rescan removes them by file
        // path.
        new plst(app).getWritableDatabase().insert("songs", null, row);
        row = new ContentValues();
        row.put("location", b.getPath());
        new crq(app).getWritableDatabase().insert("songs", null, row);
        // Deleting the file is what makes b vanish. The rescan then has to drop its song and the
        // now-empty artist Bob, and lower Rock's count from 2 to 1.
        b.delete();
        Media.scan(app);
        assertEquals("One;", rows(app.getContentResolver().query(sncp.MEDIA_CONTENT_URI, null, null, null, null), "title"));
        assertEquals("Ann;", rows(db.getArtistCur(), "name"));
        assertEquals("Rock,1;", rows(db.getGenreCur(), "name", "songs"));
        // Both tables must end up empty, so their path and location rows together give ''.
        assertEquals("", rows(new plst(app).getReadableDatabase().query("songs", null, null, null, null, null, null), "path")
                + rows(new crq(app).getReadableDatabase().query("songs", null, null, null, null, null, null), "location"));
    }
}
