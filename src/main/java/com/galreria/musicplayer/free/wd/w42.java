/*
 * Handles every widget update by starting the app's service with the UPDATEWID3 action, confined
 * to this package; the service does the redraw, and the widget ids go unused.
 */
package com.galreria.musicplayer.free.wd;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class w42 extends AppWidgetProvider {
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
	      int[] appWidgetIds) {
	  	Intent i = new Intent("com.galreria.musicplayer.free.action.UPDATEWID3");
	  	i.setPackage("com.galreria.musicplayer.free");
	    context.startService(i);
	}
}
