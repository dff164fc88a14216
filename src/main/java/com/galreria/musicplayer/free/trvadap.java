/*
 * Track-list adapter shared by several screens, with act telling it which one it serves. Each row
 * gets title, artist, formatted duration and an album cover loaded asynchronously from a file URI
 * made of the album directory and the row's albumId. In newView, act picks which host activity's
 * moOpt listener the more-options icon gets, so the context must be of the matching type. An
 * AlphabetIndexer over the title column supplies sections for fast scrolling.
 */
package com.galreria.musicplayer.free;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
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

public class trvadap extends CursorAdapter implements SectionIndexer {
	private Utilities utils = new Utilities();	
	int	 defaultImage = R.drawable.album_cover;
	/**
	 * cacheInMemory(false) keeps decoded covers out of the memory cache, so rows scrolled back
	 * into view load them again.
	 */
	DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
					.showImageOnFail(defaultImage).resetViewBeforeLoading(true).cacheInMemory(false)
			.showImageOnLoading(defaultImage)
					.bitmapConfig(Bitmap.Config.ARGB_8888)
					.displayer(new FadeInBitmapDisplayer(200)).build();			
	ImageLoader imageLoader;
	String baseDir;
	/**
	 * Values 0, 2, 3 and 4 each choose a listener in newView; any other value leaves the icon
	 * without one.
	 */
	int act;
	AlphabetIndexer mAlphabetIndexer;
		
	public trvadap(Context context, Cursor cursor, int act) {
        super(context, cursor, 0);
        // The search screen shows images without the fade-in animation
        if(act == 3) 
        	displayOptions = new DisplayImageOptions.Builder().showImageOnFail(defaultImage)
				.resetViewBeforeLoading(true).cacheInMemory(false)
				.showImageOnLoading(defaultImage)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.displayer(new FadeInBitmapDisplayer(0)).build();
        this.act = act;
        imageLoader = ImageLoader.getInstance();
        // The cursor must be non-null, since its title column index is read here; AlphabetIndexer
        // expects rows sorted by title, and "#" followed by A to Z gives 27 sections.
        mAlphabetIndexer = new AlphabetIndexer(cursor, cursor.getColumnIndex(MediaStore.MediaColumns.TITLE), "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        mAlphabetIndexer.setCursor(cursor);
        baseDir = mHandler.getAlbumBaseDir(context);
    }
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.songView.setText(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE)));
        holder.artistView.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
        holder.dur.setText(utils.milliSecondsToTimer(cursor.getDouble(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION))));
        imageLoader.displayImage("file://"+baseDir+cursor.getLong(cursor.getColumnIndex("albumId")), holder.img, displayOptions);
        holder.moOpt.setTag(cursor.getPosition());
        // Position tags on both icon and cover let click handlers map a tapped view back to its
        // cursor row.
        holder.img.setTag(cursor.getPosition());
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.ltravadap, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.songView = (TextView) view.findViewById(R.id.song_title);
		holder.artistView = (TextView) view.findViewById(R.id.song_artist);
		holder.dur = (TextView) view.findViewById(R.id.dur);
		holder.img = (ImageView) view.findViewById(R.id.img);
		holder.moOpt = (ImageView) view.findViewById(R.id.moOpt);
		if(act == 0)
			holder.moOpt.setOnClickListener(((MainActivity)context).moOpt);
		else if(act == 2) 
			holder.moOpt.setOnClickListener(((artprv)context).moOpt);
		else if(act == 3) 
			holder.moOpt.setOnClickListener(((SearchActivity)context).moOpt);
		else if(act == 4) 
			holder.moOpt.setOnClickListener(((plrv)context).moOpt);
		view.setTag(holder);		
		return view;
	}
	static class ViewHolder {
		TextView songView;
		TextView artistView,  dur;
		ImageView img, moOpt;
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
}
