/*
 * Shows one row per artist with the artist name, an "N Album(s) / M Track(s)" summary and up to
 * four cover images, whose album ids come from the comma-separated "albumId" column. One of four
 * layouts is chosen by album count, and getItemViewType reports the same bucket so the list
 * recycles a row only into a view with a matching layout. SectionIndexer support comes from an
 * AlphabetIndexer over "name". LoadAlbumImages is a separate background path that queries
 * MediaStore by artist name for up to four distinct album covers. It applies them only if the
 * holder still carries the position the task started with.
 */
package com.galreria.musicplayer.free;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.galreria.musicplayer.free.util.AsyncTask;
import com.galreria.musicplayer.free.util.Utilities;
import com.galreria.musicplayer.free.util.mHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;

public class artvadap extends CursorAdapter
        implements SectionIndexer,  AbsListView.OnScrollListener {
    int defaultImage = R.drawable.album_cover;
    /**
     * Recycled rows are reset before loading, and the placeholder is shown both while loading and
     * on failure.
     */
    DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageOnFail(defaultImage)
            .showImageOnLoading(defaultImage)
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .displayer(new FadeInBitmapDisplayer(200))
            .build();

    Boolean executeThreadPool = true;
    Boolean cleanThreadPool = false;
    Context context;
    AlphabetIndexer mAlphabetIndexer;
    ContentResolver musicResolver;
    private Utilities utils = new Utilities();
    ImageLoader imageLoader;
    String baseDir;
    public artvadap(Context context, Cursor c) {
        super(context, c, 0);
        this.context =context;
        musicResolver = context.getContentResolver();
        imageLoader = ImageLoader.getInstance();
        baseDir = "file://" + mHandler.getAlbumBaseDir(context);
        // AlphabetIndexer assumes the cursor is sorted by "name", because it locates sections by
        // binary search.
        mAlphabetIndexer = new AlphabetIndexer(c,c.getColumnIndex("name"),"#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        mAlphabetIndexer.setCursor(c);
    }
    static class ViewHolder {
        TextView albumView;
        TextView artistView;
        ImageView imgb1;
        ImageView imgb2;
        ImageView imgb3;
        ImageView imgb4;
        ImageView moOpt;
        /**
         * LoadAlbumImages compares this field with its own position and displays its covers only
         * when the two are equal.
         */
        int position;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        int albumsSize = cursor.getInt(cursor.getColumnIndex("albums"));
        int tracksSize = cursor.getInt(cursor.getColumnIndex("songs"));
        String Artist = cursor.getString(cursor.getColumnIndex("name"));
        String albumText = "";
        String tracksText= "";
        holder.albumView.setText(Artist);
        // Labels are singular only for a count of exactly 1. For example, albums 1 and songs 12
        // give "1 Album / 12 Tracks", and albums 0 gives "0 Albums".
        if(albumsSize == 1){
            albumText = "Album";
        }
        else{
            albumText = "Albums";
        }
        if(tracksSize == 1){
            tracksText = "Track";
        }
        else{
            tracksText = "Tracks";
        }
        holder.artistView.setText(albumsSize + " " + albumText + " / " + tracksSize + " " + tracksText);

        // Each comma-separated id is trimmed and appended to baseDir, and up to the first four
        // fill imgb1 to imgb4 in order. For example, "7, 9" loads baseDir+"7" into imgb1 and
        // baseDir+"9" into imgb2. Any exception stops the remaining slots from being filled and is
        // ignored.
        String albums = cursor.getString(cursor.getColumnIndex("albumId"));
        if(albums!=null) {
            try {
                String[] albumArray = albums.split(",");
                int size = albumArray.length;
                if (size >= 1) {

                    imageLoader.displayImage(baseDir + albumArray[0].trim(), holder.imgb1, displayOptions);
                }
                if (size >= 2) {
                    imageLoader.displayImage(baseDir + albumArray[1].trim(), holder.imgb2, displayOptions);

                }
                if (size >= 3) {
                    imageLoader.displayImage(baseDir + albumArray[2].trim(), holder.imgb3, displayOptions);

                }
                if (size >= 4) {

                    imageLoader.displayImage(baseDir + albumArray[3].trim(), holder.imgb4, displayOptions);

                }
            } catch (Exception e) {
            }
        }
        // The position tag lets the shared moArtistOpt listener find the artist row that was
        // tapped.
        holder.moOpt.setTag(cursor.getPosition());

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The layout is chosen by album count: 1 gives artvadap, 2 gives artbvadap, 3 gives
        // artcvadap, and any other count, including 0, gives artdvadap. These buckets must stay in
        // step with getItemViewType so that recycled views have the right image slots.
        int albumsSize = cursor.getInt(cursor.getColumnIndex("albums"));
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        ViewHolder holder;
        holder = new ViewHolder();
        if (albumsSize == 1)
            view = inflater.inflate(R.layout.artvadap, parent, false);
        else if (albumsSize == 2)
            view = inflater.inflate(R.layout.artbvadap, parent, false);
        else if (albumsSize == 3)
            view = inflater.inflate(R.layout.artcvadap, parent, false);
        else
            view = inflater.inflate(R.layout.artdvadap, parent, false);

        // Image slots are looked up to the album count, and all four in the four-image layout of a
        // row with no albums, which the list may recycle for an artist with four or more.
        if (albumsSize < 1)
            albumsSize = 4;
        if (albumsSize >= 1)
            holder.imgb1 = (ImageView) view.findViewById(R.id.full_image_view1);
        if (albumsSize >= 2)
            holder.imgb2 = (ImageView) view.findViewById(R.id.full_image_view2);
        if (albumsSize >= 3)
            holder.imgb3 = (ImageView) view.findViewById(R.id.full_image_view3);
        if (albumsSize >= 4)
            holder.imgb4 = (ImageView) view.findViewById(R.id.full_image_view4);

        holder.albumView = (TextView) view.findViewById(R.id.albMnff);

        holder.moOpt = (ImageView) view.findViewById(R.id.moOpt);
        holder.artistView = (TextView) view.findViewById(R.id.artist);

        // The context must be a MainActivity, or this cast throws ClassCastException.
        holder.moOpt.setOnClickListener(((MainActivity) context).moArtistOpt);


        view.setTag(holder);

        return view;
    }

    @Override
    public int getPositionForSection(int section) {
        return mAlphabetIndexer.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        return mAlphabetIndexer.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        return mAlphabetIndexer.getSections();
    }

    /**
     * No action is taken on scroll state changes or on scrolling.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {


    }
    /**
     * Album counts map to view types with the same buckets newView uses: 1 gives 0, 2 gives 1, 3
     * gives 2, and anything else gives 3. A failed column read falls back to type 0.
     */
    private int getItemViewType(Cursor c) {
        try {
            int albumsSize = c.getInt(c.getColumnIndex("albums"));
            return albumsSize == 1 ? 0 : albumsSize == 2 ? 1 : albumsSize == 3 ? 2 : 3;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * CursorAdapter.getItem moves the shared cursor to the given position and returns it, so the
     * helper reads that row's "albums" value.
     */
    @Override
    public int getItemViewType(int position) {
        try {
            Cursor c = (Cursor) getItem(position);
            return getItemViewType(c);
        }

        catch (Exception e) {
            return 0;
        }
    }

    /**
     * There is one type per layout, so this count must stay one more than the largest type
     * getItemViewType can return.
     */
    @Override
    public int getViewTypeCount() {
        return 4;
    }

    /**
     * Queries the audio rows for one artist off the main thread and shows up to four distinct
     * album covers in the holder it was given.
     */
    public class LoadAlbumImages extends AsyncTask<Object, Void, ArrayList<String>> {


        private ViewHolder mHolder;
        int mposition;
        private String Artist;
        Cursor AlbumCursor;
        public LoadAlbumImages(ViewHolder holder,int position, String artist){
            this.mHolder =holder;
            this.mposition = position;
            this.Artist =artist;
        }
        @Override
        protected ArrayList<String> doInBackground(Object... params) {
            ArrayList<String> AlbumsUri = new ArrayList<String>();
            String albumUri;
            int i = 0;
            HashMap<String,String> albumListHash = new HashMap<>();
            // Only the album id is selected, for media rows whose artist equals the given name
            // exactly.
            AlbumCursor = musicResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.ALBUM_ID},
                    MediaStore.Audio.Media.ARTIST + "=?", new String[]{Artist}, null);
            // The map skips repeated cover URIs, and the loop stops after four distinct ones. For
            // example, album ids 5, 5, 8, 3, 8, 2, 6 yield the URIs for 5, 8, 3 and 2.
            if (AlbumCursor.moveToFirst()) {
                do {
                    albumUri = baseDir + AlbumCursor.getLong(AlbumCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    if (!albumListHash.containsKey(albumUri)) {
                        albumListHash.put(albumUri, albumUri);
                        AlbumsUri.add(albumUri);
                        i = i + 1;
                        if (i == 4)
                            break;
                    }
                } while (AlbumCursor.moveToNext());
                // The cursor is closed here only when it had at least one row. An empty cursor is
                // left for onPostExecute to close.
                AlbumCursor.close();
            }
            return AlbumsUri;
        }
        @Override
        protected void onPostExecute(ArrayList<String> AlbumsUri) {
            // This closes the cursor that doInBackground left open when the query returned no
            // rows.
            if(!AlbumCursor.isClosed()){
                AlbumCursor.close();
            }
            super.onPostExecute(AlbumsUri);
            // The position check keeps covers from landing on a row that has since been recycled
            // for a different artist.
            if (AlbumsUri != null && mposition == mHolder.position) {

                int size = AlbumsUri.size();
                try {
                    // URIs fill the image slots in query order, and any exception from a missing
                    // slot ends the filling silently.
                    if (size >= 1) {
                        imageLoader.displayImage(AlbumsUri.get(0), mHolder.imgb1, displayOptions);
                    }
                    if(size>=2) {
                        imageLoader.displayImage(AlbumsUri.get(1), mHolder.imgb2, displayOptions);

                    }
                    if(size>=3) {
                        imageLoader.displayImage(AlbumsUri.get(2), mHolder.imgb3, displayOptions);

                    }
                    if(size>=4) {
                        imageLoader.displayImage(AlbumsUri.get(3), mHolder.imgb4, displayOptions);

                    }
                } catch (Exception e) {
                }
            }
        }
    }

}
