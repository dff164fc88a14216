/*
 * Loads the music library into five list tabs and two other pager pages, and starts a media scan
 * once storage permission is granted. LoadLibrary queries the media table off the main thread,
 * derives the folder list from the songs, fetches the album, artist and genre cursors, and then
 * swaps all five adapters on the main thread. Rows are opened through openItem, and row overflow
 * buttons go through groupOpt or moOpt to albprv.showSongMenu. GMedia reports scan progress back
 * through the show and sendTextInfo methods from its own thread, so every view change is posted to
 * the UI thread.
 */
package com.galreria.musicplayer.free;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galreria.musicplayer.free.bd.sngsql;
import com.galreria.musicplayer.free.cp.sncp;
import com.galreria.musicplayer.free.util.AsyncTask;
import com.galreria.musicplayer.free.util.GMedia;
import com.galreria.musicplayer.free.util.mHandler;
import com.galreria.musicplayer.free.view.SlidingTabLayout;
import com.galreria.musicplayer.free.view.vvp;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

/**
 * The library: songs, albums, artists, genres and folders, one list per pager tab, filled from the
 * library database that GMedia's scan builds.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Sorts case-insensitively with the device locale's collation, so "abba" and "ABBA" sort
     * together; groupOpt uses the same order for its song lists.
     */
    static final String SONG_ORDER = "UPPER(title) COLLATE LOCALIZED ASC";
    ProgressBar progressBar;
    TextView scanInfo;
    vvp viewPager;
    sngsql db;
    mHandler mainHandler = new mHandler(this);
    /**
     * Built from the same cursor that feeds tab 0, so a row position there is also an index here.
     * It is replaced whole, never edited, on each reload.
     */
    ArrayList<Song> songsList = new ArrayList<>();
    /**
     * The same list object that flrvadap shows, so a folder row position indexes it directly.
     */
    ArrayList<Folders> foldersList = new ArrayList<>();
    // One slot per library tab: the tab's list (set when its fragment is created) and its adapter.
    ListView[] lists = new ListView[5];
    ListAdapter[] adapters = new ListAdapter[5];
    Fragment recFragment;

    /**
     * Song row overflow. The tag holds the row position and is parsed through its string form, so
     * either an Integer or a String tag works.
     */
    View.OnClickListener moOpt = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ArrayList<Song> playSongList = new ArrayList<>();
            playSongList.add(songsList.get(Integer.parseInt(v.getTag() + "")));
            albprv.showSongMenu(mainHandler, v, playSongList);
        }
    };
    /**
     * The tab numbers match the adapters slots, and the column is the media table column filtered
     * on; folders filter fpath by path rather than by name.
     */
    View.OnClickListener moAlbmOpt = groupOpt(1, "album");
    View.OnClickListener moArtistOpt = groupOpt(2, "artist");
    View.OnClickListener moGenreOpt = groupOpt(3, "genre");
    View.OnClickListener moFolderOpt = groupOpt(4, "fpath");
    /**
     * Forwards to the RecFragment page recorded by LibraryPagerAdapter.instantiateItem.
     */
    View.OnClickListener RecMoOpt = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((RecFragment) getFragment()).showPopupMenu(v);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        scanInfo = (TextView) findViewById(R.id.scanInfo);
        db = new sngsql(this);
        viewPager = (vvp) findViewById(R.id.pager);
        viewPager.setAdapter(new LibraryPagerAdapter());
        SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setvvp(viewPager);
        // Shows what the database already holds before any scan runs or permission is asked.
        updateSongsList();
        // From Android M, both storage permissions must be granted at runtime; the request uses
        // code 1, which onRequestPermissionsResult checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            scan();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Scans only if both permissions came back granted. The denial toast shows only for
        // request code 1, so other requests' results are ignored.
        if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED)
            scan();
        else if (requestCode == 1)
            Toast.makeText(this, R.string.readwritePermissionDenied, Toast.LENGTH_LONG).show();
    }

    /**
     * GMedia clears the scan state when it ends (or notEnoughSpace does), so one scan runs at a time.
     */
    void scan() {
        // The flag is set before the scan starts, so a second call while GMedia runs does nothing.
        if (!Super.getScanStatus()) {
            Super.setScanStatus(true);
            new GMedia(this).loadMedia(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Songs deleted on another screen.
        if (Super.updateContent) {
            Super.setUpdateContent(false);
            updateSongsList();
        }
    }

    @Override
    protected void onDestroy() {
        // changeCursor(null) closes each adapter's cursor; the folder adapter is not a
        // CursorAdapter and holds no cursor.
        for (ListAdapter adapter : adapters)
            if (adapter instanceof CursorAdapter)
                ((CursorAdapter) adapter).changeCursor(null);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                startActivity(new Intent(this, SearchActivity.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Scan progress: GMedia calls these from its own thread.
    public void showProgressBar() {
        // showScan takes -1 as "leave visibility" and null as "leave text", so these helpers
        // change only one of the two.
        showScan(View.VISIBLE, null);
    }

    public void hideProgressBar() {
        showScan(View.GONE, null);
    }

    public void clearTextInfo() {
        showScan(-1, "");
    }

    /**
     * index is that of the file being read; a total of 0 shows the name alone (GMedia's "please
     * wait" while it stores the results).
     */
    public void sendTextInfo(String name, int index, int total) {
        // The index is 0-based, so index 4 of 10 files shows the file name with 5 and 10 in the
        // scanProgress format.
        showScan(-1, total == 0 ? name : String.format(getString(R.string.scanProgress), name, index + 1, total));
    }

    /**
     * Clears the scan flag so a later scan() can start again, then hides the progress and shows
     * the toast on the UI thread.
     */
    public void notEnoughSpace() {
        Super.setScanStatus(false);
        hideProgressBar();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, R.string.notEnoughSpace, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Posts to the UI thread because GMedia calls the progress methods from its own thread;
     * visibility -1 keeps the current visibility and a null text keeps the current text.
     */
    private void showScan(final int visibility, final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visibility != -1) {
                    progressBar.setVisibility(visibility);
                    scanInfo.setVisibility(visibility);
                }
                if (text != null)
                    scanInfo.setText(text);
            }
        });
    }

    /**
     * Reloads every tab; callable from any thread (the lists are set on the main thread).
     */
    public void updateSongsList() {
        // The task swaps adapters in onPostExecute, which the AsyncTask class runs on the main
        // thread.
        new LoadLibrary().execute();
    }

    public Fragment getFragment() {
        return recFragment;
    }

    /**
     * Tab 0 plays from the tapped song through the whole list, so it opens no screen. Tab 4 reads
     * foldersList, and tabs 1 to 3 read the "name" column of the adapter's cursor row.
     */
    void openItem(int tab, int position) {
        Intent intent = null;
        if (tab == 0) {
            mainHandler.startPlaying(0, position, songsList);
        } else if (tab == 4) {
            intent = new Intent(this, fldprv.class);
            intent.putExtra("folderName", foldersList.get(position).getFolderName());
            intent.putExtra("folderPath", foldersList.get(position).getFolderPath());
        } else {
            // A CursorAdapter's getItem returns its cursor moved to that row, so the reads below
            // come from the tapped row.
            Cursor c = (Cursor) adapters[tab].getItem(position);
            String name = c.getString(c.getColumnIndex("name"));
            if (tab == 1) {
                intent = new Intent(this, albprv.class);
                intent.putExtra("albumName", name);
                intent.putExtra("albumId", c.getLong(c.getColumnIndex("_id")));
            } else if (tab == 2) {
                intent = new Intent(this, artprv.class);
                intent.putExtra("ArtistName", name);
            } else {
                intent = new Intent(this, gnrprv.class);
                intent.putExtra("genreName", name);
            }
        }
        // The flag makes the opened screen run its slide transition, as albprv does in onCreate
        // and onPause.
        if (intent != null) {
            intent.putExtra("showActivityTransition", 1);
            startActivity(intent);
        }
    }

    /**
     * The overflow of an album, artist, genre or folder row: the song actions on all its songs.
     */
    View.OnClickListener groupOpt(final int tab, final String column) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The group's key: the folder path for the folder tab, otherwise the row's "name"
                // column, which is matched against the given column.
                int position = Integer.parseInt(v.getTag() + "");
                String value;
                if (tab == 4) {
                    value = foldersList.get(position).getFolderPath();
                } else {
                    Cursor c = (Cursor) adapters[tab].getItem(position);
                    value = c.getString(c.getColumnIndex("name"));
                }
                // Every song whose column equals the value, e.g. album = "X" for an album row,
                // sorted like the songs tab.
                Cursor songs = getContentResolver().query(sncp.MEDIA_CONTENT_URI, null, column + "=?", new String[]{value}, SONG_ORDER);
                ArrayList<Song> playSongList = songsOf(songs);
                // songsOf has copied the rows into Song objects, so the cursor can be closed
                // before the menu shows.
                songs.close();
                albprv.showSongMenu(mainHandler, v, playSongList);
            }
        };
    }

    /**
     * Songs from rows of the library's media table, as the other screens build them.
     */
    static ArrayList<Song> songsOf(Cursor c) {
        ArrayList<Song> list = new ArrayList<>();
        // An empty cursor returns an empty list, since moveToFirst fails.
        if (c.moveToFirst()) {
            do {
                String songPath = c.getString(c.getColumnIndex("location"));
                // The folder name is the song file's parent directory name, e.g.
                // "/sdcard/music/a.mp3" gives "music".
                String folderName = new File(songPath).getParentFile().getName();
                String durationString = c.getString(c.getColumnIndex("duration"));
                // A null duration becomes "0" so Song always gets a number string.
                if (durationString == null)
                    durationString = "0";
                // Fields not in the table are passed as 0; the folder name is capitalised, e.g.
                // "music" becomes "Music".
                list.add(new Song(0, songPath, c.getString(c.getColumnIndex("title")), c.getString(c.getColumnIndex("artist")),
                        c.getString(c.getColumnIndex("album")), durationString, c.getLong(c.getColumnIndex("albumId")), 0L,
                        c.getString(c.getColumnIndex("genre")), Character.toUpperCase(folderName.charAt(0)) + folderName.substring(1),
                        c.getString(c.getColumnIndex("fpath")), c.getInt(c.getColumnIndex("favorite"))));
            } while (c.moveToNext());
        }
        return list;
    }

    /**
     * doInBackground queries and builds the lists off the main thread; onPostExecute publishes
     * them and the cursors together, so lists and rows stay aligned.
     */
    private class LoadLibrary extends AsyncTask<Void, Void, Cursor[]> {
        ArrayList<Song> songs;
        ArrayList<Folders> folders;

        @Override
        protected Cursor[] doInBackground(Void... params) {
            // This cursor stays open: it becomes tab 0's adapter cursor and is closed when
            // replaced in setTab or in onDestroy.
            Cursor c = getContentResolver().query(sncp.MEDIA_CONTENT_URI, null, null, null, SONG_ORDER);
            songs = songsOf(c);
            // One folder per folder path that holds songs, with the album art of its first song.
            LinkedHashMap<String, Folders> map = new LinkedHashMap<>();
            for (Song song : songs)
                if (!map.containsKey(song.getFolderPath()))
                    map.put(song.getFolderPath(), new Folders(song.getFolderName(), song.getFolderPath(), song.getAid()));
            folders = new ArrayList<>(map.values());
            // flrvadap's sections need the list sorted by name.
            Collections.sort(folders, new Comparator<Folders>() {
                public int compare(Folders a, Folders b) {
                    return a.getFolderName().compareToIgnoreCase(b.getFolderName());
                }
            });
            // Cursors in tab order 0 to 3, matching the indexes onPostExecute reads.
            return new Cursor[]{c, db.getAlbumCursor(), db.getArtistCur(), db.getGenreCur()};
        }

        @Override
        protected void onPostExecute(Cursor[] c) {
            // The lists are set before the adapters so a row tap never reads an old list against a
            // new adapter.
            songsList = songs;
            foldersList = folders;
            setTab(0, new trvadap(MainActivity.this, c[0], 0));
            setTab(1, new albvadap(MainActivity.this, c[1]));
            setTab(2, new artvadap(MainActivity.this, c[2]));
            setTab(3, new gnrvadap(MainActivity.this, c[3]));
            // The same folders list now held in foldersList, so row positions match.
            setTab(4, new flrvadap(MainActivity.this, folders));
        }

        /**
         * Attaches the new adapter if its tab's list already exists, then closes the old cursor;
         * closing it first would let the list read a closed cursor.
         */
        void setTab(int tab, ListAdapter adapter) {
            ListAdapter old = adapters[tab];
            adapters[tab] = adapter;
            if (lists[tab] != null)
                lists[tab].setAdapter(adapter);
            if (old instanceof CursorAdapter)
                ((CursorAdapter) old).changeCursor(null);
        }
    }

    /**
     * A library tab: the list of its section, filled by the activity.
     */
    public static class LibraryFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The tab index 0 to 4 set by LibraryPagerAdapter.getItem.
            final int tab = getArguments().getInt("tab");
            MainActivity activity = (MainActivity) getActivity();
            ListView listView = (ListView) inflater.inflate(R.layout.fragment_main, container, false);
            // Registers the list so later setTab calls reach it; the adapter set here is null
            // until the first load finishes, and setTab fills it in then.
            activity.lists[tab] = listView;
            listView.setAdapter(activity.adapters[tab]);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ((MainActivity) getActivity()).openItem(tab, position);
                }
            });
            return listView;
        }
    }

    public class LibraryPagerAdapter extends FragmentPagerAdapter {
        String[] titles = getResources().getStringArray(R.array.library_tabs);

        public LibraryPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            // Pages 5 and 6 are playlist and RecFragment pages; 0 to 4 are library tabs. The page
            // count comes from the library_tabs array.
            if (position == 5)
                return PlayListAct.newInstance();
            if (position == 6)
                return RecFragment.newInstance();
            Fragment fragment = new LibraryFragment();
            Bundle args = new Bundle();
            args.putInt("tab", position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter reuses an existing fragment without calling getItem, for
            // example after recreation, so recFragment is recorded here rather than in getItem.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // RecFragment's pages reach it through getFragment(), also while it is not the shown tab.
            if (fragment instanceof RecFragment)
                recFragment = fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
