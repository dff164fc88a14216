/*
 * Feeds a list of Folders into rows that show the folder path, the folder name and an album cover,
 * and answers fast-scroll queries through SectionIndexer. The constructor walks the list once. For
 * each upper-cased first letter of a folder name it records the first row that carries it and the
 * order in which that letter first appeared, then sorts the letters into the sections array.
 * getView inflates or recycles a row, fills it from the folder at that position, and asks the
 * shared ImageLoader for the cover file. The section lookups read only what the constructor built.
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

import com.galreria.musicplayer.free.util.mHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class flrvadap extends BaseAdapter implements SectionIndexer {

	int defaultImage = R.drawable.album_cover;
	/**
	 * Rows are recycled, so the view is cleared before each load, the default cover shows while
	 * loading and on failure, and loaded covers fade in over 200 ms.
	 */
	DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
	.showImageOnFail(defaultImage)
	.resetViewBeforeLoading(true)
	.showImageOnLoading(defaultImage)
	.bitmapConfig(Bitmap.Config.ARGB_8888)
	.displayer(new FadeInBitmapDisplayer(200)).build();
	ArrayList<Folders> foldersList=new ArrayList<Folders>();
	Activity activity;
	ImageLoader imageLoader;
	String baseDir;


	/**
	 * Maps each first letter to the order in which it first appeared in the list, counting from 0.
	 */
	HashMap<String, Integer> alph;
	/**
	 * Maps each first letter to the position of the first folder whose name starts with it.
	 */
	HashMap<String, Integer> alphaIndexer;
	String[] sections;

	public flrvadap(Activity activity,ArrayList<Folders> folders) {
		this.activity=activity;
		foldersList=folders;
		imageLoader = ImageLoader.getInstance();
		baseDir = mHandler.getAlbumBaseDir(activity);

		alph = new HashMap<String, Integer>();
		alphaIndexer = new HashMap<String, Integer>();
		int i=0,position=0;
		for (Folders folder : folders) {
			// Names must be non-empty, because substring(0, 1) on an empty name throws and the
			// constructor fails. Example: the names beta, Alpha, bravo give alphaIndexer B=0, A=1
			// and alph B=0, A=1.
			String ch = folder.getFolderName().substring(0, 1);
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
		// Sorting puts the letters in natural String order, so the example above yields sections
		// [A, B].
		Collections.sort(sectionList);
		sections = new String[sectionList.size()];
		sectionList.toArray(sections);
	}
	@Override
	public int getCount() {
		return foldersList.size();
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
			convertView = inflater.inflate(R.layout.flrvadap, parent, false);
			viewHolder = new ViewHolderItem();
			viewHolder.location = (TextView) convertView.findViewById(R.id.location);
			viewHolder.folder_name = (TextView) convertView.findViewById(R.id.folder_name);
			viewHolder.AlbumCover=(ImageView)convertView.findViewById(R.id.AlbumCover);
			viewHolder.moOpt=(ImageView)convertView.findViewById(R.id.moOpt);
			// The cast requires the activity to be a MainActivity; the listener is attached once
			// per inflated row and stays with it when the row is recycled.
			viewHolder.moOpt.setOnClickListener(((MainActivity)activity).moFolderOpt);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderItem) convertView.getTag();
		}
		Folders folder = foldersList.get(position);
		String folderPath = folder.getFolderPath();
		String folderName = folder.getFolderName();
		// The cover path is the album base directory followed directly by the album id, with a
		// file scheme so the loader reads it from local storage.
		imageLoader.displayImage("file://"+baseDir+folder.getAid(), viewHolder.AlbumCover, displayOptions);
		// The position tag lets the shared click listener tell which folder was tapped; it is set
		// again on every bind because views are reused.
		viewHolder.moOpt.setTag(position);
		viewHolder.location.setText(folderPath);
		viewHolder.folder_name.setText(folderName);
		return convertView;
	}
	static class ViewHolderItem {
		TextView location,folder_name;
		ImageView AlbumCover,moOpt;
	}
	
	@Override
	public int getPositionForSection(int section) {
		int position = 0;
		try {
			// An out-of-range section index throws here and is swallowed, which leaves position at
			// 0. With sections [A, B] from the example, section 0 gives row 1.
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
		Folders folder = this.foldersList.get(position);
		String letter = folder.getFolderName().substring(0, 1).toUpperCase();
		try {
			// Returns the first-appearance order stored in alph, so in the example row 2 (bravo)
			// gives 0. A letter missing from alph yields null, and its unboxing throws, which is
			// swallowed and leaves 0.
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
