/*
 * Configuration screen for an app widget. It shows a preview of the widget over the device
 * wallpaper, filled with the current track's title, artist and album art from the "cinf"
 * preferences. A two-tab pager of setting controls calls back into the activity's public setters.
 * Those setters restyle the preview and keep each choice in a field. The color pickers open from
 * click handlers that take a View. done writes every kept field to preferences under keys prefixed
 * with the widget id, starts a service in this package, and returns the id as RESULT_OK; cancel
 * finishes without setting a result.
 */
package com.galreria.musicplayer.free.wd;

import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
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

public class wa22 extends AppCompatActivity {
    ImageView albumart;
    /**
     * Cached API level, used by setAlbumArtOpacity to choose between the int and float alpha
     * setters.
     */
    int sdk = android.os.Build.VERSION.SDK_INT;
    int defaultImage = R.drawable.album_cover;
    /**
     * Shows the stock cover while loading and when loading fails, transparent for an empty URI,
     * and clears the view before each load, so a track without album art still shows the default
     * cover.
     */
    DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().showImageOnFail(defaultImage).showImageForEmptyUri(android.R.color.transparent).showImageOnLoading(defaultImage).resetViewBeforeLoading(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
    ImageLoader imageLoader = ImageLoader.getInstance();
    TextView titleView, artistView;

    ImageButton previous, playpause, next;
    /**
     * Album art alpha as a fraction from 0 to 1, used only on Honeycomb and later.
     */
    float opacity;

    Toolbar mToolbar;
    SharedPreferences sharedpreferences;


    /**
     * Widget being configured, taken from the launch intent; it prefixes every key saved in done
     * and is returned in the result.
     */
    int mAppWidgetId;

    RelativeLayout widgetBackgroundLayout;
    /**
     * Looks up the platform dimen "status_bar_height" by name and returns its pixel size, or 0
     * when the resource id is not found, so the toolbar padding then stays 0.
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
        // The window flags are set before super.onCreate and setContentView. The translucent
        // status bar lets content draw under it, which is why the toolbar is padded by the status
        // bar height below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(android.R.color.transparent));
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widgeta_2x2);
        sharedpreferences = getSharedPreferences("cinf", MODE_PRIVATE);
        // Puts the current wallpaper behind the preview so it looks as it would over the home
        // screen.
        WallpaperManager wallManager = WallpaperManager.getInstance(wa22.this);
        Drawable wallpaperDrawable = wallManager.getDrawable();
        ImageView bgView = (ImageView)findViewById(R.id.bgView);
        bgView.setImageDrawable(wallpaperDrawable);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mToolbar.setPadding(0, getStatusBarHeight(), 0, 0);
        }
        setSupportActionBar(mToolbar);
        // Toolbar takes the tab color at half alpha so the wallpaper stays visible through it.
        mToolbar.setBackgroundColor(ScrlU.getColorWithAlpha(0.5f, getResources().getColor(R.color.tab)));
        titleView = (TextView) findViewById(R.id.title);
        artistView = (TextView) findViewById(R.id.oth);
        // Preview text comes from the stored track name and artist, falling back to the "unknown"
        // string when nothing is stored.
        titleView.setText(sharedpreferences.getString("name", getString(R.string.unkown)));
        artistView.setText(sharedpreferences.getString("artist", getString(R.string.unkown)));
        widgetBackgroundLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        playpause = (ImageButton) findViewById(R.id.playpause);
        next = (ImageButton) findViewById(R.id.next);
        previous = (ImageButton) findViewById(R.id.previous);
        // The settings tabs live in a fragment whose controls call back into this activity. commit
        // only schedules the transaction, so those callbacks cannot run before onCreate has bound
        // albumart below.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, MainPlaceFragment
                        .newInstance(), MainPlaceFragment.TAG).commit();
        albumart = (ImageView)findViewById(R.id.albumart);
        String baseDir = "file://" + mHandler.getAlbumBaseDir(wa22.this);
        // URI is the album base dir plus the stored album id. With no "aid" stored the id is 0; if
        // no file loads, displayOptions shows the default cover.
        imageLoader.displayImage(baseDir + sharedpreferences.getLong("aid", 0L), albumart, displayOptions);
                Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without extras the activity finishes. With extras but no id, mAppWidgetId becomes
        // INVALID_APPWIDGET_ID.
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

        } else {
            finish();
        }
        // Ad is requested only while "shad" is true or absent. Its view is made visible only once
        // an ad has loaded.
        if(sharedpreferences.getBoolean("shad",true)){
            final AdView mAdView = (AdView) findViewById(R.id.adView);
            final AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener(){
                @Override
                public void onAdLoaded() {
                    mAdView.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            });}

    }

    /**
     * Hosts the tab strip and pager that hold the two setting pages.
     */
    public static class MainPlaceFragment extends Fragment {
        public static String TAG = MainPlaceFragment.class.getSimpleName();
        WidgetSettingSectionAdapter mSectionsPagerAdapter;
        vvp mViewPager;
        SlidingTabLayout mSlidingTabLayout;

        public MainPlaceFragment() {
        }

        public static MainPlaceFragment newInstance() {
            return new MainPlaceFragment();
        }

        /**
         * Clears the user-visible hint before the state is saved.
         */
        public void onSaveInstanceState(Bundle outState) {
            setUserVisibleHint(false);
            super.onSaveInstanceState(outState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.wd_one, container, false);
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Instance is kept across configuration changes, but onViewCreated still builds a new
            // adapter each time the view is made.
            setRetainInstance(true);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onViewCreated(View rootView, Bundle savedInstanceState) {
            // Child fragment manager, because the pages are nested inside this fragment.
            mSectionsPagerAdapter = new WidgetSettingSectionAdapter(getChildFragmentManager());
            mViewPager = (vvp) rootView.findViewById(R.id.pager);
            mViewPager.setAdapter(mSectionsPagerAdapter);
            mSlidingTabLayout = (SlidingTabLayout) rootView.findViewById(R.id.sliding_tabs);
            mSlidingTabLayout.setDistributeEvenly(true);
            // Passes a color resource id for the inactive tab text.
            mSlidingTabLayout.changeInActiveColor(R.color.widget_text);
            mSlidingTabLayout.setvvp(mViewPager);
        }

        /**
         * One settings page. Section number 2 inflates the album art controls; any other number
         * inflates the text controls.
         */
        public static class WidgetSettingSection extends Fragment {
            public WidgetSettingSection() {
            }

            public static final String ARG_SECTION_NUMBER = "section_number";

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
                View rootView;
                // Needs arguments to be set, which the adapter's getItem always does.
                if (getArguments().getInt(ARG_SECTION_NUMBER) == 2) {
                    rootView = inflater.inflate(R.layout.other, container, false);
                    CheckBox showAlbumartCheckBox = (CheckBox) rootView.findViewById(R.id.albumartcheckbox);
                    // Each callback casts the host to wa22, so these pages only work inside that
                    // activity.
                    showAlbumartCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            ((wa22) getActivity()).showAlbumArt(isChecked);
                        }
                    });
                    // Progress is passed straight on; setAlbumArtOpacity treats it as a 0 to 255
                    // value, matching artOpacity's default of 255.
                    SeekBar AlbumArtOpacity = (SeekBar) rootView.findViewById(R.id.albumartopacity);
                    AlbumArtOpacity.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            ((wa22) getActivity()).setAlbumArtOpacity(progress);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });

                }
                else {
                    rootView = inflater.inflate(R.layout.textwid, container, false);

                    CheckBox titleBold = (CheckBox) rootView.findViewById(R.id.titlebold);
                    CheckBox titleItalic = (CheckBox) rootView.findViewById(R.id.titleitalic);
                    titleBold.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            ((wa22) getActivity()).boldTitle(isChecked);
                        }
                    });
                    titleItalic.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            ((wa22) getActivity()).italicTitle(isChecked);
                        }
                    });
                    Spinner textFont = (Spinner) rootView.findViewById(R.id.textFont);
                    textFont.setOnItemSelectedListener(new OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            ((wa22) getActivity()).changeTextFont(position);

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                    Spinner otherSize = (Spinner) rootView.findViewById(R.id.othersize);
                    Spinner titleSize = (Spinner) rootView.findViewById(R.id.titleSize);
                    // Index 2 is the no-change step in changeTitleTextSize and
                    // changeOtherTextSize, so the spinners start at the default sizes 14 and 13.
                    titleSize.setSelection(2);
                    otherSize.setSelection(2);
                    titleSize.setOnItemSelectedListener(new OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            ((wa22) getActivity()).changeTitleTextSize(position);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                    otherSize.setOnItemSelectedListener(new OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            ((wa22) getActivity()).changeOtherTextSize(position);

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                    CheckBox italicOther = (CheckBox) rootView.findViewById(R.id.italicother);
                    CheckBox boldOther = (CheckBox) rootView.findViewById(R.id.boldother);
                    italicOther.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            ((wa22) getActivity()).italicOther(isChecked);
                        }
                    });
                    boldOther.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            ((wa22) getActivity()).boldOther(isChecked);
                        }
                    });

                }
                return rootView;
            }
        }

        /**
         * Inner, not static, so getPageTitle can call the enclosing fragment's getString.
         */
        public class WidgetSettingSectionAdapter extends FragmentPagerAdapter {

            public WidgetSettingSectionAdapter(FragmentManager fm) {
                super(fm);
            }

            @Override
            public Fragment getItem(int position) {
                Fragment fragment = new WidgetSettingSection();
                Bundle args = new Bundle();
                // Sections are numbered from 1. Position 0 becomes section 1 (text tab) and
                // position 1 becomes section 2 (other tab), matching the titles below.
                args.putInt(WidgetSettingSection.ARG_SECTION_NUMBER, position + 1);
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                Locale l = Locale.getDefault();
                switch (position) {
                    case 0:
                        return getString(R.string.text).toUpperCase(l);
                    case 1:
                        return getString(R.string.other).toUpperCase(l);
                }
                // Any position other than 0 or 1 has no title.
                return null;
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes the pager treat every page as removed on
                // notifyDataSetChanged, so all pages are rebuilt.
                return POSITION_NONE;
            }
        }
    }

    /**
     * Raw 0 to 255 opacity saved by done; 255 means fully opaque.
     */
    int artOpacity=255;
    public void setAlbumArtOpacity(int progress){
        artOpacity=progress;
        // Converts to a percentage with integer division first. For example, 128 gives 12800/255 =
        // 50. Before Honeycomb that becomes setAlpha(127); later it becomes 0.5f.
        progress = progress*100/255;
        if(sdk < Build.VERSION_CODES.HONEYCOMB) {
            albumart.setAlpha(progress * 255 / 100);
        }
        else{
            opacity = progress;
            opacity = opacity / 100;
            albumart.setAlpha(opacity);
        }
    }

    /**
     * Album art starts visible; done saves this flag.
     */
    Boolean albumArtVisibility = true;
    /**
     * GONE rather than INVISIBLE, so the hidden art takes no room in the preview layout.
     */
    public void showAlbumArt(Boolean show){
        if(show){albumart.setVisibility(View.VISIBLE);}
        else{albumart.setVisibility(View.GONE);}
        albumArtVisibility = show;
    }

    Boolean isTitleBold = false;
    /**
     * Stores the flag first, then picks the style from both title flags, so the final style does
     * not depend on which checkbox changed last.
     */
    public void boldTitle(Boolean bold){
        isTitleBold = bold;
        if(isTitleBold && isTitleItalic){
            titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD_ITALIC);
        }
        else if(bold){
            titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        }
        else{
            // Clearing bold goes through the family's NORMAL typeface, because the current
            // typeface may already carry bold. Italic is then applied again if it is still wanted.
            titleView.setTypeface(Typeface.create(titleView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
            if(isTitleItalic){
                titleView.setTypeface(titleView.getTypeface(), Typeface.ITALIC);
            }
        }
    }

    Boolean isTitleItalic = false;
    public void italicTitle(Boolean italic){
        isTitleItalic = italic;
        if(isTitleBold && isTitleItalic){
            titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD_ITALIC);
        }
        else if(isTitleItalic){
            titleView.setTypeface(titleView.getTypeface(), Typeface.ITALIC);
        }
        else{
            // Clearing italic resets to the family's NORMAL typeface. Bold is then
            // reapplied if it is still set.
            titleView.setTypeface(Typeface.create(titleView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
            if(isTitleBold){
                titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
            }
        }
    }

    /**
     * Current text color. It is the picker's starting color, and done saves it.
     */
    int textColorDialog = Color.WHITE;
    /**
     * Click handler. The swatch is looked up inside the clicked view, so it must be a child of
     * that view.
     */
    public void textcolor(View v){
        final ImageView selectedTextColor = (ImageView)v. findViewById(R.id.selectedTextColor);
        final ColorPickerDialog dialog = new ColorPickerDialog(this, textColorDialog);
        dialog.setHexValueEnabled(true);
        dialog.setAlphaSliderVisible(true);
        dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                // Keeps the picker's color for saving, then paints the swatch and both preview
                // texts with the reported color.
                textColorDialog = dialog.getColor();
                ColorDrawable cd = new ColorDrawable(color);
                selectedTextColor.setImageDrawable(cd);
                titleView.setTextColor(color);
                artistView.setTextColor(color);
            }
        });
        dialog.show();
    }


    Boolean isOtherItalic = false;
    /**
     * Same scheme as italicTitle, applied to the artist view with the artist's own bold and italic
     * flags.
     */
    public void italicOther(Boolean italic){
        isOtherItalic = italic;
        if(isOtherBold && isOtherItalic){
            artistView.setTypeface(artistView.getTypeface(), Typeface.BOLD_ITALIC);
        }
        else if(italic){
            artistView.setTypeface(artistView.getTypeface(), Typeface.ITALIC);
        }
        else{
            artistView.setTypeface(Typeface.create(artistView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
            if(isOtherBold){
                artistView.setTypeface(artistView.getTypeface(), Typeface.BOLD);
            }
        }
    }

    Boolean isOtherBold = false;
    /**
     * Same scheme as boldTitle for the artist view. Clearing bold rebuilds a NORMAL typeface of
     * the family, then restores italic if its flag is set.
     */
    public void boldOther(Boolean bold){
        isOtherBold = bold;
        if(isOtherBold && isOtherItalic){
            artistView.setTypeface(artistView.getTypeface(), Typeface.BOLD_ITALIC);
        }
        else if(bold){
            artistView.setTypeface(artistView.getTypeface(), Typeface.BOLD);
        }
        else{
            artistView.setTypeface(Typeface.create(artistView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
            if(isOtherItalic){
                artistView.setTypeface(artistView.getTypeface(), Typeface.ITALIC);
            }
        }
    }

    /**
     * Defaults to -1, the value changeTextFont stores for sans serif, so an untouched font saves
     * as sans serif.
     */
    int fontType = -1;
    /**
     * Index 0 (sans serif) is stored as -1. Indexes 1 and 2 are stored as they are. Any other
     * index is stored without changing the typeface. setTypeface(Typeface) drops the style, so
     * the title's and artist's bold and italic are applied again afterwards.
     */
    public void changeTextFont(int position){
        fontType = position;
        if(position == 0){
            fontType = -1;
            titleView.setTypeface(Typeface.SANS_SERIF);
            artistView.setTypeface(Typeface.SANS_SERIF);
        } else if(position == 1){
            titleView.setTypeface(Typeface.SERIF);
            artistView.setTypeface(Typeface.SERIF);
        } else if(position == 2){
            titleView.setTypeface(Typeface.MONOSPACE);
            artistView.setTypeface(Typeface.MONOSPACE);
        }
        if(isTitleItalic && isTitleBold){
            titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD_ITALIC);
        }
        else if(isTitleItalic){
            titleView.setTypeface(titleView.getTypeface(), Typeface.ITALIC);
        }
        else if(isTitleBold){
            titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        }
        // Builds the style as a bitmask: BOLD is 1 and ITALIC is 2, so both give 3 (BOLD_ITALIC)
        // and neither gives 0 (NORMAL).
        artistView.setTypeface(artistView.getTypeface(),
                (isOtherBold ? Typeface.BOLD : 0) | (isOtherItalic ? Typeface.ITALIC : 0));

    }
    /**
     * Finishes without calling setResult, so the result stays RESULT_CANCELED and the widget host
     * treats setup as abandoned.
     */
    public void cancel(View v){
        finish();
    }
    /**
     * Default preview background. It is the picker's starting color, and done saves it.
     */
    int backgroundColorDialog = Color.parseColor("#aa000000");
    int iconColorDialog = Color.WHITE;

    /**
     * Default text sizes in sp, matching spinner index 2.
     */
    float textSize=14;
    float otherTextSize=13;
    public void done(View v){
        Editor editor = sharedpreferences.edit();
        // Keys are prefixed with the widget id so several widgets keep separate settings. For
        // example, widget 7 stores "7titleSize".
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
        // apply writes to disk in the background, but the in-memory values change at once, before
        // the service below starts.
        editor.apply();

        Intent intentUpdate = new Intent("com.galreria.musicplayer.free.action.UPDATEWID1");
        // Limiting the intent to this package lets startService accept an action-only intent on
        // Lollipop and later, which reject implicit service intents.
        intentUpdate.setPackage("com.galreria.musicplayer.free");
        startService(intentUpdate);

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // RESULT_OK with the widget id tells the host that configuration succeeded, so the widget
        // is kept.
        setResult(RESULT_OK, resultValue);
        finish();
    }
    /**
     * A BitmapDrawable's own bitmap is returned directly. Any other drawable is drawn onto a new
     * ARGB_8888 bitmap of its intrinsic size, with bounds stretched to fill it.
     */
    public static Bitmap drawableToBitmap (Drawable drawable) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmap = bitmapDrawable.getBitmap();
        }
        else{
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0,
                    canvas.getWidth(),
                    canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }
    /**
     * Click handler like textcolor. The chosen color repaints the preview background and the
     * swatch inside the clicked view, and is kept for done.
     */
    public void backgroundColorChange(View v){
        final ColorPickerDialog dialog = new ColorPickerDialog(this, backgroundColorDialog);
        final ImageView backgroundColorView = (ImageView)v. findViewById(R.id.backgroundColorView);
        dialog.setHexValueEnabled(true);
        dialog.setAlphaSliderVisible(true);
        dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                backgroundColorDialog = dialog.getColor();
                widgetBackgroundLayout.setBackgroundColor(color);
                ColorDrawable cd = new ColorDrawable(color);
                backgroundColorView.setImageDrawable(cd);
            }
        });
        dialog.show();
    }
    /**
     * Click handler that tints the three preview buttons and the swatch inside the clicked view.
     */
    public void iconColorChange(View v){
        final ColorPickerDialog dialog = new ColorPickerDialog(this, iconColorDialog);
        dialog.setHexValueEnabled(true);
        final ImageView iconColorView = (ImageView)v. findViewById(R.id.iconColorView);
        dialog.setAlphaSliderVisible(true);
        dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                iconColorDialog = dialog.getColor();
                ColorDrawable cd = new ColorDrawable(color);
                iconColorView.setImageDrawable(cd);
                // MULTIPLY scales each icon pixel by the color, so white icon areas take the
                // chosen color exactly and transparent areas stay transparent.
                playpause.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                previous.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                next.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            }
        });
        dialog.show();
    }
    // Spinner index 2 is the default size; each step away changes the size by one.
    private void changeTitleTextSize(int position){
        // Resets to the base size before adding the offset, so repeated selections do not add up.
        // Position 0 gives 12sp and position 4 gives 16sp.
        textSize=14 ;
        int change = position-2;
        textSize += change;
        titleView.setTextSize(textSize);
    }
    private void changeOtherTextSize(int position){
        // Same as the title, with base 13: position 0 gives 11sp and position 4 gives 15sp.
        otherTextSize=13;
        int change = position-2;
        otherTextSize += change;
        artistView.setTextSize(otherTextSize);
    }
}
