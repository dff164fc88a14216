/*
 * Searches the device's audio library by title, album or artist as the user types, and lists up to
 * 30 matches that can be played or acted on. Each text change in the toolbar SearchView cancels
 * any pending searchRunnable and reposts it 50 ms later. That restarts a single CursorLoader:
 * onCreateLoader builds the LIKE query from searchQuery, and onLoadFinished rebuilds songList from
 * the cursor and sets a new trvadap over the same cursor. Because songList positions line up with
 * cursor rows, row clicks and the row popup menu index into it and hand one-song lists to
 * mainHandler. A progress spinner appears only if a load runs longer than 300 ms.
 */
package com.galreria.musicplayer.free;

import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.galreria.musicplayer.free.cp.sncp;
import com.galreria.musicplayer.free.util.mHandler;

import java.io.File;
import java.util.ArrayList;

public class SearchActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    ListView listView;
    Toolbar mToolbar;
    Context context;
    /**
     * Fixed id shared by restartLoader, onCreateLoader, onLoadFinished and onLoaderReset; loader
     * callbacks carrying any other id are ignored.
     */
    int searchLoaderid = 2315379;
    /**
     * Kept separate from handler so the spinner runnable can be posted and cancelled without
     * touching a pending searchRunnable.
     */
    Handler progressHandler = new Handler();
    /**
     * Posted to handler rather than called directly, so a burst of text changes collapses into one
     * load through removeCallbacks; context is assigned in onCreate, before anything can post
     * this.
     */
    Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            ((SearchActivity) context).searchLoader();
        }
    };

    /**
     * Fires 300 ms after a load starts unless onLoadFinished removes it first, so fast searches
     * never flash the spinner.
     */
    Runnable showProgressRunnable = new Runnable() {
        @Override
        public void run() {
            searchImage.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
    };

    /**
     * The loader queries this URI, and folderQuery reads the "albumId", "location",
     * "display_name", "genre" and "favorite" columns from its rows.
     */
    Uri MediaStoreUri = sncp.MEDIA_CONTENT_URI;
    ImageView searchImage;
    Handler handler;
    /**
     * Latest trimmed SearchView text; it stays null until the first text change, which lets
     * onResume skip refreshing.
     */
    String searchQuery;

    /**
     * showPopupMenu parses the clicked view's tag as the row position, so views given this
     * listener must carry that tag.
     */
    View.OnClickListener moOpt = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPopupMenu(v);
        }
    };
    /**
     * Receives every playback and song action from this screen, always with a list built from
     * songList.
     */
    mHandler mainHandler = new mHandler(this);
    trvadap TracksAdapter;
    /**
     * Refilled from each non-empty cursor in folderQuery; index i matches row i of the adapter's
     * cursor, which the click and popup lookups depend on.
     */
    ArrayList<Song> songList = new ArrayList<Song>();
    ProgressBar progressBar;
    TextView noResults;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requesting a window feature has to happen before setContentView, which is why this block
        // runs first; it also tints the status bar on Lollipop and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.addFlags(0);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);


            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.status));

            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        }
        // The "shad" flag in the private "cinf" preferences controls the ad below; it defaults to
        // true, so ads load unless false was stored.
        SharedPreferences sharedpreferences = getSharedPreferences("cinf", Context.MODE_PRIVATE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        context = this;
        mToolbar = (Toolbar) this.findViewById(R.id.toolbar);
        listView = (ListView) this.findViewById(R.id.listView);
        searchImage = (ImageView) this.findViewById(R.id.searchImage);
        progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
        noResults = (TextView) this.findViewById(R.id.noResults);
        handler = new Handler();
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        boolean isShad = sharedpreferences.getBoolean("shad", true);
        if (isShad) {
            final com.google.android.gms.ads.AdView mAdView;
            mAdView = (com.google.android.gms.ads.AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
            mAdView.loadAd(adRequest);
            // The ad view is made visible only once an ad has actually loaded; if the request
            // fails, it keeps its layout visibility.
            mAdView.setAdListener(
                    new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            mAdView.setVisibility(View.VISIBLE);
                            super.onAdLoaded();
                        }
                    }
            );
        }

        // Tapping a row plays only that song, as a one-item list taken from songList at the same
        // position and started at index 0.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<Song> selectedList = new ArrayList<>();
                selectedList.add(songList.get(position));
                mainHandler.startPlaying(0, 0, selectedList);
            }
        });
    }


    /**
     * restartLoader drops any running load with this id and calls onCreateLoader again, so every
     * call queries the current searchQuery.
     */
    public void searchLoader() {
        getSupportLoaderManager().restartLoader(searchLoaderid, null, this);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-runs the search on return only when the query is non-blank and Super.updateContent is
        // set, so the shown results pick up library changes.
        if (searchQuery != null) {
            if (searchQuery.trim().length() > 0) {
                if (Super.updateContent)
                    updateSongsList();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_search, menu);
        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setFocusable(true);
        // Iconified by default but expanded straight away, so the field opens ready for typing.
        searchView.setIconifiedByDefault(true);
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; the actual
                // search is driven by text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchQuery = newText;
                // Cancelling the pending search first means only the last change inside 50 ms
                // triggers a load; typing "a" then "b" quickly runs a single query for "ab".
                handler.removeCallbacks(searchRunnable);
                if (searchQuery == null)
                    searchQuery = "";
                searchQuery = searchQuery.trim();
                noResults.setVisibility(View.INVISIBLE);
                // A blank query shows the search icon, hides the spinner and detaches the
                // adapter's cursor instead of querying every track; noResults was already hidden
                // above.
                if (searchQuery.length() == 0) {
                    searchImage.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    if (TracksAdapter != null) {
                        TracksAdapter.swapCursor(null);
                    }
                } else {
                    handler.postDelayed(searchRunnable, 50);
                }
                return true;
            }
        });

        return true;
    }

    /**
     * Posts with no delay, unlike the 50 ms typing path, for refreshes when the query has not
     * changed.
     */
    public void updateSongsList() {
        handler.post(searchRunnable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home (up) button behaves like back; any other item goes to the superclass,
        // whose result is returned.
        boolean result = true;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Wraps searchQuery in % so LIKE matches it anywhere: "love" becomes "%love%" and matches a
     * title like "Lovely Day", an album or an artist, with one value bound to all three
     * placeholders. If anything throws, cursorLoader stays null and is returned as null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        try {
            if (id == searchLoaderid) {
                // Scheduled at the start of every load; onLoadFinished removes it.
                progressHandler.postDelayed(showProgressRunnable, 300);
                String query = '%' + searchQuery + '%';
                // The sort clause orders by upper-cased title with localized collation and carries
                // "LIMIT 30", which caps the result at 30 rows because it ends the generated SQL.
                cursorLoader = new CursorLoader(this.getApplicationContext(), MediaStoreUri, null, MediaStore.Audio.AudioColumns.TITLE
                        + " LIKE ? OR " + MediaStore.Audio.AudioColumns.ALBUM
                        + " LIKE ? OR " + MediaStore.Audio.AudioColumns.ARTIST + " LIKE ?", new String[]{query, query, query},
                        "UPPER(title) COLLATE LOCALIZED ASC LIMIT 30");
            }

        } catch (Exception e) {

        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // Cancels the pending spinner before touching the views. An empty cursor shows the icon
        // and the no-results text; a non-empty one refills songList. Either way, a fresh adapter
        // is made over the new cursor.
        if (loader.getId() == searchLoaderid) {

            progressHandler.removeCallbacks(showProgressRunnable);
            progressBar.setVisibility(View.INVISIBLE);
            if (c.getCount() == 0) {
                searchImage.setVisibility(View.VISIBLE);
                noResults.setVisibility(View.VISIBLE);

            } else {

                // Clearing before folderQuery keeps songList the same length and order as the
                // cursor rows.
                songList.clear();
                searchImage.setVisibility(View.INVISIBLE);
                folderQuery(c);
            }
            // The adapter gets the same cursor that folderQuery just walked; the 3 is passed to
            // trvadap as it stands.
            TracksAdapter = new trvadap(context, c, 3);
            listView.setAdapter(TracksAdapter);
        }
    }

    @Override
    public void onStop() {
        // Drops a pending search so no load starts while the activity is stopped; onResume can
        // post it again.
        handler.removeCallbacks(searchRunnable);
        super.onStop();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader's cursor is being released, so the adapter lets go of it and songList, which
        // mirrors it, is emptied.
        if (loader.getId() == searchLoaderid) {
            if (TracksAdapter != null)
                TracksAdapter.swapCursor(null);

            handler.removeCallbacks(searchRunnable);
            songList.clear();
        }
    }


    public void showPopupMenu(View view) {
        // The tag is turned into a string and parsed as the row position; a tag that is not a
        // number makes parseInt throw NumberFormatException.
        String posString = view.getTag() + "";
        PopupMenu popup = new PopupMenu(this, view);
        final int position = Integer.parseInt(posString);
        // A new one-song list is built for every popup, and each menu item forwards it to
        // mainHandler.
        final ArrayList<Song> playSongList = new ArrayList<>();
        if (position <= songList.size()) {
            playSongList.add(songList.get(position));
            popup.getMenuInflater().inflate(R.menu.pltrmenu, popup.getMenu());

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    boolean menuClicked = true;
                    // Actions that take an index are given 0, the only entry in playSongList.
                    switch (item.getItemId()) {
                        case R.id.action_play:
                            mainHandler.startPlaying(0, 0, playSongList);
                            break;
                        case R.id.action_shufflePlay:
                            mainHandler.shufflePlay(playSongList);
                            break;
                        case R.id.action_share:
                            mainHandler.shareSongs(playSongList);
                            break;
                        case R.id.action_playNext:
                            mainHandler.playNext(playSongList);
                            break;
                        case R.id.action_addToQueue:
                            mainHandler.addToQueue(playSongList);
                            break;
                        case R.id.action_addToPlaylist:
                            mainHandler.addToPlaylist(playSongList, false);
                            break;
                        case R.id.action_delete:
                            mainHandler.delete(0, playSongList);
                            break;
                        case R.id.action_details:
                            mainHandler.showDetails(0, playSongList);
                            break;
                        case R.id.action_setAsRingtone:
                            mainHandler.setAsRingtone(0, playSongList);
                            break;
                        case R.id.action_goToAlbum:
                            mainHandler.goToAlbum(0, playSongList);
                            break;
                        case R.id.action_goToArtist:
                            mainHandler.goToArtist(0, playSongList);
                            break;
                        case R.id.action_goToFolder:
                            mainHandler.goToFolder(0, playSongList);
                            break;
                        case R.id.action_goToGenre:
                            mainHandler.goToGenre(0, playSongList);
                            break;
                        default:
                            menuClicked = false;
                            break;
                    }
                    return menuClicked;
                }
            });
            // Empties this popup's list when the menu closes.
            popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu popupMenu) {
                    playSongList.clear();
                }
            });

            popup.show();
        }

    }

    /**
     * Turns every cursor row into a Song appended to songList; moveToFirst makes it start at row 0
     * whatever the cursor's position, and an empty cursor adds nothing.
     */
    public synchronized void folderQuery(Cursor musicCursor) {
        //iterate over results if valid
        if (musicCursor.moveToFirst()) {
            //get columns
            int aidColumn = musicCursor.getColumnIndex
                    ("albumId");
            int titleColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media.TITLE);
            int artistColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media.ARTIST);
            int durationColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media.DURATION);
            int songPathColumn = musicCursor.getColumnIndex
                    ("location");
            int albumColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media.ALBUM);
            int displayNameColoum = musicCursor.getColumnIndex
                    ("display_name");
            int genreNameColoumn = musicCursor.getColumnIndex
                    ("genre");
            int favColoumn = musicCursor.getColumnIndex("favorite");

            do {
                Long aid = musicCursor.getLong(aidColumn);
                String songPath = musicCursor.getString(songPathColumn);
                String songname = musicCursor.getString(titleColumn);
                String thisArtist = musicCursor.getString(artistColumn);
                String album = musicCursor.getString(albumColumn);
                String durationString = musicCursor.getString(durationColumn);
                // artistId is always 0 here; no artist id is read from the cursor.
                Long artistId = Long.valueOf(0);
                String displayName = musicCursor.getString(displayNameColoum);
                // The parent directory's name of the song path: "/sdcard/Music/rock/a.mp3" gives
                // "rock", which the capitalisation below turns into "Rock" (it needs a non-empty
                // name for charAt(0)).
                String folderName = new File(new File(songPath).getParent()).getName();

                // Removes the display name from the path, then the trailing separator:
                // "/sdcard/Music/rock/a.mp3" with display name "a.mp3" gives "/sdcard/Music/rock/"
                // and then "/sdcard/Music/rock".
                String folderPath = removeLastChar(songPath.replace(displayName, "")).trim();
                folderName = Character.toUpperCase(folderName.charAt(0)) + folderName.substring(1);
                String genre = musicCursor.getString(genreNameColoumn);
                int fav = musicCursor.getInt(favColoumn);

                // A missing duration becomes "0", so each Song gets a duration string.
                if (durationString == null)
                    durationString = "0";
                //add song to list
                Song toAddToList = new Song(0, songPath,
                        songname, thisArtist, album, durationString, aid, artistId, genre, folderName, folderPath, fav);
                songList.add(toAddToList);
            }
            while (musicCursor.moveToNext());
        }
    }

    /**
     * Drops the final character; value needs at least one character, since an empty string makes
     * substring throw StringIndexOutOfBoundsException.
     */
    private static String removeLastChar(String value) {
        return value.substring(0, value.length() - 1);
    }


}//end Activity
