/*
 * Binds a list of Playlist objects to rows showing the playlist name, its song count with total
 * duration, and a cover image. The cover is loaded asynchronously by the shared Universal Image
 * Loader instance from a file URI built from the album directory and the playlist's album-id
 * string. Display options show the default cover while loading and on failure. Rows are recycled
 * through a ViewHolder stored as the view's tag, so each row's views are looked up only once.
 */
package com.galreria.musicplayer.free;

import android.app.Activity;
import android.graphics.Bitmap;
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

public class placvadap extends BaseAdapter {
	Activity activity;
	/**
	 * Replaced by the constructor with the caller's own list, not a copy, so changes the caller
	 * makes to it appear on the next getView.
	 */
	ArrayList<Playlist> playList= new ArrayList<Playlist>();
	Utilities util = new Utilities();
    int	defaultImage = R.drawable.album_cover;
    /**
     * Fades in over 200 ms; resetViewBeforeLoading clears a recycled row's old bitmap before the
     * new cover arrives.
     */
    DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
					.showImageOnFail(defaultImage).resetViewBeforeLoading(true)
			.showImageOnLoading(defaultImage)
					.bitmapConfig(Bitmap.Config.ARGB_8888)
					.displayer(new FadeInBitmapDisplayer(200)).build();			
	ImageLoader imageLoader = ImageLoader.getInstance();	
	String baseDir, songsString, songString;
	
	public placvadap(Activity activity, ArrayList<Playlist> playlists) {		
        this.activity = activity;
    	playList = playlists;
    	songsString = activity.getResources().getString(R.string.songs); 
    	songString = activity.getResources().getString(R.string.song);
    	baseDir = "file://"+mHandler.getAlbumBaseDir(activity);
	}

	@Override
	public int getCount() {
		return playList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.plfravadap, parent, false);
        	holder = new ViewHolder();
        	
        	holder.playlistName = (TextView) convertView.findViewById(R.id.playlistName);
        	holder.playlistDurCount = (TextView) convertView.findViewById(R.id.playlistDurCount);
        	holder.img = (ImageView) convertView.findViewById(R.id.img);
        	convertView.setTag(holder);
        }
        else
        	holder = (ViewHolder) convertView.getTag();
		
        Playlist p = playList.get(position);
        holder.playlistName.setText(p.getPlaylistName());
        // An empty album-id string means there is no cover, so the default image is set without
        // going through the loader. A cover still loading into the reused row is cancelled first.
        imageLoader.cancelDisplayTask(holder.img);
        if(!p.getPlaylist_aids().equals("")) {
        	imageLoader.displayImage(baseDir + p.getPlaylist_aids(), holder.img, displayOptions);
        } else holder.img.setImageResource(R.drawable.album_cover);
        // A count of 1 uses the singular string, so the text is the count, a space, R.string.song,
        // " / " and the SecondsToTimer output of the duration; any other count, 0 included, uses
        // the plural string.
        if(p.getPlaylistCount()==1) 
        	holder.playlistDurCount.setText(p.getPlaylistCount()+ " "+songString + " / " +util.SecondsToTimer(p.getPlaylistDuration()));
        else holder.playlistDurCount.setText(p.getPlaylistCount()+ " "+songsString+ " / " +util.SecondsToTimer(p.getPlaylistDuration()));
		return convertView;
	}
	/**
	 * Holds the row's views so recycled rows skip findViewById.
	 */
	static class ViewHolder {
    	TextView playlistName, playlistDurCount;
    	ImageView img, moOpt;
    }
}
