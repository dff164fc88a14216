/*
 * Shows the tracks whose media column (the field column, genre by default) equals the name passed
 * in the intent, on a two-page pager (tracks first, then albums) under a header of up to four
 * album covers. onCreate stores the activity, toolbar, tabs and header container in static fields
 * and adds MainPlaceFragment. That fragment runs one CursorLoader, fills static song and album
 * lists, builds the cover header and creates the two adapters. It then makes the pager rebuild its
 * section fragments, which attach those static adapters and scroll listeners. Scrolling either
 * list, or swiping between pages, passes a scroll offset to parallaxImage, which fades in the
 * toolbar and moves the header and tabs.
 */
package com.galreria.musicplayer.free;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galreria.musicplayer.free.cp.sncp;
import com.galreria.musicplayer.free.util.ScrlU;
import com.galreria.musicplayer.free.util.mHandler;
import com.galreria.musicplayer.free.view.HeaderGridView;
import com.galreria.musicplayer.free.view.SlidingTabLayout;
import com.galreria.musicplayer.free.view.vvp;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Hosts the header, tabs and toolbar that the nested fragments reach through static fields, so
 * only the most recently created instance is reachable from them.
 */
public class gnrprv extends AppCompatActivity {

    /**
     * Static so the static fragment classes and scroll listeners below can use them without a
     * reference to the activity; each onCreate overwrites them.
     */
    static ProgressBar progressBar;
    static albarvadap AlbumsAdapter;
    static trvadap TrackAdapter;
    static SlidingTabLayout mSlidingTabLayout;
    static Activity mainActivity;
    static LinearLayout albumContainer;
    static Toolbar mToolbar;
    static mHandler mainHandler;
    static String genreName;
    static ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Album art shows the album_cover drawable while loading and on failure, clears the view
     * before each load, is cached on disk and fades in over 200 ms.
     */
    static DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageOnFail(R.drawable.album_cover)
            .showImageOnLoading(R.drawable.album_cover).resetViewBeforeLoading(true)
            .cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888)
            .displayer(new FadeInBitmapDisplayer(200)).build();
    /**
     * Base content URI for album art; an album id is appended to it to get one cover.
     */
    Uri sArtworkUri;
    /**
     * Set when the intent carries showActivityTransition = 1, so the slide animations in onPause
     * and onResume also run on Lollipop and later.
     */
    Boolean showNormalTransition = false;
    /**
     * The extra naming what is shown, the media column it is matched on and the act of the row
     * adapters (-1: no option menus); artprv sets its own to show an artist.
     */
    String extraName = "genreName", column = "genre";
    int act = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Lollipop and later the status bar is tinted instead; earlier versions get the
        // slide-in animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.status));
        } else {
            overridePendingTransition(R.anim.anim_slide_in_left,
                    R.anim.anim_slide_out_left);
        }
        setContentView(R.layout.gnrprv);
        // The fragment reads this static reference and casts it to gnrprv to get column and act,
        // so it must be set before the fragment is added.
        mainActivity = this;
        Intent intent = getIntent();
        if (intent.getIntExtra("showActivityTransition", -1) == 1) {
            showNormalTransition = true;
            overridePendingTransition(R.anim.anim_slide_in_left,
                    R.anim.anim_slide_out_left);
        }
        // finish() does not return from onCreate, so the lines below still run with a null name.
        if (intent.getStringExtra(extraName) == null) {
            Toast.makeText(getApplicationContext(), "Genre Not Found", Toast.LENGTH_SHORT).show();
            finish();
        }
        genreName = intent.getStringExtra(extraName);
        sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar background and title start at alpha 0 and become visible only as
        // parallaxImage raises the alpha while a list scrolls.
        mToolbar.setBackgroundColor(ScrlU.getColorWithAlpha(0, getResources().getColor(R.color.tab)));
        mToolbar.setTitleTextColor(ScrlU.getColorWithAlpha(0, mainActivity.getResources().getColor(R.color.white)));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(genreName);
        mainHandler = new mHandler(this);
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setDistributeEvenly(true);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        albumContainer = (LinearLayout) findViewById(R.id.albLnq);
        // A recreated screen gets its fragment back from the saved state.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, new MainPlaceFragment()).commit();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setAllowEnterTransitionOverlap(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();  // Always call the superclass method first
        // Before Lollipop, or when the caller asked for it, leaving plays the slide-out-right
        // animation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                || showNormalTransition) {
            overridePendingTransition(R.anim.anim_slide_in_right,
                    R.anim.anim_slide_out_right);
        }
    }

    @Override
    public void onBackPressed() {
        // Puts the header container back at its unmoved position and padding before the screen
        // closes, undoing what parallaxImage applied.
        ViewHelper.setY(albumContainer, 0);
        albumContainer.setPadding(0, 0, 0, 0);
        ViewHelper.setTranslationY(albumContainer, 0);
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        ViewHelper.setY(albumContainer, 0);
        albumContainer.setPadding(0, 0, 0, 0);
        ViewHelper.setTranslationY(albumContainer, 0);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first
        // Replays the slide-in animation on return under the same condition as onPause.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || showNormalTransition) {
            overridePendingTransition(R.anim.anim_slide_in_left,
                    R.anim.anim_slide_out_left);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Each menu title is wrapped in a span that colours the whole text white.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            SpannableString spanString = new SpannableString(menu.getItem(i).getTitle().toString());
            spanString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spanString.length(), 0);
            item.setTitle(spanString);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button acts like Back, so the header reset in onBackPressed also runs; other
        // items go to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Drops the final character; an empty string throws StringIndexOutOfBoundsException.
     */
    private static String removeLastChar(String s) {
        return s.substring(0, s.length() - 1);
    }

    /**
     * Loads the matching tracks, derives the album list and cover header from them, and hosts the
     * pager whose pages show the tracks and albums.
     */
    public static class MainPlaceFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

        static HeaderGridView gridView;
        static ListView listView;
        static vvp viewPager;
        static int currentPage = 0;
        /**
         * Last scroll offsets of the tracks page and the albums page, kept so a swipe between
         * pages can move the header smoothly from one to the other.
         */
        static int currentPosOSongs = 0;
        static int currentPosOAlbums = 0;
        /**
         * Height of the cover header, measured once after layout; while it is 0 the scroll
         * listeners do nothing, which also avoids dividing by zero in parallaxImage.
         */
        static int mParallaxImageHeight = 0;
        static ArrayList<Song> songList = new ArrayList<>();
        static ArrayList<Albums> albumsArrayList = new ArrayList<>();
        /**
         * Records the albums grid offset, and moves the header only while the albums page (index
         * 1) is showing, so the hidden page cannot move it.
         */
        static AbsListView.OnScrollListener albumScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mParallaxImageHeight != 0) {
                    // Exceptions, such as a list with no child rows yet, are ignored and the
                    // header stays where it is.
                    try {
                        int Ypos = getScroll(view);
                        currentPosOAlbums = Ypos;
                        if (viewPager.getCurrentItem() == 1) {
                            parallaxImage(Ypos);
                        }
                    } catch (Exception ex) {

                    }
                }
            }
        };
        /**
         * Same as albumScrollListener for the tracks list, which is page 0.
         */
        static AbsListView.OnScrollListener trackScrollListener = new AbsListView.OnScrollListener() {


            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mParallaxImageHeight != 0) {
                    try {
                        int Ypos = getScroll(view);
                        currentPosOSongs = Ypos;
                        if (viewPager.getCurrentItem() == 0) {
                            parallaxImage(Ypos);
                        }
                    } catch (Exception ex) {

                    }
                }
            }
        };
        /**
         * Row heights keyed by adapter position, filled in by getScroll as rows become first
         * visible; both lists write to this one table.
         */
        private static Dictionary<Integer, Integer> listViewItemHeights = new Hashtable<Integer, Integer>();
        AlbTrcPagerAdapter mSectionsPagerAdapter;
        /**
         * Used as a set of album ids already seen, so each album is added to albumsArrayList once,
         * in the order its first track appears.
         */
        HashMap<Long, Long> albumsHashMap = new HashMap<>();
        Uri MediaStoreUri = sncp.MEDIA_CONTENT_URI;
        /**
         * The first unique album ids, at most five; its size decides which cover layout the header
         * uses.
         */
        ArrayList<Long> albumIds = new ArrayList<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.artprvfrag, container, false);
        }

        @Override
        public void onViewCreated(View rootView, Bundle savedInstanceState) {
            // The pager is wired to the activity's tab strip here because the tabs live in the
            // activity layout, not in this fragment.
            mSectionsPagerAdapter = new AlbTrcPagerAdapter(getChildFragmentManager());
            viewPager = (vvp) rootView.findViewById(R.id.pager);
            viewPager.setAdapter(mSectionsPagerAdapter);
            mSlidingTabLayout.setvvp(viewPager);
            // While a swipe is in progress, moves the header to an offset between the two pages'
            // saved scroll positions.
            mSlidingTabLayout.setOnPageChangeListener(new vvp.OnPageChangeListener() {
                int selPosition = 0;
                Boolean animate = true;
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // An offset of 0 means a page is settled; the scroll listeners handle that
                    // case.
                    if (positionOffset != 0 && animate){
                        float y;
                        if (selPosition == 1){
                            // Both branches work out to songs + (albums - songs) * offset; for
                            // example songs 200, albums 600, offset 0.25 gives 300.
                            y = currentPosOSongs-(currentPosOSongs-currentPosOAlbums)*positionOffset;
                        }else {
                            y = currentPosOAlbums-(currentPosOAlbums-currentPosOSongs)*(1.0f-positionOffset);
                        }
                        parallaxImage(y);
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    selPosition = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            // Loader 210 is the only loader; onCreateLoader, onLoadFinished and onLoaderReset each
            // act only on this id.
            getActivity().getSupportLoaderManager().initLoader(210, null, this);
            ViewTreeObserver vto = albumContainer.getViewTreeObserver();
            // Reads the header height after its first layout and then unregisters, so the value is
            // taken once; the older removal method is used below Jelly Bean.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    mParallaxImageHeight = albumContainer.getHeight();
                    ViewTreeObserver obs = albumContainer.getViewTreeObserver();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        obs.removeOnGlobalLayoutListener(this);
                    } else {
                        obs.removeGlobalOnLayoutListener(this);
                    }
                }
            });

        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Loader<Cursor> cl = null;
            if (id == 210) {
                // Selects every track whose genre (artprv: artist) column equals genreName exactly.
                cl = new CursorLoader(mainActivity, sncp.MEDIA_CONTENT_URI, null, ((gnrprv) mainActivity).column + "=?", new String[]{genreName}, null);
            }
            return cl;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            int id = loader.getId();
            if (id == 210) {
                // Every delivery rebuilds the lists from scratch, so a reload does not duplicate
                // entries.
                albumsArrayList.clear();
                albumsHashMap.clear();
                albumIds.clear();
                songList.clear();
                if (data.moveToFirst()) {
                    int titleColumn = data.getColumnIndex
                            ("title");
                    int artistColumn = data.getColumnIndex
                            ("artist");
                    int durationColumn = data.getColumnIndex
                            ("duration");
                    int albumColumn = data.getColumnIndex
                            ("album");
                    int aidColumn = data.getColumnIndex
                            ("albumId");
                    int songPathColumn = data.getColumnIndex
                            ("location");
                    int displayNameColoum = data.getColumnIndex
                            ("display_name");
                    int genreNameColoumn = data.getColumnIndex
                            ("genre");
                    int favColoumn = data.getColumnIndex
                            ("favorite");
                    do {
                        Long aid = data.getLong(aidColumn);
                        String songPath = data.getString(songPathColumn);
                        String albumName = data.getString(albumColumn);
                        if (!albumsHashMap.containsKey(aid)) {
                            albumsHashMap.put(aid, aid);
                            // The check allows adding while the size is 0 to 4, so up to five ids
                            // are kept, though only four covers are ever shown.
                            if (albumIds.size() <= 4) {
                                albumIds.add(aid);
                            }
                            // Album rows are built with an empty artist name.
                            String artistName = "";
                            albumsArrayList.add(new Albums(albumName, artistName, aid));
                        }
                        String genre = data.getString(genreNameColoumn);
                        String songname = data.getString(titleColumn);
                        String thisArtist = data.getString(artistColumn);
                        String album = data.getString(albumColumn);
                        String durationString = data.getString(durationColumn);
                        String displayName = data.getString(displayNameColoum);
                        // The parent directory name with its first letter upper-cased, e.g.
                        // "/sdcard/music/a.mp3" gives "Music".
                        String folderName = new File(new File(songPath).getParent()).getName();
                        // Removes the file name, then the trailing separator, e.g.
                        // "/sdcard/music/a.mp3" with display name "a.mp3" gives "/sdcard/music".
                        String folderPath = removeLastChar(songPath.replace(displayName, "")).trim();
                        folderName = Character.toUpperCase(folderName.charAt(0)) + folderName.substring(1);
                        int fav = data.getInt(favColoumn);
                        // A track with no duration is stored as "0".
                        if (durationString == null) {
                            durationString = "0";
                        }
                        Song toAddToList = new Song(0, songPath, songname, thisArtist, album, durationString, aid, 0l, genre, folderName, folderPath, fav);
                        songList.add(toAddToList);

                    }
                    while (data.moveToNext());
                }
                int sizeAids = albumIds.size();
                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                // With no matching album, and so no matching track, a message is shown and the
                // activity is closed.
                if (sizeAids == 0) {
                    Toast.makeText(mainActivity, mainActivity.getResources().getString(R.string.genre_not_found), Toast.LENGTH_LONG).show();
                    mainActivity.finish();
                    onDestroy();
                }
                // One or no album uses the single-cover layout; the cover id falls back to 0 when
                // there is none. Data delivered again replaces the header built before.
                albumContainer.removeAllViews();
                if (sizeAids == 1 || sizeAids == 0) {
                    ImageView mTempAlb;
                    Uri uri;
                    View child = mainActivity.getLayoutInflater().inflate(R.layout.artaprv, null);
                    albumContainer.addView(child);
                    if (sizeAids == 1) {
                        uri = ContentUris.withAppendedId(sArtworkUri, albumsArrayList.get(0).getAid());
                    } else {
                        uri = ContentUris.withAppendedId(sArtworkUri, 0L);
                    }
                    mTempAlb = (ImageView) child.findViewById(R.id.mTempAlb);
                    imageLoader.displayImage(String.valueOf(uri), mTempAlb, displayOptions);
                } else if (sizeAids == 2) {
                    View child = mainActivity.getLayoutInflater().inflate(R.layout.artbprv, null);
                    albumContainer.addView(child);
                    ImageView full_image_view1 = (ImageView) child.findViewById(R.id.full_image_view1);
                    ImageView full_image_view2 = (ImageView) child.findViewById(R.id.full_image_view2);
                    Uri uri = ContentUris.withAppendedId(
                            sArtworkUri, albumsArrayList.get(0).getAid());
                    imageLoader.displayImage(String.valueOf(uri), full_image_view1, displayOptions);

                    uri = ContentUris.withAppendedId(
                            sArtworkUri, albumsArrayList.get(1).getAid());
                    imageLoader.displayImage(String.valueOf(uri), full_image_view2, displayOptions);
                    // ThreeLayout
                } else if (sizeAids == 3) {
                    View child = mainActivity.getLayoutInflater().inflate(R.layout.artcprv, null);
                    albumContainer.addView(child);
                    ImageView full_image_view1 = (ImageView) child.findViewById(R.id.full_image_view1);
                    ImageView full_image_view2 = (ImageView) child.findViewById(R.id.full_image_view2);
                    ImageView full_image_view3 = (ImageView) child.findViewById(R.id.full_image_view3);
                    Uri uri = ContentUris.withAppendedId(
                            sArtworkUri, albumsArrayList.get(0).getAid());
                    imageLoader.displayImage(String.valueOf(uri), full_image_view1, displayOptions);

                    uri = ContentUris.withAppendedId(
                            sArtworkUri, albumsArrayList.get(1).getAid());
                    imageLoader.displayImage(String.valueOf(uri), full_image_view2, displayOptions);

                    uri = ContentUris.withAppendedId(
                            sArtworkUri, albumsArrayList.get(2).getAid());
                    imageLoader.displayImage(String.valueOf(uri), full_image_view3, displayOptions);
                } else if (sizeAids >= 4) {
                    View child = mainActivity.getLayoutInflater().inflate(R.layout.artdprv, null);
                    albumContainer.addView(child);
                    ImageView full_image_view1 = (ImageView) child.findViewById(R.id.full_image_view1);
                    ImageView full_image_view2 = (ImageView) child.findViewById(R.id.full_image_view2);
                    ImageView full_image_view3 = (ImageView) child.findViewById(R.id.full_image_view3);
                    ImageView full_image_view4 = (ImageView) child.findViewById(R.id.full_image_view4);
                    Uri uri = ContentUris.withAppendedId(
                            sArtworkUri, albumsArrayList.get(0).getAid());
                    imageLoader.displayImage(String.valueOf(uri), full_image_view1, displayOptions);

                    uri = ContentUris.withAppendedId(
                            sArtworkUri, albumsArrayList.get(1).getAid());
                    imageLoader.displayImage(String.valueOf(uri), full_image_view2, displayOptions);

                    uri = ContentUris.withAppendedId(
                            sArtworkUri, albumsArrayList.get(2).getAid());
                    imageLoader.displayImage(String.valueOf(uri), full_image_view3, displayOptions);

                    uri = ContentUris.withAppendedId(
                            sArtworkUri, albumsArrayList.get(3).getAid());
                    imageLoader.displayImage(String.valueOf(uri), full_image_view4, displayOptions);

                }
                // The adapters are replaced on every load; the track adapter works on the cursor
                // itself, and songList holds the same rows in the same order, so a list position
                // maps to the same track in both.
                TrackAdapter = new trvadap(mainActivity, data, ((gnrprv) mainActivity).act);
                AlbumsAdapter = new albarvadap(mainActivity, albumsArrayList, ((gnrprv) mainActivity).act);
                progressBar.setVisibility(View.GONE);
                // Because getItemPosition returns POSITION_NONE, this makes the pager recreate
                // both pages, which then attach the new adapters.
                mSectionsPagerAdapter.notifyDataSetChanged();

            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the cursor from the track adapter and empties the lists that were built from
            // it.
            if (loader.getId() == 210) {
                TrackAdapter.swapCursor(null);
                AlbumsAdapter.notifyDataSetInvalidated();
                albumsArrayList.clear();
                albumsHashMap.clear();
                albumIds.clear();
                songList.clear();
            }

        }

        /**
         * Moves the header, toolbar and tabs for a scroll offset Y in pixels, relative to the
         * header height H = mParallaxImageHeight.
         */
        private static void parallaxImage(float Y) {

            int baseColor = mainActivity.getResources().getColor(R.color.tab);
            // Toolbar opacity rises with Y and is full once Y reaches H; for example H 400 and Y
            // 100 give 1 - 300/400 = 0.25.
            float alpha = 1 - (Math.max(0, mParallaxImageHeight - Y) / mParallaxImageHeight);
            mToolbar.setBackgroundColor(ScrlU.getColorWithAlpha(alpha, baseColor));
            mToolbar.setTitleTextColor(ScrlU.getColorWithAlpha(alpha, mainActivity.getResources().getColor(R.color.white)));
            Rect rect = new Rect();
            albumContainer.getLocalVisibleRect(rect);
            // The header is shifted down by the hidden top of its visible area divided by 1.8, so
            // the covers move slower than the list.
            int paddingValue = (int) (rect.top / 1.8);
            ViewHelper.setY(albumContainer, paddingValue);
            albumContainer.setPadding(0, paddingValue, 0, 0);
            // Tabs sit 50 px above the header's bottom edge but never above 130; for example H 400
            // and Y 100 give 250, while Y 300 gives 50, raised to 130.
            float tabsY = (-Y + mParallaxImageHeight) - 50f;
            if (130f > tabsY)
                tabsY = 130f;
            ViewHelper.setY(mSlidingTabLayout, tabsY);
            ViewHelper.setTranslationY(albumContainer, -Y);
        }

        /**
         * Estimates the list's vertical scroll as the hidden part of the first visible row plus
         * the cached heights of all rows above it; for example first position 2, top -30 and
         * cached heights 100 and 100 give 230.
         */
        private static int getScroll(AbsListView v) {
            View c = v.getChildAt(0);
            int scrollY = -c.getTop();
            // Caches the first visible row's height so later calls can add it once that row has
            // scrolled out of view.
            listViewItemHeights.put(v.getFirstVisiblePosition(), c.getHeight());
            // Rows above that were never first visible have no cached height and are skipped, so
            // the result can be too small after a jump.
            for (int i = 0; i < v.getFirstVisiblePosition(); ++i) {
                if (listViewItemHeights.get(i) != null) // (this is a sanity check)
                    scrollY += listViewItemHeights.get(i); //add all heights of the views that are gone
            }
            return scrollY;
        }

        /**
         * One pager page: section 2 is the albums grid, and any other section is the tracks list.
         */
        public static class AlbTrcSectionFragment extends Fragment {
            /**
             * The fragment argument representing the section number for a
             * fragment.
             */
            public static final String ARG_SECTION_NUMBER = "section_number";

            @Override
            public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {

                // Section number is the pager position plus one, so 1 is tracks and 2 is albums.
                int i = getArguments().getInt(ARG_SECTION_NUMBER);
                final View rootView;
                // The image memory cache is cleared each time a page view is built.
                imageLoader.clearMemoryCache();
                if (i == 2) {
                    rootView = inflater.inflate(R.layout.fhv, container, false);
                    gridView = (HeaderGridView) rootView.findViewById(R.id.gridView);
                    // Image loading pauses during flings but not during normal scrolls. Scroll
                    // events are still passed on to albumScrollListener.
                    final PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, false, true,
                            albumScrollListener);
                    gridView.setOnScrollListener(listener);
                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The code treats the first two grid positions as the header's, so 2
                            // is taken off to index albumsArrayList.
                            position = position - 2;
                            Intent albumIntent = new Intent(mainActivity, albprv.class);
                            String albumName = albumsArrayList.get(position).getAlbumName();
                            Long albumId = albumsArrayList.get(position).getAid();
                            albumIntent.putExtra("albumName", albumName);
                            albumIntent.putExtra("genreName", genreName);
                            albumIntent.putExtra("albumId", albumId);

                            // Apply activity transition
                            View coverView = view.findViewById(R.id.full_image_view);
                            // The tapped album's cover is the shared element of the scene
                            // transition to albprv.
                            String transitionName = getString(R.string.transition_album_cover);
                            ActivityOptionsCompat options = ActivityOptionsCompat
                                    .makeSceneTransitionAnimation(mainActivity, coverView, transitionName);
                            ActivityCompat.startActivity(mainActivity, albumIntent, options.toBundle());

                        }
                    });
                    LayoutInflater listInflater = mainActivity.getLayoutInflater();
                    ViewGroup header = (ViewGroup) listInflater.inflate(R.layout.albprvhead, gridView, false);
                    gridView.addHeaderView(header, null, false);
                    gridView.setAdapter(AlbumsAdapter);
                } else {
                    rootView = inflater.inflate(R.layout.flrv, container, false);
                    final PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, false, true,
                            trackScrollListener);
                    listView = (ListView) rootView.findViewById(R.id.listView);
                    listView.setOnScrollListener(listener);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // One header row comes before the tracks, so position 1 maps to
                            // songList index 0.
                            mainHandler.startPlaying(1, position - 1, songList);
                        }
                    });
                    LayoutInflater listInflater = mainActivity.getLayoutInflater();
                    ViewGroup header = (ViewGroup) listInflater.inflate(R.layout.albprvhead, listView, false);
                    // Added as not selectable, so tapping it starts nothing.
                    listView.addHeaderView(header, null, false);
                    listView.setAdapter(TrackAdapter);

                }

                return rootView;
            }
        }

        /**
         * Builds two fresh section fragments and names their tabs.
         */
        public class AlbTrcPagerAdapter extends FragmentPagerAdapter {

            public AlbTrcPagerAdapter(FragmentManager fm) {
                super(fm);
            }

            @Override
            public Fragment getItem(int position) {
                Fragment fragment = new AlbTrcSectionFragment();
                Bundle args = new Bundle();
                // Stored one-based; AlbTrcSectionFragment checks for 2 to show albums.
                args.putInt(AlbTrcSectionFragment.ARG_SECTION_NUMBER, position + 1);
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Tab titles are upper-cased in the default locale; any position other than 0 or 1
                // gets null.
                Locale l = Locale.getDefault();
                switch (position) {
                    case 0:
                        return getString(R.string.title_section1).toUpperCase(l);
                    case 1:
                        return getString(R.string.title_section2).toUpperCase(l);
                }
                return null;
            }

            @Override
            public int getItemPosition(Object object) {
                // Reporting every page as gone makes notifyDataSetChanged recreate both pages,
                // which attaches the adapters built by the latest load.
                return POSITION_NONE;
            }
        }
    }
}
