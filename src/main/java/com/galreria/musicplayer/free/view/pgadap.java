/*
 * Supplies ViewPager pages, one per song in the given list, each showing album artwork.
 * instantiateItem inflates a page, starts an asynchronous Universal Image Loader request for a
 * file URI built from the album base directory and the song's album id, then adds the page to the
 * container. It returns the page view itself as the key, which isViewFromObject checks by identity
 * and destroyItem removes.
 */
package com.galreria.musicplayer.free.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galreria.musicplayer.free.R;
import com.galreria.musicplayer.free.Song;
import com.galreria.musicplayer.free.util.mHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class pgadap extends PagerAdapter{

	Context context;
	LayoutInflater inflater;
	ImageLoader imageLoader;
	ArrayList<Song> songs;
	String baseDir;
	int defaultImage = R.drawable.album_cover;
	/**
	 * The same placeholder shows while loading and when the load fails; resetting the view first
	 * keeps a recycled ImageView from briefly showing an earlier song's art.
	 */
	DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
    .showImageOnFail(defaultImage)
    .resetViewBeforeLoading(true)
    .showImageOnLoading(defaultImage)
    .bitmapConfig(Bitmap.Config.ARGB_8888) 
    .build();
	public pgadap(Context context, ArrayList<Song> songs){
		this.context = context;
		imageLoader = ImageLoader.getInstance();
		this.songs = songs;
		baseDir = "file://"+mHandler.getAlbumBaseDir(context);
	}
	@Override
	public int getCount() {
		
		return songs.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.vptem, container, false);

        ImageView artWork = (ImageView) itemView.findViewById(R.id.artWork);
        long aid = songs.get(position).getAid();
        // The album id is appended directly to the base directory with no separator added.
        imageLoader.displayImage(baseDir+aid, artWork, displayOptions);
        container.addView(itemView);

        return itemView;
    }

	// Always recreate pages so album art refreshes when the song list changes
	@Override
	 public int getItemPosition(Object object) { return POSITION_NONE; }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // Works because instantiateItem returned the page view itself as its key object.
        container.removeView((View) object);

    }

}
