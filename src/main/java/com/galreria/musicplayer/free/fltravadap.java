/*
 * Feeds a list of Song objects into rows that show the title, the artist, a formatted duration and
 * an album cover, and answers fast-scroll queries through SectionIndexer keyed on the first letter
 * of each title. The constructor scans the songs once. It records, per upper-cased first letter,
 * the first row that has it and its order of first appearance, then sorts the letters into
 * sections. getView recycles rows through a ViewHolder and loads each cover through the shared
 * ImageLoader from the album base directory plus the song's album id.
 */
package com.galreria.musicplayer.free;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.galreria.musicplayer.free.util.Utilities;
import com.galreria.musicplayer.free.util.mHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class fltravadap extends BaseAdapter implements SectionIndexer {

	int defaultImage = R.drawable.album_cover;
	private Utilities utils=new Utilities();
	/**
	 * The view is reset before loading because rows are reused; the default cover covers both
	 * loading and failure, and loaded images fade in over 200 ms.
	 */
	DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
	.showImageOnFail(defaultImage)
	.resetViewBeforeLoading(true)
	.showImageOnLoading(defaultImage)
	.bitmapConfig(Bitmap.Config.ARGB_8888)
	.displayer(new FadeInBitmapDisplayer(200)).build();
	ArrayList<Song> songsList=new ArrayList<Song>();
	Activity activity;
	ImageLoader imageLoader;
	String baseDir;


	/**
	 * First letter mapped to its order of first appearance, counting from 0.
	 */
	HashMap<String, Integer> alph;
	/**
	 * First letter mapped to the position of the first song whose title starts with it.
	 */
	HashMap<String, Integer> alphaIndexer;
	String[] sections;

	public fltravadap(Activity activity,ArrayList<Song> songs) {
		this.activity = activity;
		songsList = songs;
		imageLoader = ImageLoader.getInstance();
		baseDir = mHandler.getAlbumBaseDir(activity);

		alph = new HashMap<String, Integer>();
		alphaIndexer = new HashMap<String, Integer>();
		int i=0,position=0;
		for (Song song : songs) {
			// Titles must be non-empty, or substring(0, 1) throws and the adapter is never built.
			// Example: the titles Zoo, apple, zebra give alphaIndexer Z=0, A=1, and sorting gives
			// sections [A, Z].
			String ch = song.getTitle().substring(0, 1);
			ch = ch.toUpperCase();

			if (!alphaIndexer.containsKey(ch)) {
				alphaIndexer.put(ch, position);
				alph.put(ch, i);
				i++;
			}
			position++;
		}
		Set<String> sectionLetters = alphaIndexer.keySet();
		// create a list from the set to sort
		ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
		Collections.sort(sectionList);
		sections = new String[sectionList.size()];
		sectionList.toArray(sections);
	}
	@Override
	public int getCount() {
		return songsList.size();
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
		ViewHolderItem viewHolder;
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater(); 
			convertView = inflater.inflate(R.layout.ltravadap, parent, false);
			viewHolder = new ViewHolderItem();
			viewHolder.songView = (TextView) convertView.findViewById(R.id.song_title);
			viewHolder.artistView = (TextView) convertView.findViewById(R.id.song_artist);
			viewHolder.dur = (TextView) convertView.findViewById(R.id.dur);
			viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
			viewHolder.moOpt=(ImageView)convertView.findViewById(R.id.moOpt);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderItem) convertView.getTag();
		}
		Song song = songsList.get(position);
		viewHolder.songView.setText(song.getTitle());
		viewHolder.artistView.setText(song.getArtist());
		// The duration string is parsed as a double before formatting, so a non-numeric value
		// throws NumberFormatException out of getView.
		viewHolder.dur.setText(utils.milliSecondsToTimer(Double.parseDouble(song.getDur())));
		imageLoader.displayImage("file://"+baseDir+song.getAid(), viewHolder.img, displayOptions);
		return convertView;
	}
	static class ViewHolderItem {
		TextView songView,artistView,dur;
		ImageView img,moOpt;

	}
	
	@Override
	public int getPositionForSection(int section) {
		int position = 0;
		try {
			// A bad section index throws and is swallowed, leaving 0. In the example, section 1
			// (Z) gives row 0.
			String letter = sections[section];
			if (alphaIndexer.get(letter)!=null) {
			position = alphaIndexer.get(letter);
			}
		} catch (Exception e) {}
		return position;
	}
	@Override
	public int getSectionForPosition(int position) {
		int section = 0;
		Song song = this.songsList.get(position);
		String letter = song.getTitle().substring(0, 1).toUpperCase();
		try {
			// An unknown letter returns null, and its unboxing throws, which is swallowed;
			// otherwise the result is the letter's order of first appearance, so zebra at row 2
			// gives 0.
			section = alph.get(letter);
		}catch (Exception e) {
			
		}
		return section;
	}
	@Override
	public Object[] getSections() {
		return sections;
	}
}
