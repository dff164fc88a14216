/*
 * Shows a list of Song objects as rows with title, artist, formatted duration and album cover.
 * getView reuses convertView and keeps the child views in a QueueViewHolder on its tag. The
 * adapter keeps the caller's list itself, so edits made to that list show up once the list view is
 * refreshed.
 */
package com.galreria.musicplayer.free;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galreria.musicplayer.free.util.Utilities;
import com.galreria.musicplayer.free.util.mHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

public class curQvadap extends BaseAdapter {

    ArrayList<Song> songList;
    Activity activity;
    Utilities utils = new Utilities();
    int defaultImage = R.drawable.album_cover;
    /**
     * No loading placeholder is set and the fade lasts 0 ms, so a cover appears at once.
     * resetViewBeforeLoading blanks a recycled image first.
     */
    DisplayImageOptions displayOptions =new DisplayImageOptions.Builder()
            .showImageOnFail(defaultImage)
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .displayer(new FadeInBitmapDisplayer(0))
            .build();
    ImageLoader imageLoader;
    String baseDir;

    public curQvadap(ArrayList<Song> songs, Activity activity) {
        this.activity = activity;
        songList = songs;
        imageLoader = ImageLoader.getInstance();
        baseDir ="file://" + mHandler.getAlbumBaseDir(activity);

    }

    @Override
    public int getCount() {

        return songList.size();
    }

    @Override
    public Object getItem(int i) {
        return songList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The item id is simply the row index.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QueueViewHolder holder;
        // A row is inflated and its views looked up only when there is no recycled view to reuse.
        if(convertView==null)
        {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.curqvadap, parent, false);
            holder = new QueueViewHolder();
            holder.songView = (TextView) convertView.findViewById(R.id.song_title);
            holder.artistView = (TextView) convertView.findViewById(R.id.song_artist);
            holder.dur = (TextView) convertView.findViewById(R.id.dur);
            holder.img = (ImageView) convertView.findViewById(R.id.img);
            convertView.setTag(holder);


        }
        else
        {
            holder = (QueueViewHolder) convertView.getTag();
        }

        Song currSong = songList.get(position);
        holder.songView.setText(currSong.getTitle());
        holder.artistView.setText(currSong.getArtist());
        // The duration string is parsed as milliseconds before formatting, so a non-numeric value
        // throws NumberFormatException.
        holder.dur.setText(utils.milliSecondsToTimer(Double.parseDouble(currSong.getDur())));
        // The cover URI is the base directory plus the song's album id.
        imageLoader.displayImage(baseDir + currSong.getAid(), holder.img,displayOptions);
        return convertView;
    }
    class QueueViewHolder {
        TextView songView;
        TextView artistView;
        TextView dur;
        ImageView img;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
