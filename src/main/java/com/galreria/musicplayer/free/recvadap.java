/*
 * Shows recordings from a cursor whose rows carry "name", "date" and a duration column. newView
 * builds each row and its ViewHolder once and hooks the more-options icon to the hosting
 * MainActivity's RecMoOpt listener. bindView fills that row from the cursor's current position and
 * tags the icon with the position so the listener can find the item. Stored date text is shown in
 * the locale's default date style when it parses.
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class recvadap extends CursorAdapter {
 
	Utilities util = new Utilities();
	
    public recvadap(Context context, Cursor cursor) {
        // Flags 0 register no content observer, so an updated cursor must be swapped in by the
        // caller.
        super(context, cursor, 0);
    }
 
    // The newView method is used to inflate a new view and return it,
    // you don't bind any data to the view at this point.
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.recvadap, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.recordingName = (TextView) view.findViewById(R.id.name);
    	holder.recordingDate = (TextView) view.findViewById(R.id.date);
    	holder.dur = (TextView) view.findViewById(R.id.dur);
    	holder.img = (ImageView) view.findViewById(R.id.img);
    	holder.moOpt = (ImageView) view.findViewById(R.id.moOpt);
    	// The context must be a MainActivity; any other host makes this cast throw
    	// ClassCastException when the first row is created.
    	holder.moOpt.setOnClickListener(((MainActivity)context).RecMoOpt);
    	view.setTag(holder);
        
        return view;
    }
 
    // The bindView method is used to bind all data to a given view
    public void bindView(View view, Context context, Cursor cursor) {            
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.recordingName.setText(cursor.getString(cursor.getColumnIndex("name")));
        // The duration is read as a double and turned into display text by milliSecondsToTimer.
        holder.dur.setText(util.milliSecondsToTimer(cursor.getDouble(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION))));
        holder.moOpt.setTag(cursor.getPosition());
        // Parses the stored text with this pattern, then shows only its date part in the locale's
        // default style, dropping the time of day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        String dateString = cursor.getString(cursor.getColumnIndex("date"));
        Date date;
		try {
			date = sdf.parse(dateString);
			DateFormat dateFormat = SimpleDateFormat.getDateInstance();
	        holder.recordingDate.setText(dateFormat.format(date));
		} catch (Exception e) {
			e.printStackTrace();
			holder.recordingDate.setText(cursor.getString(cursor.getColumnIndex("date")));
		}				    	        
    }
    static class ViewHolder {
    	TextView recordingName, recordingDate, dur;
    	ImageView img, moOpt;
    }
}
