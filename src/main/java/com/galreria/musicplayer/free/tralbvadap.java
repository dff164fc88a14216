/*
 * Fills the track rows of an album screen from a cursor. newView inflates the shared track-row
 * layout, hides its image and wires the more-options icon to the albprv host's moAlbmOpt listener.
 * bindView then sets title, artist and duration from the current cursor row.
 */
package com.galreria.musicplayer.free;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galreria.musicplayer.free.util.Utilities;

public class tralbvadap extends CursorAdapter {
	private Utilities utils = new Utilities();
	
	public tralbvadap(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }	
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.songView.setText(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE)));
        holder.artistView.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
        holder.dur.setText(utils.milliSecondsToTimer(cursor.getDouble(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION))));
        // The cursor position stored on the icon tells the shared listener which track was tapped.
        holder.moOpt.setTag(cursor.getPosition());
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
		// GONE removes the image from the layout as well as from view, so the text takes its
		// space.
		holder.img.setVisibility(View.GONE);
		// The adapter must be built with an albprv context; any other host makes this cast throw.
		holder.moOpt.setOnClickListener(((albprv)context).moAlbmOpt);
		view.setTag(holder);		
		return view;
	}
	static class ViewHolder {
		TextView songView;
		TextView artistView,  dur;
		ImageView img, moOpt;
	}
}
