/*
 * Binds a list of Albums to list rows, reusing recycled row views through a holder kept in each
 * view's tag. Each row shows the album name and loads its cover asynchronously from a file path
 * built from a base directory plus the album id, with a default cover shown while loading or on
 * failure. The hosting activity, chosen by act, supplies the overflow button's click listener, and
 * the button's tag carries the row position.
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

import com.galreria.musicplayer.free.util.mHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

public class albarvadap extends BaseAdapter {
/**
 * Selects how the host activity is cast when wiring the overflow button: 0 means MainActivity, 2
 * means artprv, and any other value leaves the button without a listener.
 */
int act;
	Activity activity;
int defaultImage = R.drawable.album_cover;
	DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
	.showImageOnFail(defaultImage)
	.showImageOnLoading(defaultImage)
	.resetViewBeforeLoading(true)
	.cacheOnDisk(true)
	.bitmapConfig(Bitmap.Config.ARGB_8888)
	.displayer(new FadeInBitmapDisplayer(200)).build();

	String baseDir;
	ArrayList<Albums> albumsList = new ArrayList<Albums>();
	ImageLoader imageLoader;

	public albarvadap(Activity activity,ArrayList<Albums> albums,int act) {
        this.act=act;
        // Keeps the caller's list reference rather than a copy, so the caller's changes show up in
        // later getView calls.
        albumsList = albums;
        this.activity = activity;
		baseDir = mHandler.getAlbumBaseDir(activity);
        imageLoader=ImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		return albumsList.size();
	}

	@Override
	public Object getItem(int pos) {
		return albumsList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The position doubles as the id, so ids shift whenever items are inserted or removed.
		return pos;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AlbumViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.albarvadap, parent ,false);
			holder = new AlbumViewHolder();
			holder.albumView = (TextView) convertView.findViewById(R.id.albMnff);
			holder.imgb = (ImageView) convertView.findViewById(R.id.full_image_view);
			holder.moOpt=(ImageView) convertView.findViewById(R.id.moOpt);  
                      // The listener is attached only when a row is first inflated; recycled rows
                      // keep it.
                      if(act==0)
                   holder.moOpt.setOnClickListener(((MainActivity) activity).moOpt);
			else if(act==2)
			      holder.moOpt.setOnClickListener(((artprv) activity).moAlbmOpt);
                  convertView.setTag(holder);
		} else {
			holder = (AlbumViewHolder) convertView.getTag();
		}
		final Albums album = albumsList.get(position);
		holder.albumView.setText(album.getAlbumName());
		// Reset on every bind because a recycled row may now stand for a different position.
		holder.moOpt.setTag(position);	  
		imageLoader.displayImage("file://"+baseDir+album.getAid(),holder.imgb,displayOptions);	
		return convertView;
	}
	class AlbumViewHolder {
		TextView albumView,artistView;
		ImageView imgb,moOpt;
	}
	
}
