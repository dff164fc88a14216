/*
 * Shows one row per album from a cursor: the album name, an artist line and the cover image, which
 * is loaded asynchronously from a file named by the album id under a base directory. newView
 * inflates the row and stores its child views in a ViewHolder on the view's tag, and bindView
 * reads that holder back each time the row is reused for another cursor position. It also
 * implements SectionIndexer so a fast-scroll list can jump by the first letter of the album name.
 * The cursor must provide the "name", "album_artist", "artist", "songs" and "_id" columns.
 */
package com.galreria.musicplayer.free;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.galreria.musicplayer.free.util.Utilities;
import com.galreria.musicplayer.free.util.mHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class albvadap extends CursorAdapter implements SectionIndexer {
    int defaultImage = R.drawable.album_cover;
    /**
     * The placeholder cover shows while loading and on failure, and resetViewBeforeLoading clears
     * a recycled row's image so the previous album's art is not briefly shown.
     */
    DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageOnFail(defaultImage)
            .showImageOnLoading(defaultImage)
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .displayer(new FadeInBitmapDisplayer(200))
            .build();
    private Utilities utils = new Utilities();
    String variousArtists;
    ImageLoader imageLoader = ImageLoader.getInstance();
    String baseDir;
    AlphabetIndexer mAlphabetIndexer;
    public albvadap(Context context, Cursor c)
    {
        super(context, c, 0);
        // Sections are "#" followed by A to Z, taken from the "name" column. AlphabetIndexer finds
        // positions by binary search, so the cursor must be sorted by that column.
        mAlphabetIndexer = new AlphabetIndexer(c,c.getColumnIndex("name"),"#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        mAlphabetIndexer.setCursor(c);
        variousArtists = context.getResources().getString(R.string.various_artists);
        baseDir = mHandler.getAlbumBaseDir(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.albumView.setText(cursor.getString(cursor.getColumnIndex("name")));
        String artistName = cursor.getString(cursor.getColumnIndex("album_artist"));
        // The row falls back to the track artist only when the album artist is the literal
        // "Unkown" and the album has exactly one song. For example, songs 1 with artist "X" shows
        // "X", while songs 3 still shows "Unkown".
        if(artistName.equals("Unkown")){
            int len = cursor.getInt(cursor.getColumnIndex("songs"));
            if(len == 1){
                artistName = cursor.getString(cursor.getColumnIndex("artist"));
                holder.artistView.setText(artistName);
            }
            else{
                holder.artistView.setText(artistName);
            }
        }
        else{
            holder.artistView.setText(artistName);
        }
        // The cursor position is stored on the options button so the shared MainActivity listener
        // can tell which album row was tapped.
        holder.moOpt.setTag(cursor.getPosition());
        imageLoader.displayImage("file://"+baseDir + cursor.getLong(cursor.getColumnIndex("_id")), holder.imgb,displayOptions);
}
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        ViewHolder holder;

            view = inflater.inflate(R.layout.albvadap, parent, false);
            holder = new ViewHolder();

            holder.albumView = (TextView) view.findViewById(R.id.albMnff);
            holder.imgb = (ImageView) view.findViewById(R.id.full_image_view);
            holder.moOpt = (ImageView) view.findViewById(R.id.moOpt);
            holder.artistView = (TextView) view.findViewById(R.id.artist);

        // The context must be a MainActivity, or this cast throws ClassCastException.
        holder.moOpt.setOnClickListener(((MainActivity)context).moAlbmOpt);


        view.setTag(holder);

        return view;
    }
    static class ViewHolder {
        TextView albumView;
        TextView artistView;
        ImageView imgb;
        ImageView moOpt;

    }

    /**
     * Each of the three SectionIndexer methods delegates to the AlphabetIndexer built over the
     * adapter's cursor.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        return mAlphabetIndexer.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return mAlphabetIndexer.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        return mAlphabetIndexer.getSections();
    }
}
