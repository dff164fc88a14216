/*
 * Binds rows of a genre cursor with the columns name, albums, songs and albumId into views that
 * show the genre name, an album and track count, and album covers. newView picks a layout by album
 * count and caches in a ViewHolder only the image views that count calls for. bindView fills the
 * text and loads covers by splitting the comma-separated albumId value. getItemViewType applies
 * the same count rule and getViewTypeCount reports four types, so the list recycles a row only
 * into a row of the same type. Fast scrolling is delegated to an AlphabetIndexer over the name
 * column.
 */
package com.galreria.musicplayer.free;

import android.content.ContentResolver;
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

public class gnrvadap extends CursorAdapter implements SectionIndexer {

	Context context;
	ContentResolver musicResolver;
	String baseDir;
	ImageLoader imageLoader;

	private Utilities utils = new Utilities();

	int defaultImage = R.drawable.album_cover;
	/**
	 * Covers show the default image while loading and on failure, are cleared first because rows
	 * are recycled, are cached on disk, and fade in over 200 ms.
	 */
	DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
	.showImageOnFail(defaultImage)
	.showImageOnLoading(defaultImage)
	.resetViewBeforeLoading(true)
	.cacheOnDisk(true)
	.bitmapConfig(Bitmap.Config.ARGB_8888)
	.displayer(new FadeInBitmapDisplayer(200)).build();
	
	// Alphabetical indexer of the section headers
	AlphabetIndexer mAlphabetIndexer;


	public gnrvadap(Context context, Cursor cursor) {
		super(context, cursor,0);
		this.context = context;
		musicResolver = context.getContentResolver();
		imageLoader = ImageLoader.getInstance();
		// The file scheme is built into baseDir here, so bindView appends only the album id.
		baseDir = "file://" + mHandler.getAlbumBaseDir(context);
		// Sections are # followed by A to Z. AlphabetIndexer searches the name column assuming the
		// cursor is sorted by it.
		mAlphabetIndexer = new AlphabetIndexer(cursor,cursor.getColumnIndex("name"),"#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		mAlphabetIndexer.setCursor(cursor);
	}
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The holder was stored by newView; image fields beyond what the layout's count called for
		// stay null.
		ViewHolder viewHolder=(ViewHolder) view.getTag();
		
		int noOfAlbums=cursor.getInt(cursor.getColumnIndex("albums"));
		int noOfTracks=cursor.getInt(cursor.getColumnIndex("songs"));
		String genre=cursor.getString(cursor.getColumnIndex("name"));
		viewHolder.albumView.setText(genre);
		String albumString; 
		// Only exactly one takes the singular, so 0 reads 0 Albums. Example: 1 album and 3 tracks
		// give 1 Album / 3 Tracks.
		if (noOfAlbums==1) 
		{
			albumString="Album";
		}
		else albumString="Albums";

		String trackString; 
		if (noOfTracks==1) 
		{
			trackString="Track";
		}
		else trackString="Tracks";

		viewHolder.artistView.setText(noOfAlbums+" "+albumString+" / "
				+noOfTracks+" "+trackString);

		String albumIds=cursor.getString(cursor.getColumnIndex("albumId"));
		if (albumIds!=null) {
			// Any exception while splitting or loading is swallowed, so the options tag below is
			// still set.
			try {
				// albumId holds comma-separated ids. Each of the first four, trimmed, fills one
				// cover slot, and further ids are ignored. For 12, 40 the first two slots load
				// baseDir+12 and baseDir+40.
				String[] albumIdsArray=albumIds.split(",");
				int size=albumIdsArray.length;
				if (size>=1) {
					imageLoader.displayImage(baseDir+albumIdsArray[0].trim(), viewHolder.imgb1, displayOptions);
				}
				if (size>=2) {
					imageLoader.displayImage(baseDir+albumIdsArray[1].trim(), viewHolder.imgb2, displayOptions);

				}
				if (size>=3) {
					imageLoader.displayImage(baseDir+albumIdsArray[2].trim(), viewHolder.imgb3, displayOptions);
				}
				if (size>=4) {
					imageLoader.displayImage(baseDir+albumIdsArray[3].trim(), viewHolder.imgb4, displayOptions);

				}
			} catch (Exception e) {
			}
		}
		// The cursor position tag tells the genre options listener which row was tapped.
		viewHolder.moOpt.setTag(cursor.getPosition());
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		int noOfAlbums=cursor.getInt(cursor.getColumnIndex("albums"));
		LayoutInflater inflater = LayoutInflater.from(context);
		View retView=null;
		ViewHolder viewHolder=new ViewHolder();
		// Counts 1, 2 and 3 each get their own layout; any other count, 0 included, uses the
		// four-image layout.
		if (noOfAlbums==1) {
			retView= inflater.inflate(R.layout.artvadap, parent, false);
		}else if (noOfAlbums==2) {
			retView= inflater.inflate(R.layout.artbvadap, parent, false);
		} else if (noOfAlbums==3) {
			retView= inflater.inflate(R.layout.artcvadap, parent, false);
		}else {
			retView= inflater.inflate(R.layout.artdvadap, parent, false);
		}

		// Only the image views the count calls for are looked up; for a count of 0 none are, and
		// all four image fields stay null.
		if (noOfAlbums>=1) {
			viewHolder.imgb1=(ImageView) retView.findViewById(R.id.full_image_view1);
		}if (noOfAlbums>=2) {
			viewHolder.imgb2=(ImageView) retView.findViewById(R.id.full_image_view2);
		}if (noOfAlbums>=3) {
			viewHolder.imgb3=(ImageView) retView.findViewById(R.id.full_image_view3);
		}if (noOfAlbums>=4) {
			viewHolder.imgb4=(ImageView) retView.findViewById(R.id.full_image_view4);
		}
		viewHolder.albumView=(TextView) retView.findViewById(R.id.albMnff);
		viewHolder.moOpt=(ImageView) retView.findViewById(R.id.moOpt);
		viewHolder.artistView=(TextView) retView.findViewById(R.id.artist);
		// The cast requires the context to be a MainActivity.
		viewHolder.moOpt.setOnClickListener(((MainActivity)context).moGenreOpt);
		retView.setTag(viewHolder);
		return retView;
	}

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
	static class ViewHolder {
		int position;
		TextView albumView,artistView;
		ImageView imgb1,imgb2,imgb3,imgb4,moOpt;
	}

	/**
	 * Mirrors the layout choice in newView: 1 gives 0, 2 gives 1, 3 gives 2, and anything else
	 * gives 3. A failure reading the column falls back to 0.
	 */
	private int getItemViewType(Cursor cursor) {
		int noOfAlbums=0;
		try {
			noOfAlbums=cursor.getInt(cursor.getColumnIndex("albums"));
			if (noOfAlbums==1) {
				return 0;
			}
			else if (noOfAlbums==2) {
				return 1;
			}
			else if (noOfAlbums==3) {
				return 2;
			}
			else return 3;
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public int getItemViewType(int position) {
		try {
			// CursorAdapter.getItem returns the cursor moved to that position, so the overload
			// reads that row's album count; any exception gives type 0.
			Cursor data=(Cursor) this.getItem(position);
			return this.getItemViewType(data);
		} catch (Exception e) {
			return 0;
		}
	}
	@Override
	public int getViewTypeCount() {
		return 4;
	}
}
