/*
 * Configures one home-screen widget instance by showing a live preview over the device wallpaper
 * and saving the chosen look under that widget's id. The preview starts from the shared
 * preferences file "cinf", which holds the current track name, artist, album id and shuffle and
 * repeat modes. A retained fragment holds a two-page pager, and each page's checkboxes, spinners
 * and seek bar call back into this activity. Those callbacks restyle the preview views and record
 * each choice in the fields declared at the end of the class. Those fields are written out only by
 * done(), which then starts the update service and returns the widget id to the host.
 */
package com.galreria.musicplayer.free.wd;

import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.galreria.musicplayer.free.R;
import com.galreria.musicplayer.free.util.ScrlU;
import com.galreria.musicplayer.free.util.mHandler;
import com.galreria.musicplayer.free.view.SlidingTabLayout;
import com.galreria.musicplayer.free.view.vvp;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Locale;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

public class wa42 extends AppCompatActivity {
	
	Toolbar mToolbar;
	
	/**
	 * Looks up the framework dimension by name and returns 0 when the identifier is not found
	 * (getIdentifier gives 0), so callers get no padding rather than an exception.
	 */
	public int getStatusBarHeight() { 
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
		    result = getResources().getDimensionPixelSize(resourceId);
		} 
		return result;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		
	// On Lollipop and later the status bar is made translucent and transparent so the wallpaper
	// preview shows beneath it; the toolbar padding below keeps its contents clear of that bar.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(android.R.color.transparent));
	}
		
	super.onCreate(savedInstanceState);
	setContentView(R.layout.widgeta_4x2);
	// Track details, modes and the ad flag are read from this file, and done() writes the
	// per-widget settings back into it.
	sharedpreferences = getSharedPreferences("cinf", MODE_PRIVATE);
				
		// The wallpaper drawable is the preview backdrop, so colour and opacity choices are seen
		// against what the real widget will sit on.
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(this); 
        Drawable wallpaperDrawable = wallpaperManager.getDrawable();
        ImageView bgView = (ImageView) findViewById(R.id.bgView);
        bgView.setImageDrawable(wallpaperDrawable);
	
	mToolbar = (Toolbar) findViewById(R.id.toolbar);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	mToolbar.setPadding(0, getStatusBarHeight(), 0, 0);
    }		
	setSupportActionBar(mToolbar);
	// The tab colour is passed with an alpha factor of 0.5, so the wallpaper shows through the
	// toolbar.
	mToolbar.setBackgroundColor(ScrlU.getColorWithAlpha(0.5f,getResources().getColor(R.color.tab)));
				
		titleView=(TextView)findViewById(R.id.title);
		artistView=(TextView)findViewById(R.id.oth);
		
		titleView.setText(sharedpreferences.getString("name", getString(R.string.unkown)));
		artistView.setText(sharedpreferences.getString("artist", getString(R.string.unkown)));
		
		widgetBackgroundLayout=(RelativeLayout)findViewById(R.id.relativeLayout);
				
		repeat = (ImageButton) findViewById(R.id.repeat);
		shuffle = (ImageButton) findViewById(R.id.shuffle);
		
		playpause=(ImageButton)findViewById(R.id.playpause);
	
		next=(ImageButton)findViewById(R.id.next);
		previous=(ImageButton)findViewById(R.id.previous);
		
		// Must run after repeat and shuffle are bound above, since it sets their images.
		refreshRepeatshuffle();
		
		// Uses replace with a tag, so recreating the activity swaps in a new pager host rather
		// than stacking a second one.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, MainPlaceFragment.newInstance(), MainPlaceFragment.TAG).commit();
		
		albumart = (ImageView) findViewById(R.id.albumart);
		
		String BASE_IMAGE_URI = "file://"+ mHandler.getAlbumBaseDir(this);
		imageLoader.displayImage(BASE_IMAGE_URI+sharedpreferences.getLong("aid", 0), albumart , displayOptions);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// A missing id extra yields INVALID_APPWIDGET_ID; an intent with no extras at all finishes
		// the activity.
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		} else {
			finish();
		}
		
		// Ads are shown unless "shad" is stored as false; a missing key counts as true.
		if(sharedpreferences.getBoolean("shad", true)){
		final AdView mAdView=(AdView)findViewById(R.id.adView);
		
		AdRequest adRequest = new AdRequest.Builder()
		.addTestDevice("YOUR_TEST_DEVICE_ID")
		.build();
	    mAdView.loadAd(adRequest);
        // The ad view is made visible only once an ad has actually loaded.
        mAdView.setAdListener(new AdListener(){
		public void onAdLoaded(){
		 mAdView.setVisibility(View.VISIBLE);
	    super.onAdLoaded();
	    		   }
	    });		
		}
	}
	
	/**
	 * Missing keys read as 0, which shows shuffle off and the repeat-none icon.
	 */
	public void refreshRepeatshuffle(){
		shuffleRefresh(sharedpreferences.getInt("shuffle", 0));
		repeatRefresh(sharedpreferences.getInt("repeat", 0));
	}
	
	/**
	 * Only the value 1 counts as on; every other value shows the off icon.
	 */
	public void shuffleRefresh(int shuff){
		if(shuff==1){
			shuffle.setImageResource(R.drawable.shuffleon);
		}
		else{
			shuffle.setImageResource(R.drawable.shuffleoff);
		}
	}
	
	/**
	 * 0, 1 and 2 select the none, single and all repeat icons; any other value leaves the current
	 * image unchanged.
	 */
	public void repeatRefresh(int rep){
		if(rep==0){
			repeat.setImageResource(R.drawable.repeatn);
		}
		else if(rep==1){
			repeat.setImageResource(R.drawable.repeatsingle);
		}
		else if(rep==2){
			repeat.setImageResource(R.drawable.repeatall);
		}
	}
	
	/**
	 * The raw value is kept in artOpacity for done(), then converted to a whole percent. Before
	 * Honeycomb the percent is scaled back to 0..255 for setAlpha(int); later versions get a 0..1
	 * float. Example: 128 gives 12800/255 = 50, so the float is 0.5, while the old path gives
	 * 50*255/100 = 127.
	 */
	public void setAlbumArtOpacity(int value) {
		artOpacity = value;
		int percent = (value * 100) / 255;
		if(sdk< Build.VERSION_CODES.HONEYCOMB){
			int alpha = (percent * 255) / 100;
			albumart.setAlpha(alpha);
		}
		else{
		opacity = percent;
        opacity = opacity / 100;
		albumart.setAlpha(opacity);
		}
    }
	
	/**
	 * GONE removes the art from layout entirely, not just from view; the flag is kept for done().
	 */
	public void showAlbumArt(Boolean show){
		if(show){
		albumart.setVisibility(View.VISIBLE);
		}
		else{
			albumart.setVisibility(View.GONE);
		}
		albumArtVisibility = show;
	}
	
	public void boldTitle(Boolean bold){
		isTitleBold = bold;
		
		// Both flags are stored so either checkbox can rebuild the combined style. Clearing uses
		// Typeface.create(..., NORMAL) first because setTypeface with NORMAL keeps a typeface that
		// is already bold; italic is then reapplied if still set.
		if (isTitleBold && isTitleItalic) {
			// Both bold and italic
			titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD_ITALIC);
		} else if (bold) {
			// Only bold
			titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
		} else {
			// Not bold
			titleView.setTypeface(Typeface.create(titleView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
			if (isTitleItalic) {
				titleView.setTypeface(titleView.getTypeface(), Typeface.ITALIC);
			}
		}
	}
	
	/**
	 * Mirrors boldTitle with the roles of the two flags swapped, so the order in which the boxes
	 * are toggled does not matter.
	 */
	public void italicTitle(Boolean italic){
		isTitleItalic = italic; 
		if (isTitleBold && isTitleItalic) {
			// Both bold and italic
			titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD_ITALIC);
		} else if (isTitleItalic) {
			// Only italic
			titleView.setTypeface(titleView.getTypeface(), Typeface.ITALIC);
		} else {
			// Not italic
			titleView.setTypeface(Typeface.create(titleView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
			if (isTitleBold) {
				titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
			}
		}

	}
	
	/**
	 * v is the clicked view; the colour swatch is looked up inside it. The dialog opens on the
	 * last chosen colour and has its alpha slider on, so the stored colour can be translucent.
	 */
	public void textcolor(View v){
		
		final ImageView selectedTextColor=(ImageView)v.findViewById(R.id.selectedTextColor);
		final ColorPickerDialog dialog = new ColorPickerDialog(this, textColorDialog);
		dialog.setHexValueEnabled(true);
		dialog.setAlphaSliderVisible(true);
		dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
			public void onColorChanged(int color) {

				// Each change is stored immediately, so closing the dialog needs no extra step
				// before done() reads textColorDialog.
				textColorDialog = dialog.getColor();
				ColorDrawable cd = new ColorDrawable(color);
				selectedTextColor.setImageDrawable(cd);
				titleView.setTextColor(color);
				artistView.setTextColor(color);
			}
		});
		dialog.show();
		
	}
	
	/**
	 * Same scheme as italicTitle, applied to the artist line with its own pair of flags.
	 */
	public void italicOther(Boolean italic){
		isOtherItalic = italic; 
		if (isOtherBold && isOtherItalic) {
			// Both bold and italic
			artistView.setTypeface(artistView.getTypeface(), Typeface.BOLD_ITALIC);
		} else if (italic) {
			// Only italic
			artistView.setTypeface(artistView.getTypeface(), Typeface.ITALIC);
		} else {
			// Not italic
			artistView.setTypeface(Typeface.create(artistView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
			if (isOtherBold) {
				artistView.setTypeface(artistView.getTypeface(), Typeface.BOLD);
			}
		}
	
			}
	
	/**
	 * Same scheme as boldTitle, applied to the artist line.
	 */
	public void boldOther(Boolean bold){
		isOtherBold = bold;
		if (isOtherBold && isOtherItalic) {
			// Both bold and italic
			artistView.setTypeface(artistView.getTypeface(), Typeface.BOLD_ITALIC);
		} else if (bold) {
			// Only bold
			artistView.setTypeface(artistView.getTypeface(), Typeface.BOLD);
		} else {
			// Not bold
			artistView.setTypeface(Typeface.create(artistView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
			if (isOtherItalic) {
				artistView.setTypeface(artistView.getTypeface(), Typeface.ITALIC);
			}
		}
	}
	
	/**
	 * Both lines share one font family, while bold and italic stay separate for each line.
	 */
	public void changeTextFont(int position){
		
		fontType = position;
		// Position 0 is stored as -1, the field's default, while 1 and 2 are stored as is; any
		// higher position is stored but leaves the typeface unchanged.
		if (position == 0) {
			fontType = -1;
			titleView.setTypeface(Typeface.SANS_SERIF);
			artistView.setTypeface(Typeface.SANS_SERIF);
		} else if (position == 1) {
			titleView.setTypeface(Typeface.SERIF);
			artistView.setTypeface(Typeface.SERIF);
		} else if (position == 2) {
			titleView.setTypeface(Typeface.MONOSPACE);
			artistView.setTypeface(Typeface.MONOSPACE);
		}
		
		// setTypeface(Typeface) drops any bold or italic, so the title's and artist's style flags
		// are applied again on top of the new family.
		if (isTitleItalic && isTitleBold) {
			titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD_ITALIC);
		} else if (isTitleItalic) {
			titleView.setTypeface(titleView.getTypeface(), Typeface.ITALIC);
		} else if (isTitleBold) {
			titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
		}
		// The flags are combined bitwise: BOLD (1) | ITALIC (2) equals BOLD_ITALIC (3), and
		// neither gives 0, plain style.
		artistView.setTypeface(artistView.getTypeface(),
				(isOtherBold ? Typeface.BOLD : 0) | (isOtherItalic ? Typeface.ITALIC : 0));
	}
	
	/**
	 * No result is set, so the activity returns RESULT_CANCELED to the widget host.
	 */
	public void cancel(View v){
		finish();
	}
	
	/**
	 * Writes every preview choice, then starts the update service and returns the widget id.
	 */
	public void done(View v){
		SharedPreferences.Editor editor = sharedpreferences.edit();
		
		// Keys are the widget id followed by the setting name, e.g. id 17 gives "17titleSize", so
		// each widget instance keeps separate settings in the one file.
		editor.putFloat(mAppWidgetId+"titleSize", textSize);
		editor.putFloat(mAppWidgetId+"otherSize", otherTextSize);
		editor.putBoolean(mAppWidgetId+"isTitleBold", isTitleBold);
		editor.putBoolean(mAppWidgetId+"isOtherBold", isOtherBold);
		editor.putBoolean(mAppWidgetId+"isTitleItalic", isTitleItalic);
		editor.putBoolean(mAppWidgetId+"isOtherItalic", isOtherItalic);
		editor.putInt(mAppWidgetId+"fontType", fontType);
		editor.putInt(mAppWidgetId+"textColor", textColorDialog);
		editor.putInt(mAppWidgetId+"backgroundColor", backgroundColorDialog);
		editor.putInt(mAppWidgetId+"iconsColor", iconColorDialog);
		editor.putBoolean(mAppWidgetId+"isAlbumArtVisible", albumArtVisibility);
		editor.putInt(mAppWidgetId+"albumArtOpacity", artOpacity);
		editor.apply();
				
		// The package is set explicitly, so the action reaches the service inside this app.
		Intent intentUpdate = new Intent("com.galreria.musicplayer.free.action.UPDATEWID3");
		intentUpdate.setPackage("com.galreria.musicplayer.free");
	    startService(intentUpdate);
		
	    Intent resultValue = new Intent();
	    // Pass back the original appWidgetId
	    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
	    // RESULT_OK with the id tells the host that configuration succeeded.
	    setResult(RESULT_OK, resultValue);
	    finish();
	}
	
	/**
	 * Returns a BitmapDrawable's own bitmap directly; any other drawable is drawn at its intrinsic
	 * size into a new ARGB_8888 bitmap.
	 */
	public static Bitmap drawableToBitmap (Drawable drawable) {
	    Bitmap bitmap;

	    if (drawable instanceof BitmapDrawable) {
	        bitmap = ((BitmapDrawable)drawable).getBitmap();
	    }
	    else {
	    	// The drawable must report a positive intrinsic width and height, as createBitmap
	    	// rejects zero or negative sizes.
	    	bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	    	Canvas canvas = new Canvas(bitmap); 
	    	drawable.setBounds(0, 0, canvas.getWidth() , canvas.getHeight());
	    	drawable.draw(canvas);
	    }
	    return bitmap;
	}
	
	/**
	 * Works like textcolor, but tints the preview's background layout and the background swatch.
	 */
	public void backgroundColorChange(View v){
		
		final ColorPickerDialog dialog = new ColorPickerDialog(this, backgroundColorDialog);
		final ImageView backgroundColorView=(ImageView)v.findViewById(R.id.backgroundColorView);
		dialog.setHexValueEnabled(true);
		dialog.setAlphaSliderVisible(true);
		
		dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
			public void onColorChanged(int color) {
				
				backgroundColorDialog=dialog.getColor();
				widgetBackgroundLayout.setBackgroundColor(color);
				ColorDrawable cd = new ColorDrawable(color);
				backgroundColorView.setImageDrawable(cd);		
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Works like textcolor, but tints the five control buttons.
	 */
	public void iconColorChange(View v){
		
		final ColorPickerDialog dialog = new ColorPickerDialog(this, iconColorDialog);
		dialog.setHexValueEnabled(true);
		final ImageView iconColorView = (ImageView)v.findViewById(R.id.iconColorView);
		dialog.setAlphaSliderVisible(true);
		
		dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
			public void onColorChanged(int color) {
				
				iconColorDialog = dialog.getColor();
	
				ColorDrawable cd = new ColorDrawable(color);
				iconColorView.setImageDrawable(cd);
				
				// MULTIPLY scales each icon pixel by the colour, so white artwork takes exactly
				// the chosen colour and darker pixels stay darker.
				playpause.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				previous.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				next.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				repeat.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				shuffle.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				
			}
		});
		dialog.show();	
		
		
		
	}
	
	/**
	 * Spinner position 2 is the 18sp base, and each step away adds or removes 1sp: position 0
	 * gives 16, and position 4 gives 20.
	 */
	private void changeTitleTextSize(int position){
		textSize = 18;
		int change = position - 2;
		textSize = textSize + change;
		titleView.setTextSize(textSize);
	}
	
	/**
	 * Same scale as the title, around a 15sp base: position 0 gives 13.
	 */
	private void changeOtherTextSize(int position){
		
		otherTextSize = 15;
		int change = position - 2;
		otherTextSize = otherTextSize + change;
		artistView.setTextSize(otherTextSize);
	}
	
	/**
	 * Hosts the sliding tabs and pager that hold the settings pages; setRetainInstance keeps this
	 * fragment object across configuration changes.
	 */
	public static class MainPlaceFragment extends Fragment {
		public MainPlaceFragment() {}
		vvp mvvp;
		public static String TAG = MainPlaceFragment.class.getSimpleName();

		public static MainPlaceFragment newInstance() {
			return new MainPlaceFragment();
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			setUserVisibleHint(false);
			super.onSaveInstanceState(outState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.wd_one, container, false);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			setRetainInstance(true);
			super.onCreate(savedInstanceState);
		}
		
		WidgetSettingSectionAdapter mSectionsPagerAdapter;
		SlidingTabLayout mSlidingTabLayout;
		
		@Override
	    public void onViewCreated(View rootView, Bundle savedInstanceState) {
	    	// Pages go into the child fragment manager, so they are nested inside this fragment.
	    	mSectionsPagerAdapter = new WidgetSettingSectionAdapter(getChildFragmentManager());
	    	mvvp = (vvp) rootView.findViewById(R.id.pager);
	        mvvp.setAdapter(mSectionsPagerAdapter);
	        
	        mSlidingTabLayout = (SlidingTabLayout) rootView.findViewById(R.id.sliding_tabs);
	        mSlidingTabLayout.setDistributeEvenly(true);
	        mSlidingTabLayout.changeInActiveColor(R.color.widget_text);
	        mSlidingTabLayout.setvvp(mvvp);
	        
		}
		
		//Small Fragment
		public static class WidgetSettingSection extends Fragment {
			/**
			 * The fragment argument representing the section number for a fragment.
			 */
			public static final String ARG_SECTION_NUMBER = "section_number";
			
			/**
			 * A public no-argument constructor lets the framework recreate the page; its section
			 * number comes only from the arguments bundle.
			 */
			public WidgetSettingSection(){
				
			}
				
			@Override
			public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
				View rootView;
				// The section number is 1-based and set by the adapter: 2 builds the album art
				// page, and any other value builds the text page. Arguments must be present, and
				// the host activity must be wa42 for the callbacks' casts.
				if(getArguments().getInt(ARG_SECTION_NUMBER) == 2){
					
					rootView = inflater.inflate(R.layout.other, container, false);
					
					CheckBox showAlbumartCheckBox = (CheckBox)rootView.findViewById(R.id.albumartcheckbox);
					showAlbumartCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
							((wa42)getActivity()).showAlbumArt(isChecked);
						}
					});
					
					SeekBar AlbumArtOpacity = (SeekBar)rootView.findViewById(R.id.albumartopacity);
					AlbumArtOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
							((wa42)getActivity()).setAlbumArtOpacity(progress);
						}
						public void onStartTrackingTouch(SeekBar seekBar){
						}
						public void onStopTrackingTouch(SeekBar seekBar){
						}
					});
				}	
				else{
				rootView = inflater.inflate(R.layout.textwid, container, false);
				
				CheckBox titleBold = (CheckBox)rootView.findViewById(R.id.titlebold);
				CheckBox titleItalic = (CheckBox)rootView.findViewById(R.id.titleitalic);
				
				titleBold.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
						((wa42)getActivity()).boldTitle(isChecked);
					}
				});
				
				titleItalic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
						((wa42)getActivity()).italicTitle(isChecked);
					}
				});
				
				Spinner textFont = (Spinner)rootView.findViewById(R.id.textFont);
				textFont.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
					
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						((wa42)getActivity()).changeTextFont(position);
					}
					
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						
					}
				});
				
				Spinner otherSize = (Spinner)rootView.findViewById(R.id.othersize);
				
				Spinner titleSize = (Spinner)rootView.findViewById(R.id.titleSize);
				// Both size spinners start at position 2. If a listener fires for that first
				// selection, the sizes stay at 18 and 15, so the preview does not change.
				titleSize.setSelection(2);
				otherSize.setSelection(2);
				titleSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						((wa42)getActivity()).changeTitleTextSize(position);
					}
					public void onNothingSelected(AdapterView<?> parent) {	
					}
				});
				otherSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						((wa42)getActivity()).changeOtherTextSize(position);
					}
					public void onNothingSelected(AdapterView<?> parent) {	
					}
				});
				
				CheckBox italicOther = (CheckBox)rootView.findViewById(R.id.italicother);
				CheckBox boldOther = (CheckBox)rootView.findViewById(R.id.boldother);
				
				italicOther.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
						((wa42)getActivity()).italicOther(isChecked);
					}
				});
				
				boldOther.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
						((wa42)getActivity()).boldOther(isChecked);
					}
				});
				}
				return rootView;
			}
		}		
		
		/**
		 * An inner class, so getPageTitle can call the fragment's getString.
		 */
		public class WidgetSettingSectionAdapter extends FragmentPagerAdapter {

			public WidgetSettingSectionAdapter(FragmentManager fm) {
				super(fm);
			}
				
			@Override
			public Fragment getItem(int position){
				// A new page is built each time the pager asks for one, with its section number in
				// the arguments.
				Fragment fragment = new WidgetSettingSection();
				Bundle args = new Bundle();
				args.putInt(WidgetSettingSection.ARG_SECTION_NUMBER, position + 1);
				fragment.setArguments(args);
				return fragment;
			}

			@Override
			public int getCount(){
				// show 2 Pages total.
				return 2;
			}

			@Override
			public CharSequence getPageTitle(int position){
				Locale l = Locale.getDefault();
				switch(position){
				case 0:
					return getString(R.string.text).toUpperCase(l);
				case 1:
					return getString(R.string.other).toUpperCase(l);
				}
				return null;
			}
	
			/**
			 * POSITION_NONE makes the pager treat every page as changed when the data set changes.
			 */
			@Override
			public int getItemPosition(Object object)
			{
				return POSITION_NONE;
			}

		}
		
	}

	TextView titleView, artistView;
	int mAppWidgetId;
	SharedPreferences sharedpreferences;
	/**
	 * Read once when the activity object is built; setAlbumArtOpacity uses it to pick the setAlpha
	 * overload.
	 */
	int sdk = Build.VERSION.SDK_INT;

	int defaultImage = R.drawable.album_cover;
	/**
	 * The default cover shows while loading and on failure, an empty URI shows transparent, and
	 * results are cached on disk.
	 */
	DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			.showImageOnFail(defaultImage)
			.showImageForEmptyUri(android.R.color.transparent)
			.showImageOnLoading(defaultImage)
			.resetViewBeforeLoading(true).cacheOnDisk(true).
			bitmapConfig(Bitmap.Config.ARGB_8888).
			build();
	ImageLoader imageLoader = ImageLoader.getInstance();
	ImageButton playpause, next, previous, repeat, shuffle;
	ImageView albumart;
	RelativeLayout widgetBackgroundLayout;
	/**
	 * 255 is fully opaque; done() stores this raw value, not the float.
	 */
	int artOpacity = 255;
	Boolean albumArtVisibility = true;
	Boolean isTitleBold = false;
	Boolean isTitleItalic = false;
	int textColorDialog = Color.WHITE;
	Boolean isOtherItalic = false;
	Boolean isOtherBold = false;
	/**
	 * -1 means sans serif, the same value changeTextFont stores for position 0.
	 */
	int fontType =  -1;
	int backgroundColorDialog = Color.parseColor("#aa000000");
	int iconColorDialog = Color.WHITE;
	float textSize = 18;
	float otherTextSize = 15;
	/**
	 * Holds the 0..1 alpha used on Honeycomb and later.
	 */
	float opacity;
	
}
