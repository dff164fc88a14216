/*
 * Cursor adapter for plrv's playlist. Each cursor row holds a path and a plsacp _id. A row is
 * drawn from the Song that songListMap holds for its path, with the cover loaded by Universal
 * Image Loader from the album base directory plus the album id. The drag-sort list keeps its own
 * map from shown positions to cursor positions. After each drop, updateDB walks the shown order,
 * writes item_position back through plsacp and asks plrv to reload. This keeps the adapter, the
 * database and plrv's song list in the same order.
 */
package com.galreria.musicplayer.free;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galreria.musicplayer.free.cp.plsacp;
import com.galreria.musicplayer.free.util.Utilities;
import com.galreria.musicplayer.free.util.mHandler;
import com.mobeta.android.dslv.SimpleDragSortCursorAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.HashMap;

/**
 * Rows of a user playlist (cursor over its "songs" rows), shown through the Song of each row's path.
 * Rows can be dragged into a new order; updateDB stores that order as item_position.
 */
public class plrvadap extends SimpleDragSortCursorAdapter {
    Context context;
    /**
     * Keyed by file path, the value read from each cursor row in bindView.
     */
    HashMap<String, Song> songListMap;
    Utilities utils = new Utilities();
    int defaultImage = R.drawable.album_cover;
    /**
     * Rows show the default cover while loading and on failure. resetViewBeforeLoading clears a
     * recycled row's old cover before the new one arrives, and the image fades in over 200 ms.
     */
    DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageOnFail(defaultImage)
            .resetViewBeforeLoading(true)
            .showImageOnLoading(defaultImage)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .displayer(new FadeInBitmapDisplayer(200)).build();
    ImageLoader imageLoader = ImageLoader.getInstance();
    String baseDir;

    public plrvadap(int act, HashMap<String, Song> songListMap, Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        this.songListMap = songListMap;
        baseDir = "file://" + mHandler.getAlbumBaseDir(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The holder caches the child views once per inflated row, so bindView does no lookups.
        View view = super.newView(context, cursor, parent);
        ViewHolder holder = new ViewHolder();
        holder.songView = (TextView) view.findViewById(R.id.song_title);
        holder.artistView = (TextView) view.findViewById(R.id.song_artist);
        holder.dur = (TextView) view.findViewById(R.id.dur);
        holder.img = (ImageView) view.findViewById(R.id.img);
        holder.moOpt = (ImageView) view.findViewById(R.id.moOpt);
        // The listener comes from plrv, so this cast needs the adapter's context to be a plrv
        // activity.
        holder.moOpt.setOnClickListener(((plrv) context).moOpt);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        String path = cursor.getString(cursor.getColumnIndex("path"));
        Song song = songListMap.get(path);
        // A path no longer in the library shows as the path alone.
        if (song == null) {
            holder.songView.setText(path);
            holder.artistView.setText("");
            holder.dur.setText("");
            // The default cover is set directly because no image load is started for this row.
            holder.img.setImageResource(defaultImage);
        } else {
            holder.songView.setText(song.getTitle());
            holder.artistView.setText(song.getArtist());
            // getDur must be a number string for parseDouble.
            holder.dur.setText(utils.milliSecondsToTimer(Double.parseDouble(song.getDur())));
            imageLoader.displayImage(baseDir + song.getAid(), holder.img, displayOptions);
        }
        // The row's place in the list as shown (after drags), which is its index in plrv's songList
        // once that list is reloaded in the new order.
        holder.moOpt.setTag(getListPosition(cursor.getPosition()));
    }

    @Override
    public void drop(int from, int to) {
        // super.drop updates the position map before updateDB reads it.
        super.drop(from, to);
        // Each reorder is stored at once, and plrv reloads its song list in the new order.
        updateDB(true, false, 0);
    }

    /**
     * Stores the shown order: the row at list position i gets item_position i + 1. With refresh,
     * plrv then reloads its song list and, with play, starts playing at position.
     */
    public void updateDB(boolean refresh, boolean play, int position) {
        Cursor cursor = getCursor();
        // getCursorPosition(i) gives the cursor row now shown at position i. Example: dragging row
        // 0 to position 2 shows cursor rows 1, 2, 0, so they get item_position 1, 2 and 3.
        for (int i = 0; i < getCount(); i++) {
            cursor.moveToPosition(getCursorPosition(i));
            ContentValues values = new ContentValues();
            values.put("item_position", i + 1);
            // There is one update per row, matched by its _id. The underlying cursor isn't
            // requeried here, so its old order stays as it was.
            context.getContentResolver().update(plsacp.CONTENT_URI, values, "_id=?", new String[]{cursor.getString(cursor.getColumnIndex("_id"))});
        }
        // With refresh false the order is only stored and plrv is not told.
        if (refresh)
            ((plrv) context).updateSongsListAfterReOrdering(play, position);
    }

    static class ViewHolder {
        TextView songView, artistView, dur;
        ImageView img, moOpt;
    }
}
