/*
 * An activity that lists the songs sitting directly inside one folder, given by the "folderName"
 * and "folderPath" intent extras. A CursorLoader reads the app's content provider for rows whose
 * "location" starts with the folder path. folderQuery then keeps only songs whose parent folder is
 * exactly that path, sorts them by title and stores them in songsList, which fltravadap displays.
 * Tapping a row passes the list and the tapped index to mHandler.startPlaying. Slide animations
 * play when the activity enters and in onPause.
 */
package com.galreria.musicplayer.free;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.galreria.musicplayer.free.cp.sncp;
import com.galreria.musicplayer.free.util.mHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class fldprv extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    String folderPath;
    fltravadap TrackFolderAdapter;
    ListView listView;
    ArrayList<Song> songsList = new ArrayList<Song>();
    mHandler mainHandler =new mHandler(this);
    ProgressBar progressBar;
    Context context;
    Toolbar mToolbar;
    String folderName;
    Uri MediaStoreUri = sncp.MEDIA_CONTENT_URI;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context =this;
        // Without both extras the activity is finished, and the entry slide animation runs only
        // when both are present.
        if(getIntent().getStringExtra("folderName")==null||getIntent().getStringExtra("folderPath")==null){
            finish();
        }
        else{
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);

        }
        // On Lollipop and later, the status bar color takes effect only if the window draws the
        // system bar backgrounds and is not translucent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.status));
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fldprv);
        folderName = getIntent().getStringExtra("folderName");
        // The trailing "/" puts folderPath in the same form folderQuery builds from each song
        // path, for example "/music/rock/".
        folderPath  = getIntent().getStringExtra("folderPath")+"/";
        progressBar = findViewById(R.id.progressBar);
        listView =findViewById(R.id.listView);
        mToolbar =findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(folderName);
        // Loader id 501 must match the case in both onCreateLoader and onLoadFinished.
        getSupportLoaderManager().initLoader(501, null, this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The list has no header, so the row position is the index into songsList.
                mainHandler.startPlaying(1, position,songsList);
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_fldprv, menu);

        return true;
    }




    /**
     * The toolbar's Up button behaves exactly like Back.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }



        return handled;
    }
    @Override
    public void onBackPressed() {
  
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The exit slide animation is applied on pause so it accompanies the activity leaving.
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
    }
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id){
            case 501 :
                // A null projection returns every column. The "location like" prefix match also
                // returns files in subfolders, and folderQuery filters those out.
                return new CursorLoader(context,
                        MediaStoreUri,
                        null,
                        "location like ? ",
                        new String[]{folderPath + "%"}
                        ,
                        null);
        }

        // Any loader id other than 501 gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()){
            case 501 :
                // songsList is filled from the cursor, a new adapter replaces any earlier one, and
                // the progress spinner is hidden.
                folderQuery(cursor);
                TrackFolderAdapter = new fltravadap(this, songsList);
                listView.setAdapter(TrackFolderAdapter);
                progressBar.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The list is told its data is no longer valid once the loader releases its cursor.
        TrackFolderAdapter.notifyDataSetInvalidated();
    }
    public void folderQuery(Cursor musicCursor){
        // An empty cursor leaves songsList unchanged and unsorted.
        if (musicCursor.moveToFirst()) {

            int titleColumn = musicCursor
                    .getColumnIndex(MediaStore.Audio.Media.TITLE);
            int artistColumn = musicCursor
                    .getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int durationColumn = musicCursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DURATION);


            int albumColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            // These columns use the content provider's own names rather than MediaStore constants.
            int aidColumn = musicCursor.getColumnIndex("albumId");
            int songPathColumn = musicCursor.getColumnIndex("location");
            int displayNameColoum = musicCursor.getColumnIndex("display_name");
            int genreNameColoumn = musicCursor.getColumnIndex("genre");
            int favColoumn = musicCursor.getColumnIndex("favorite");
            do {

                Long aid =  musicCursor.getLong(aidColumn);
                String songPath =  musicCursor.getString(songPathColumn);
                String displayName = musicCursor.getString(displayNameColoum);
                // songFolderName is the name of the song's parent directory, for example "rock" for
                // "/music/rock/a.mp3".
                String songFolderName = new File(new File(songPath).getParent()).getName();
                // The folder is found by removing the file name from the full path. For example,
                // "/music/rock/a.mp3" minus "a.mp3" gives "/music/rock/", which matches
                // folderPath. A song in "/music/rock/live/" gives a different string and is
                // skipped.
                String songFolderPath =songPath.replace(displayName,"").trim();
                if(songFolderPath.equals(folderPath))
                {
                    String genre = musicCursor.getString(genreNameColoumn);
                    String songname =musicCursor.getString(titleColumn);
                    String thisArtist = musicCursor.getString(artistColumn);
                    String album = musicCursor.getString(albumColumn);
                    String durationString = musicCursor.getString(durationColumn);
                    int fav = musicCursor.getInt(favColoumn);
                    // A missing duration becomes "0", so every stored Song has a numeric duration
                    // string.
                    if (durationString == null) {
                        durationString = "0";
                    }

                    Song toAddToList = new Song(0,songPath, songname, thisArtist, album,
                            durationString, aid, 0L, genre, songFolderName, songFolderPath, fav);
                    songsList.add(toAddToList);
                }

            }
            while (musicCursor.moveToNext());
            // Sorting uses String.compareTo, which is case-sensitive, so uppercase titles come
            // before lowercase ones. For example, "Zebra" sorts ahead of "apple".
            Collections.sort(songsList, new Comparator<Song>() {
                public int compare(Song a, Song b) {
                    return a.getTitle().compareTo(b.getTitle());

                }
            });
        }
    }
}
