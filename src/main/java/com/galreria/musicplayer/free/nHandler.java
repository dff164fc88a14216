/*
 * Turns system and in-app broadcasts into commands for this app's own service: each case builds an
 * intent whose action names a command, limits it to this package and passes it to startService. An
 * intent is handled in two independent passes, first an integer "nAction" extra from its extras
 * and then its action string, so one intent can trigger both. Wired headset plugging, audio
 * becoming noisy, screen off, media buttons and two Bluetooth headset actions are covered.
 * Autoplay on connect depends on boolean preferences read through the static helpers, and only the
 * wired headset branch keeps state across broadcasts, in headsetConnected.
 */
package com.galreria.musicplayer.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

public class nHandler extends BroadcastReceiver {
	/**
	 * Compared against the incoming action string: index 0 by the first Bluetooth branch in
	 * onReceive, index 1 by the second.
	 */
	public final static String[] HEADPHONE_ACTIONS = {
	        "android.bluetooth.headset.action.STATE_CHANGED",
	        "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED"
	};
  	/**
  	 * -1 until this instance sees a wired headset broadcast; after that it is 1 after an autoplay
  	 * connect, 0 after a disconnect that sent STOP, or else the raw plug state last received.
  	 */
  	private int headsetConnected = -1;

	@Override
	public void onReceive(Context context, Intent intent) {    	
		Bundle extras = intent.getExtras();
        if (extras != null) {
        	// Bundle.getInt gives 0 for a missing key, and 0 matches none of the codes below, so
        	// extras without "nAction" start nothing.
        	int nAct = extras.getInt("nAction");
        	if(nAct == 821) {
        		Intent serviceIntent = new Intent("com.galreria.musicplayer.free.action.STOP");
        		// Setting the package makes the intent explicit, so only a service in this app
        		// receives the command; every branch below does the same.
        		serviceIntent.setPackage("com.galreria.musicplayer.free");
	   	      	context.startService(serviceIntent);
        	}
        	else if(nAct == 831) {
        		Intent serviceIntent = new Intent("com.galreria.musicplayer.free.action.PREV");
        		serviceIntent.setPackage("com.galreria.musicplayer.free");
	   	      	context.startService(serviceIntent);
        	}
        	else if(nAct == 841) {
        		Intent serviceIntent = new Intent("com.galreria.musicplayer.free.action.NEXT");
        		serviceIntent.setPackage("com.galreria.musicplayer.free");
	   	      	context.startService(serviceIntent);
        	}
        	else if(nAct == 84144) {
        		Intent serviceIntent = new Intent("com.galreria.musicplayer.free.action.PLAYPAUSE");
        		serviceIntent.setPackage("com.galreria.musicplayer.free");
	   	      	context.startService(serviceIntent);
        	}
        	else if(nAct == 9144) {
        		Intent serviceIntent = new Intent("com.galreria.musicplayer.free.action.SHUFFLE");
        		serviceIntent.setPackage("com.galreria.musicplayer.free");
	   	      	context.startService(serviceIntent);
        	}	
        	else if(nAct == 9188) {
        		Intent serviceIntent = new Intent("com.galreria.musicplayer.free.action.REPEAT");
        		serviceIntent.setPackage("com.galreria.musicplayer.free");
	   	      	context.startService(serviceIntent);
        	}		
        }
		
		// Runs after the extras pass whatever it did; an intent with no action ends here.
		if(intent.getAction()!=null) {
			if(intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
				Intent serviceIntent = new Intent("com.galreria.musicplayer.free.action.SCREENOFF");
				serviceIntent.setPackage("com.galreria.musicplayer.free");
		      	context.startService(serviceIntent);	
			}
    		else if(intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
    			Intent serviceIntent = new Intent("com.galreria.musicplayer.free.action.PAUSE");
    			serviceIntent.setPackage("com.galreria.musicplayer.free");
	   	      	context.startService(serviceIntent);
    		}
			else if(intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {    		
			    // A missing state extra reads as 0, the unplugged case.
			    int state = intent.getIntExtra("state", 0);   
			    Boolean autoStartHeadphone = getBooleanIniFalse("start_headset",context);
			    // Plugging in starts playback only when the start_headset preference is on; with
			    // it off, a plug falls through to the last branch and only records state 1.
			    if(state == 1 && autoStartHeadphone) {
			    		headsetConnected = 1; //Connected
				      	Intent serviceIntent = new Intent("com.galreria.musicplayer.free.action.HEADPLAY");
				      	serviceIntent.setPackage("com.galreria.musicplayer.free");
				      	context.startService(serviceIntent);
				}
				else if(state != 1 && headsetConnected!=-1) {
					headsetConnected = 0; //Disconnected
				      	Intent serviceIntent = new Intent("com.galreria.musicplayer.free.action.STOP");
				      	serviceIntent.setPackage("com.galreria.musicplayer.free");
				      	context.startService(serviceIntent);
				} else headsetConnected = state;    		
			}
			else if(intent.getAction().equals("android.intent.action.MEDIA_BUTTON")) {
				KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
    		   	// A press delivers a down and an up event; acting only on ACTION_UP sends one
    		   	// command per press. The return ends onReceive, skipping the Bluetooth checks,
    		   	// which cannot match this action anyway.
    		   	if(event==null || event.getAction() != KeyEvent.ACTION_UP) return;
    		   	if(event.getKeyCode()==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
    		   		Intent serviceIntent = new Intent("com.galreria.musicplayer.free.action.PLAYPAUSE");
    		   		serviceIntent.setPackage("com.galreria.musicplayer.free");
			      	context.startService(serviceIntent);
    		   	}
    		   	else if(event.getKeyCode()==KeyEvent.KEYCODE_MEDIA_PAUSE) {
    		   	   	Intent serviceIntent = new Intent("com.galreria.musicplayer.free.action.PAUSE");
    		   		serviceIntent.setPackage("com.galreria.musicplayer.free");
			      	context.startService(serviceIntent);
    		    }
    		   	else if(event.getKeyCode()==KeyEvent.KEYCODE_MEDIA_PLAY) {
    		   	   	Intent serviceIntent = new Intent("com.galreria.musicplayer.free.action.HEADPLAY");
    		   		serviceIntent.setPackage("com.galreria.musicplayer.free");
			      	context.startService(serviceIntent);
    		    }   
    		   else if(event.getKeyCode()==KeyEvent.KEYCODE_MEDIA_NEXT) {
			   	   	Intent serviceIntent = new Intent("com.galreria.musicplayer.free.action.NEXT");
			   		serviceIntent.setPackage("com.galreria.musicplayer.free");
			      	context.startService(serviceIntent);
			    }
			   else if(event.getKeyCode()==KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
			   	   	Intent serviceIntent = new Intent("com.galreria.musicplayer.free.action.PREV");
			   		serviceIntent.setPackage("com.galreria.musicplayer.free");
			      	context.startService(serviceIntent);
			    }
			}
			// The two Bluetooth actions read their state from different extra keys but act the
			// same way. State 2 is connected and 0 disconnected; 0 sends STOP whatever the
			// preference says, and the connecting and disconnecting states send nothing.
			if(intent.getAction().equals(HEADPHONE_ACTIONS[0])) {
				// A missing extra reads as 0 and is therefore treated as a disconnect, sending
				// STOP.
				int state =  intent.getIntExtra("android.bluetooth.headset.extra.STATE", 0);
	    		Boolean autoStartBluetoothHonPl = getBooleanIniFalse("start_bluetooth",context);
			    if(state == 2 && autoStartBluetoothHonPl) {
			      		Intent serviceIntent = new Intent("com.galreria.musicplayer.free.action.HEADPLAY");
			      		serviceIntent.setPackage("com.galreria.musicplayer.free");
			      		context.startService(serviceIntent);
				}
				else if(state == 0) {
			      		Intent serviceIntent = new Intent("com.galreria.musicplayer.free.action.STOP");
			      		serviceIntent.setPackage("com.galreria.musicplayer.free");
			      		context.startService(serviceIntent);
				}    		
			}
			if(intent.getAction().equals(HEADPHONE_ACTIONS[1])) {
				int state =  intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0);    		
	    		Boolean autoStartBluetoothICSPl = getBooleanIniFalse("start_bluetooth",context);
			    if(state == 2 && autoStartBluetoothICSPl) {
			      		Intent serviceIntent = new Intent("com.galreria.musicplayer.free.action.HEADPLAY");
			      		serviceIntent.setPackage("com.galreria.musicplayer.free");
			      		context.startService(serviceIntent);
				}
				else if(state == 0) {
			      		Intent serviceIntent = new Intent("com.galreria.musicplayer.free.action.STOP");
			      		serviceIntent.setPackage("com.galreria.musicplayer.free");
			      		context.startService(serviceIntent);
				}
			}
		}
	}
	/**
	 * Reads the app's default SharedPreferences; a key never written gives false, so headset and
	 * Bluetooth autoplay stay off until enabled.
	 */
	public static Boolean getBooleanIniFalse(String key,
			Context applicationContext) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(applicationContext);
		return prefs.getBoolean(key, false);
	}

	/**
	 * Same lookup as getBooleanIniFalse, but a key never written gives true.
	 */
	public static Boolean getBooleanIniTrue(String key,
			Context applicationContext) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(applicationContext);
		return prefs.getBoolean(key, true);
	}
}
