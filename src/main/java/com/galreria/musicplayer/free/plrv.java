/*
 * Shows one playlist's tracks in a drag-sort list, under a header of album covers that moves with
 * a parallax effect while the toolbar fades in. The intent names either a user playlist or a
 * numbered built-in one (1 to 4). Loader 29392 reads the media rows, and folderQuery turns them
 * into Song objects. For a numbered playlist those songs go straight into songList and a trvadap.
 * For a user playlist they fill songListMap, and loader 2931 then reads the playlist rows in
 * item_position order; updateSongList maps each row back to a song for a plrvadap. songList,
 * songListMap and albumIds are shared by the loaders, the row popup menu and updateImage, and
 * loader 293331 reloads the playlist after reordering.
 */
package com.galreria.musicplayer.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mobeta.android.dslv.DragSortListView;
import com.galreria.musicplayer.free.bd.plst;
import com.galreria.musicplayer.free.cp.plsacp;
import com.galreria.musicplayer.free.cp.sncp;
import com.galreria.musicplayer.free.util.AsyncTask;
import com.galreria.musicplayer.free.util.ScrlU;
import com.galreria.musicplayer.free.util.mHandler;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;

public class plrv extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Maps a list position to that row's measured height, filled in by getScroll as rows reach the
     * top of the list. Because it is static, it outlives this activity and every instance shares
     * it; a position never measured adds nothing to the scroll total.
     */
    private static Dictionary<Integer, Integer> listViewItemHeights = new Hashtable<Integer, Integer>();
    /**
     * This screen's map from file path to Song. It is filled from the media rows only for user
     * playlists, so playlist rows can be matched by their "path" column.
     */
    HashMap<String, Song> songListMap = new HashMap<String, Song>();
    Cursor AlbumCursor;
    int Yvalue;
    int paddingValue;
    String playListName;
    trvadap DefaultAdapter;
    plrvadap TrackAdapter;
    mHandler mainHandler;
    /**
     * Selects both the query and the adapter: 0 means a user playlist named by playListName; 1 is
     * recently added, 2 recently played, 3 most played and 4 favorites.
     */
    int defaultPlaylist = 0;
    Activity activity;
    int defaultImage = R.drawable.album_cover;
    /**
     * album_cover is shown while an image loads and when it fails; images are kept in the disk
     * cache, and a fade-in duration of 0 makes them appear at once.
     */
    DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageOnFail(defaultImage)
            .showImageOnLoading(defaultImage)
            .resetViewBeforeLoading(false)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .displayer(new FadeInBitmapDisplayer(0, false, false, false))
            .build();
    ImageLoader imageLoader;
    Boolean landscape = false;
    Toolbar mToolbar;
    LinearLayout albumHeaderLayout, albcont;
    DragSortListView listView;
    int sdk;
    private int mParallaxImageHeight;
    ProgressDialog deletePlaylistPD;
    Boolean showNormalTransition = false;
    /**
     * Handles each row's overflow button; showPopupMenu reads the clicked view's tag as the index
     * of the song in songList.
     */
    View.OnClickListener moOpt = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            showPopupMenu(v);
        }
    };
    AbsListView.OnScrollListener parallaxScrollListener = new AbsListView.OnScrollListener() {

        public void onScrollStateChanged(AbsListView v, int scrollState) {
        }

        // Runs only once the header height is known; any exception is swallowed, for example
        // getChildAt(0) returning null on an empty list, which makes getScroll fail.
        public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (mParallaxImageHeight != 0) {
                try {
                    int scrollY = getScroll(v);
                    parallaxImage(albumHeaderLayout, scrollY);
                } catch (Exception e) {
                }
            }
        }
    };
    /**
     * Content URI of the media rows; loader 29392 queries it for every playlist kind.
     */
    Uri MediaStoreUri = sncp.MEDIA_CONTENT_URI;
    /**
     * Distinct album ids in the order first seen; updateImage shows covers for the first four of
     * them.
     */
    ArrayList<Long> albumIds = new ArrayList<Long>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activity = this;
        // On Lollipop and newer the status bar is made transparent and drawn over, so the toolbar
        // is later padded by its height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = this.getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.setStatusBarColor(getResources().getColor(android.R.color.transparent));
        } else {
            // Before Lollipop the slide animation is always used; on newer systems it is used only
            // when the intent sets showActivityTransition to 1, and onResume and onPause check the
            // same condition.
            overridePendingTransition(R.anim.anim_slide_in_left,
                    R.anim.anim_slide_out_left);
        }
        Intent i = getIntent();
        if (i.getIntExtra("showActivityTransition", -1) == 1) {
            showNormalTransition = true;
            overridePendingTransition(R.anim.anim_slide_in_left,
                    R.anim.anim_slide_out_left);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.plrv);

        imageLoader = ImageLoader.getInstance();
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar starts as the tab colour at alpha 0, fully transparent; parallaxImage raises
        // the alpha as the list scrolls.
        mToolbar.setBackgroundColor(ScrlU.getColorWithAlpha(0, getResources().getColor(R.color.tab)));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mainHandler = new mHandler(this);
        // The screen needs either a playlist name or a nonzero "default" number; with neither it
        // shows a toast and closes.
        if (i.getStringExtra("playListName") != null || i.getIntExtra("default", 0) != 0) {
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.playlist_not_found), Toast.LENGTH_SHORT).show();
            finish();
        }
        // A name takes precedence over the number. Numbers 1 to 4 take their title from string
        // resources, and supportInvalidateOptionsMenu re-runs onCreateOptionsMenu so the delete
        // item is disabled for them.
        if (i.getStringExtra("playListName") != null) {
            playListName = i.getStringExtra("playListName");
        } else {
            defaultPlaylist = i.getIntExtra("default", 0);
            if (defaultPlaylist == 0)
                finish();
            if (defaultPlaylist == 1)
                playListName = getString(R.string.recently_added);
            else if (defaultPlaylist == 2)
                playListName = getString(R.string.recently_played);
            else if (defaultPlaylist == 3)
                playListName = getString(R.string.most_played);
            else if (defaultPlaylist == 4)
                playListName = getString(R.string.favorites);
            supportInvalidateOptionsMenu();
        }
        // The ad is shown unless the "shad" flag in the "cinf" preferences is false; the flag
        // defaults to true.
        SharedPreferences sharedpreferences = getSharedPreferences("cinf", Context.MODE_PRIVATE);

        // Any orientation other than portrait counts as landscape, which drops the list header and
        // the parallax scrolling.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            landscape = true;
        } else {
            landscape = false;
        }
        getSupportActionBar().setTitle(playListName);
        // Loads the media rows; the rest of setup continues in onLoadFinished for loader 29392.
        getSupportLoaderManager().initLoader(29392, null, this);
        listView = (DragSortListView) findViewById(R.id.listView);
        albumHeaderLayout = (LinearLayout) findViewById(R.id.albLnq);
        albcont = (LinearLayout) findViewById(R.id.albcont);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The toolbar is padded by the status bar height so its contents sit below the
            // translucent bar; in landscape there is no header, so the list gets the same padding.
            int barHeight = getStatusBarHeight();
            mToolbar.setPadding(0, barHeight, 0, 0);
            if (landscape)
                listView.setPadding(0, barHeight, 0, 0);
        }
        if (!landscape) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            // The header is two thirds of the screen height, for example 1920 px gives 1280 px;
            // both the header container and the cover container are set to it, and inflateHeader
            // reuses the value for the list's spacer header.
            mParallaxImageHeight = displaymetrics.heightPixels * 2 / 3;
            albumHeaderLayout.getLayoutParams().height = mParallaxImageHeight;
            albumHeaderLayout.requestLayout();
            albcont.getLayoutParams().height = mParallaxImageHeight;
            albcont.requestLayout();
        }
        inflateHeader();
        sdk = android.os.Build.VERSION.SDK_INT;
        // After the header sizes are set, the value is replaced by the parallax_image_height
        // dimension, and only this value drives the toolbar fade ratio in parallaxImage.
        mParallaxImageHeight = getResources().getDimensionPixelSize(R.dimen.parallax_image_height);
        if (sharedpreferences.getBoolean("shad", true)) {
            // The ad view is made visible only when onAdLoaded fires.
            final AdView mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("46853B6B7F5CE00DA9125A1C147CB56B")
                    .build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    mAdView.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            });

        }

    }

    /**
     * Songs in list order: list row r minus the header count indexes this list, both for item taps
     * and for the popup menu.
     */
    ArrayList<Song> songList = new ArrayList<Song>();

    /**
     * Builds a one-song list for the tapped row and shows the track menu without the delete and
     * details items; each action passes that list to mainHandler. A view without a tag yields the
     * string "null", which parseInt rejects with a NumberFormatException.
     */
    public void showPopupMenu(View view) {
        String posString = "" + view.getTag();
        PopupMenu popup = new PopupMenu(this, view);
        final int position = Integer.parseInt(posString);
        final ArrayList<Song> playSongList = new ArrayList<Song>();
        // A position beyond songList, for example before a loader has filled it, shows no menu at
        // all.
        if (position < songList.size()) {
            playSongList.add(songList.get(position));
            popup.getMenuInflater().inflate(R.menu.pltrmenu, popup.getMenu());
            popup.getMenu().removeItem(R.id.action_delete);
            popup.getMenu().removeItem(R.id.action_details);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    boolean handled = true;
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
                            handled = false;
                    }
                    return handled;
                }
            });
            popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                public void onDismiss(PopupMenu menu) {
                    // The one-song list is emptied when the menu closes, so it holds a song only
                    // while the menu is open.
                    playSongList.clear();
                }
            });
            popup.show();
        }
    }

    /**
     * Estimates the list's scroll offset as the part of the first visible row hidden above the
     * top, plus the cached heights of all earlier rows. Example: first visible position 2 with top
     * at -40, and cached heights of 300 and 100 for rows 0 and 1, gives 440; in portrait the
     * header counts as row 0.
     */
    private static int getScroll(AbsListView v) {
        View c = v.getChildAt(0);
        int scrollY = -(c.getTop());
        listViewItemHeights.put(v.getFirstVisiblePosition(), c.getHeight());
        for (int i = 0; i < v.getFirstVisiblePosition(); ++i) {
            if (listViewItemHeights.get(i) != null) {
                scrollY += listViewItemHeights.get(i);
            }
        }
        return scrollY;
    }

    /**
     * In portrait, adds a non-selectable header as tall as the cover area, so the first track row
     * starts below the covers.
     */
    private void inflateHeader() {
        if (!landscape) {
            LayoutInflater inflater = getLayoutInflater();
            ViewGroup header = (ViewGroup) inflater.inflate(R.layout.albprvhead, listView, false);
            LinearLayout headerLayout = (LinearLayout) header.findViewById(R.id.linearLayout);
            headerLayout.getLayoutParams().height = mParallaxImageHeight;
            headerLayout.requestLayout();
            listView.addHeaderView(header, null, false);
        }
        if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setAllowEnterTransitionOverlap(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_albfol, menu);
        // The built-in playlists 1 to 4 cannot be deleted, so their delete item is disabled.
        if ((defaultPlaylist >= 1) && (defaultPlaylist <= 4)) menu.findItem(R.id.action_delete).setEnabled(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_search:
                startActivity(new Intent(getApplicationContext(), SearchActivity.class));
                break;
            case R.id.action_delete:
                if (defaultPlaylist == 0) {
                    promptDelete(playListName);
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // For a user playlist whose rows have loaded, calls the track adapter's updateDB(false,
        // false, 0) before leaving. onStop makes the same call, so it also runs when the screen
        // goes to the background; numbered playlists have no track adapter.
        if (defaultPlaylist == 0 && TrackAdapter != null)
            TrackAdapter.updateDB(false, false, 0);
        super.onBackPressed();
    }

    @Override
    public void onStop() {
        if (defaultPlaylist == 0 && TrackAdapter != null)
            TrackAdapter.updateDB(false, false, 0);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The toolbar alpha ratio is 0 at the top and 1 once Y reaches the parallax height H; for
     * example H=600 and Y=150 give 1 - 450/600 = 0.25. The header's top padding is set to its
     * visible rect top divided by 1.5, and the header is then shifted up by the full scroll
     * amount.
     */
    private synchronized void parallaxImage(View view, int Y) {
        int tabColor = getResources().getColor(R.color.tab);
        float ratio = 1.0f - (float) Math.max(0, mParallaxImageHeight - Y) / mParallaxImageHeight;
        mToolbar.setBackgroundColor(ScrlU.getColorWithAlpha(ratio, tabColor));
        Rect rect = new Rect();
        view.getLocalVisibleRect(rect);
        paddingValue = (int) (rect.top / 1.5);
        ViewHelper.setY(view, paddingValue);
        view.setPadding(0, paddingValue, 0, 0);
        Yvalue = Y;
        ViewHelper.setTranslationY(view, -Yvalue);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with onPause: slide in from the left on resume and out to the right on pause, used
        // only before Lollipop or when the intent asked for it.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) || (showNormalTransition)) {
            overridePendingTransition(R.anim.anim_slide_in_left,
                    R.anim.anim_slide_out_left);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) || (showNormalTransition)) {
            overridePendingTransition(R.anim.anim_slide_in_right,
                    R.anim.anim_slide_out_right);
        }
    }

    /**
     * Returns null for an unknown id, or for id 29392 with a number outside 0 to 4.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
        CursorLoader cursorLoader = null;
        // Loaders 2931 and 293331 run the same query over the playlist's rows in item_position
        // order. Having two ids lets onLoadFinished tell the first load, which builds the adapter,
        // from a reload after reordering, which only rebuilds songList.
        if (loaderID == 2931) {
            cursorLoader = new CursorLoader(getApplicationContext(), plsacp.CONTENT_URI, null, "name=?", new String[]{playListName}, "item_position ASC");
        } else if (loaderID == 29392) {
            // A user playlist loads every media row to build the path map. The numbered playlists
            // filter and sort the rows: a non-empty date_added newest first, a non-empty
            // last_played newest first, play count above 0 highest first, or favorite equal to 1
            // by display_name descending.
            if (defaultPlaylist == 0)
                cursorLoader = new CursorLoader(getApplicationContext(), MediaStoreUri, null, null, null, null);
            else if (defaultPlaylist == 1)
                cursorLoader = new CursorLoader(getApplicationContext(), MediaStoreUri, null, "date_added !=?", new String[]{""}, "date_added DESC");
            else if (defaultPlaylist == 2)
                cursorLoader = new CursorLoader(getApplicationContext(), MediaStoreUri, null, "last_played !=?", new String[]{""}, "last_played DESC");
            else if (defaultPlaylist == 3)
                cursorLoader = new CursorLoader(getApplicationContext(), MediaStoreUri, null, "count >?", new String[]{"0"}, "count DESC");
            else if (defaultPlaylist == 4)
                cursorLoader = new CursorLoader(getApplicationContext(), MediaStoreUri, null, "favorite =?", new String[]{"1"}, "display_name DESC");
        } else if (loaderID == 293331) {
            cursorLoader = new CursorLoader(getApplicationContext(), plsacp.CONTENT_URI, null, "name=?", new String[]{playListName}, "item_position ASC");
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
        // Clears the map and the album ids before folderQuery refills them from the media rows.
        if (loader.getId() == 29392) {
            songListMap.clear();
            albumIds.clear();
            folderQuery(cursor);
            if (defaultPlaylist == 0) {
                // The playlist rows must load after the map is full, because updateSongList looks
                // up each row's path in songListMap.
                getSupportLoaderManager().initLoader(2931, null, this);
            } else {
                // For a numbered playlist, folderQuery has already filled songList and albumIds,
                // so the covers and adapter are set up at once. Dragging is off because the order
                // comes from the query.
                updateImage();
                DefaultAdapter = new trvadap(this, cursor, 4);
                listView.setAdapter(DefaultAdapter);
                listView.setDragEnabled(false);
                if (!landscape) listView.setOnScrollListener(parallaxScrollListener);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Subtracting the header count turns a list position into a songList
                        // index: one header in portrait, none in landscape.
                        mainHandler.startPlaying(0, position - listView.getHeaderViewsCount(), songList);
                    }
                });
                // An empty result shows a toast and closes the screen; the user-playlist branch
                // below does the same.
                if (cursor.getCount() == 0) {
                    Toast.makeText(getApplicationContext(), R.string.playlistEmpty, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        } else if (loader.getId() == 2931) {
            updateSongList(cursor);
            String[] from = new String[]{"path", "item_position", "path", "item_position",
                    "path", "item_position"};
            int[] ids = new int[]{R.id.song_title, R.id.song_artist, R.id.img, R.id.dur, R.id.moOpt};
            updateImage();
            // The adapter is given songListMap so it can look up each row's song by path.
            TrackAdapter = new plrvadap(0, songListMap, this, R.layout.plrvadap, cursor, from, ids, 0);
            listView.setAdapter(TrackAdapter);
            if (!landscape) listView.setOnScrollListener(parallaxScrollListener);
            listView.setDragScrollProfile(ssProfile);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                    // A tap goes to the adapter's updateDB with the song
                                                    // index, not straight to the player.
                                                    // updateSongsListAfterReOrdering is the public route
                                                    // that reloads the rows and can start playback at a
                                                    // position.
                                                    TrackAdapter.updateDB(true, true, position - listView.getHeaderViewsCount());
                                                }
                                            }
            );
            if (cursor.getCount() == 0) {
                Toast.makeText(getApplicationContext(), R.string.playlistEmpty, Toast.LENGTH_LONG).show();
                finish();
            }
        } else if (loader.getId() == 293331) {
            // A reload after reordering only rebuilds songList and the covers; the adapter is
            // kept. A pending playback request starts at pos and is then cleared, so later reloads
            // do not start playback again.
            updateSongList(cursor);
            updateImage();
            if (startPlayBack) {
                mainHandler.startPlaying(0, pos, songList);
                startPlayBack = false;
            }
        }
    }

    /**
     * A playback request stored by updateSongsListAfterReOrdering and used when loader 293331
     * finishes.
     */
    Boolean startPlayBack = false;
    int pos = 0;

    public void updateSongsListAfterReOrdering(Boolean startPlayBack, int position) {
        this.startPlayBack = startPlayBack;
        this.pos = position;
        // restartLoader forces a new query even though loader 293331 may already exist with old
        // data; initLoader would reuse that data.
        getSupportLoaderManager().restartLoader(293331, null, this);
    }

    /**
     * Rebuilds songList in item_position order from the playlist rows. A path missing from
     * songListMap yields null, so getAid throws and that row is kept as a song of its path alone,
     * as plrvadap shows it, so list rows and songList stay in step.
     */
    private void updateSongList(Cursor cursor) {
        songList.clear();
        // The album ids are rebuilt from this playlist's own songs, so the covers match the
        // playlist and not all the media rows.
        albumIds.clear();
        if (cursor.moveToFirst()) {
            int songLocColoumn = cursor.getColumnIndex("path");
            do {
                try {
                    Song song = songListMap.get(cursor.getString(songLocColoumn));
                    if (!albumIds.contains(song.getAid())) albumIds.add(song.getAid());
                    songList.add(song);
                } catch (Exception ex) {
                    songList.add(new Song(0, cursor.getString(songLocColoumn), cursor.getString(songLocColoumn), "", "", "0", 0L, 0L, "", "", "", 0));
                }
            } while (cursor.moveToNext());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the adapter matching the playlist kind is created, a user playlist's once its rows
        // have loaded, so only that one is cleared.
        if (defaultPlaylist == 0) {
            if (TrackAdapter != null) TrackAdapter.swapCursor(null);
        } else {
            DefaultAdapter.swapCursor(null);
        }
        songListMap.clear();
        songList.clear();
        albumIds.clear();
    }

    /**
     * Turns each media row into a Song, looking up the column indices once. For example, location
     * "/sdcard/music/rock/a.mp3" with display name "a.mp3" gives folder name "Rock" and folder
     * path "/sdcard/music/rock".
     */
    public void folderQuery(Cursor musicCursor) {
        if (musicCursor.moveToFirst()) {
            int aidColumn = musicCursor.getColumnIndex("albumId");
            int titleColumn = musicCursor.getColumnIndex("title");
            int artistColumn = musicCursor.getColumnIndex("artist");
            int durationColumn = musicCursor.getColumnIndex("duration");
            int songPathColumn = musicCursor.getColumnIndex("location");
            int albumColumn = musicCursor.getColumnIndex("album");
            int displayNameColoum = musicCursor.getColumnIndex("display_name");
            int genreNameColoumn = musicCursor.getColumnIndex("genre");
            int favColoumn = musicCursor.getColumnIndex("favorite");
            Long aid;
            String songname, thisArtist, album, duration, songPath, folderPath, folderName;
            do {
                aid = musicCursor.getLong(aidColumn);
                songPath = musicCursor.getString(songPathColumn);
                songname = musicCursor.getString(titleColumn);
                thisArtist = musicCursor.getString(artistColumn);
                album = musicCursor.getString(albumColumn);
                duration = musicCursor.getString(durationColumn);
                // The artist id is always 0 here.
                Long artistId = 0L;
                String displayName = musicCursor.getString(displayNameColoum);
                folderName = new File(new File(songPath).getParent()).getName();
                // Every occurrence of the display name is removed from the path, then the trailing
                // separator is dropped.
                folderPath = removeLastChar(songPath.replace(displayName, "")).trim();
                folderName = Character.toUpperCase(folderName.charAt(0)) + folderName.substring(1);
                String genre = musicCursor.getString(genreNameColoumn);
                int fav = musicCursor.getInt(favColoumn);
                // A missing duration becomes "0".
                if (duration == null)
                    duration = "0";
                Song toAddToList = new Song(0, songPath, songname, thisArtist, album, duration, aid, artistId, genre, folderName, folderPath, fav);
                // Numbered playlists take the rows in query order straight into songList. User
                // playlists key them by path instead, so a later row with the same path replaces
                // an earlier one.
                if (defaultPlaylist > 0) {
                    if (!albumIds.contains(aid)) albumIds.add(aid);
                    songList.add(toAddToList);
                } else {
                    songListMap.put(songPath, toAddToList);
                }
            } while (musicCursor.moveToNext());
        }
    }

    /**
     * An empty string throws StringIndexOutOfBoundsException, since the end index becomes -1.
     */
    private static String removeLastChar(String str) {
        return str.substring(0, str.length() - 1);
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 when the resource
     * does not exist.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Sets the scroll speed while a row is dragged near an edge, where w is the drag's depth into
     * the scroll region. Up to 0.8 the speed grows linearly, for example w=0.5 gives 5. Dragging
     * is enabled only for user playlists, which are the only ones with a TrackAdapter.
     */
    private DragSortListView.DragScrollProfile ssProfile =
            new DragSortListView.DragScrollProfile() {
                @Override
                public float getSpeed(float w, long t) {
                    if (w > 0.8f) {
                        // Traverse all views in a millisecond
                        return ((float) TrackAdapter.getCount()) / 0.001f;
                    } else {
                        return 10.0f * w;
                    }
                }
            };

    /**
     * Asks for confirmation with the playlist name filled into the message; yes starts
     * deletePlaylist, and cancel does nothing.
     */
    public void promptDelete(final String playlistName) {
        new AlertDialog.Builder(this)
                .setMessage(String.format(getApplicationContext().getString(R.string.deletePlaylistMessage), playlistName))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new deletePlaylist(playlistName).execute("");
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Deletes a user playlist off the UI thread behind a modal progress dialog, then closes the
     * screen. The argument passed to execute is not read.
     */
    public class deletePlaylist extends AsyncTask<String, Void, String> {
        String playlistName;

        public deletePlaylist(String name) {
            playlistName = name;
        }

        @Override
        protected void onPreExecute() {
            deletePlaylistPD = new ProgressDialog(plrv.this);
            deletePlaylistPD.setMessage(getApplicationContext().getString(R.string.please_wait));
            deletePlaylistPD.setCancelable(false);
            deletePlaylistPD.show();
        }

        @Override
        protected String doInBackground(String... params) {
            plst plDB = new plst(getApplicationContext());
            SQLiteDatabase db = plDB.getWritableDatabase();
            // Both the playlist entry and its song rows are removed by matching the name.
            db.delete("playlists", "name =?", new String[]{playlistName});
            db.delete("songs", "name =?", new String[]{playlistName});
            db.close();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The dialog is dismissed only if it is still showing; any exception is printed,
                // and finish runs either way.
                if (deletePlaylistPD != null) {
                    if (deletePlaylistPD.isShowing()) {
                        deletePlaylistPD.dismiss();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        }
    }

    public void updateImage() {
        int sizeAids = albumIds.size();
        String baseDir = ("file://" + mHandler.getAlbumBaseDir(getApplicationContext()));
        View child;
        albcont.removeAllViews();
        ImageView full_image_view1, full_image_view2, full_image_view3, full_image_view4;
        if (sizeAids != 0) {
            if (sizeAids == 1) {
                child = activity.getLayoutInflater().inflate(R.layout.artaprv, albcont, false);
                albcont.addView(child);
                ImageView mTempAlb = (ImageView) child.findViewById(R.id.mTempAlb);
                imageLoader.displayImage(baseDir + String.valueOf(albumIds.get(0)), mTempAlb, displayOptions);
            } else if (sizeAids == 2) {
                child = activity.getLayoutInflater().inflate(R.layout.artbprv, albcont, false);
                albcont.addView(child);
                full_image_view1 = (ImageView) child.findViewById(R.id.full_image_view1);
                full_image_view2 = (ImageView) child.findViewById(R.id.full_image_view2);
                imageLoader.displayImage(baseDir + String.valueOf(albumIds.get(0)), full_image_view1, displayOptions);
                imageLoader.displayImage(baseDir + String.valueOf(albumIds.get(1)), full_image_view2, displayOptions);
            } else if (sizeAids == 3) {
                child = activity.getLayoutInflater().inflate(R.layout.artcprv, albcont, false);
                albcont.addView(child);
                full_image_view1 = (ImageView) child.findViewById(R.id.full_image_view1);
                full_image_view2 = (ImageView) child.findViewById(R.id.full_image_view2);
                full_image_view3 = (ImageView) child.findViewById(R.id.full_image_view3);
                imageLoader.displayImage(baseDir + String.valueOf(albumIds.get(0)), full_image_view1, displayOptions);
                imageLoader.displayImage(baseDir + String.valueOf(albumIds.get(1)), full_image_view2, displayOptions);
                imageLoader.displayImage(baseDir + String.valueOf(albumIds.get(2)), full_image_view3, displayOptions);
            } else if (sizeAids >= 4) {
                child = activity.getLayoutInflater().inflate(R.layout.artdprv, albcont, false);
                albcont.addView(child);
                full_image_view1 = (ImageView) child.findViewById(R.id.full_image_view1);
                full_image_view2 = (ImageView) child.findViewById(R.id.full_image_view2);
                full_image_view3 = (ImageView) child.findViewById(R.id.full_image_view3);
                full_image_view4 = (ImageView) child.findViewById(R.id.full_image_view4);
                imageLoader.displayImage(baseDir + String.valueOf(albumIds.get(0)), full_image_view1, displayOptions);
                imageLoader.displayImage(baseDir + String.valueOf(albumIds.get(1)), full_image_view2, displayOptions);
                imageLoader.displayImage(baseDir + String.valueOf(albumIds.get(2)), full_image_view3, displayOptions);
                imageLoader.displayImage(baseDir + String.valueOf(albumIds.get(3)), full_image_view4, displayOptions);
            }
        }
    }
}
