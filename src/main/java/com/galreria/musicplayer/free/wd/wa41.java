/*
 * Lets the user configure one 4x1 home-screen widget on a live preview. The preview sits over the
 * current wallpaper and shows the saved track title, artist, album art and shuffle/repeat state
 * from the "cinf" preferences. A retained fragment holds a two-page tabbed pager; its pages call
 * back into the activity to change the typeface, font family, text sizes and album-art visibility
 * and opacity. The color handlers, which take the clicked view, change the text, background and
 * icon colors. All choices live in the activity's fields until done writes them under keys
 * prefixed with the widget id, starts the update service and returns RESULT_OK; cancel finishes
 * without a result.
 */
package com.galreria.musicplayer.free.wd;

import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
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
import android.support.v4.view.PagerAdapter;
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
import android.widget.LinearLayout;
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
import net.margaritov.preference.colorpicker.ColorPickerDialog.OnColorChangedListener;

public class wa41 extends AppCompatActivity {
    /**
     * Read once here; setAlbumArtOpacity compares it with HONEYCOMB to choose between the int and
     * float overloads of ImageView.setAlpha.
     */
    int sdk = android.os.Build.VERSION.SDK_INT;
    SharedPreferences sharedpreferences;
    /**
     * Taken from the launching intent's extras, or INVALID_APPWIDGET_ID if the extras lack it. It
     * becomes the prefix of every preference key done writes, so each widget instance keeps its
     * own settings.
     */
    int mAppWidgetId;
    /**
     * Holds the album-art alpha as a fraction from 0 to 1, built from a whole percent in
     * setAlbumArtOpacity.
     */
    float opacity;
    LinearLayout widgetBackgroundLayout;
    ImageView albumart;
    TextView titleView;
    TextView artistView;
    Toolbar mToolbar;
    /**
     * Declared before displayOptions because field initializers run in textual order, and the
     * builder below reads this value.
     */
    int defaultImage = R.drawable.album_cover;
    ImageButton repeat, shuffle, playpause, next, previous;

    /**
     * Raw seek-bar value, 255 meaning fully opaque, saved unchanged as albumArtOpacity. The
     * percent rounding in setAlbumArtOpacity affects only the preview.
     */
    int artOpacity = 255;
    /**
     * These flags mirror the checkboxes. Each bold or italic setter reads its partner flag so that
     * both styles can be combined.
     */
    Boolean albumArtVisibility = true, isTitleBold = false, isTitleItalic = false, isOtherItalic = false,
            isOtherBold = false;
    /**
     * fontType -1 stands for the sans-serif choice and is also the value saved if the spinner
     * never changes. The background default carries alpha 0xaa (170 of 255), so it is partly
     * see-through.
     */
    int textColorDialog = Color.WHITE, fontType = -1,
            backgroundColorDialog = Color.parseColor("#aa000000"),
            iconColorDialog = Color.WHITE;
    /**
     * Sizes in sp, because TextView.setTextSize(float) uses scaled pixels. They are the values the
     * size spinners produce at their default index 2.
     */
    float textSize = 14, otherTextSize = 13;

    /**
     * Finds the platform dimension by name, so a missing resource yields id 0 and the method
     * returns 0, which leaves the toolbar unpadded.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * The album cover shows while loading and on failure, and an empty URI shows transparent.
     * resetViewBeforeLoading clears the old image first, and loaded files are cached on disk.
     */
    DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageOnFail(defaultImage)
            .showImageForEmptyUri(android.R.color.transparent)
            .showImageOnLoading(defaultImage).resetViewBeforeLoading(true)
            .cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
    /**
     * ImageLoader.getInstance returns the library's process-wide singleton, so this field shares
     * its configuration and caches.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {


        // On Lollipop and later the status bar is made translucent and transparent so the
        // wallpaper preview shows behind it. The flags are set before super.onCreate and
        // setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow(); // in Activity's onCreate() for instance
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.setStatusBarColor(getResources().getColor(
                    android.R.color.transparent));
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.widgeta_4x1);
        // The same preference file supplies the current track (name, artist, aid), the shuffle and
        // repeat states and the "shad" flag, and it receives every setting written by done.
        sharedpreferences = getSharedPreferences("cinf", Context.MODE_PRIVATE);
        // Showing the wallpaper behind the preview lets the user judge colors and opacity against
        // the real home screen.
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
        Drawable wallpaperDrawable = wallpaperManager.getDrawable();
        ImageView bgView = (ImageView) findViewById(R.id.bgView);
        bgView.setImageDrawable(wallpaperDrawable);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The status bar is translucent from Lollipop on, so without this padding the toolbar
        // would be drawn under it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mToolbar.setPadding(0, getStatusBarHeight(), 0, 0);
        }
        setSupportActionBar(mToolbar);
        // The toolbar uses the tab color at half alpha, so the wallpaper stays partly visible
        // through it.
        mToolbar.setBackgroundColor(ScrlU.getColorWithAlpha(0.5f,
                getResources().getColor(R.color.tab)));
        titleView = (TextView) findViewById(R.id.title);
        artistView = (TextView) findViewById(R.id.oth);

        // Falls back to the "unknown" string when no track has been saved yet.
        titleView.setText(sharedpreferences.getString("name",
                getString(R.string.unkown)));
        artistView.setText(sharedpreferences.getString("artist",
                getString(R.string.unkown)));
        widgetBackgroundLayout = (LinearLayout) findViewById(R.id.relativeLayout);
        repeat = (ImageButton) findViewById(R.id.repeat);
        shuffle = (ImageButton) findViewById(R.id.shuffle);
        playpause = (ImageButton) findViewById(R.id.playpause);
        next = (ImageButton) findViewById(R.id.next);
        previous = (ImageButton) findViewById(R.id.previous);
        // This must run after repeat and shuffle are looked up just above, because both refresh
        // methods call setImageResource on those fields.
        refreshRepeatshuffle();
        // The settings pager lives in a retained fragment that is found by TAG. Its pages reach
        // this activity through getActivity().
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame,
                        MainPlaceFragment.newInstance(), MainPlaceFragment.TAG)
                .commit();

        albumart = (ImageView) findViewById(R.id.albumart);
        String baseDir = "file://" + mHandler.getAlbumBaseDir(this);
        imageLoader.displayImage(baseDir + sharedpreferences.getLong("aid", 0),
                albumart, displayOptions);
        // Without extras the activity finishes, but finish() only takes effect after onCreate
        // returns, so the ad code below still runs in that case.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        } else {
            finish();
        }
        // The "shad" flag defaults to true, so an ad is requested unless it was saved as false.
        // The listener makes the AdView visible only once an ad has actually loaded.
        if (sharedpreferences.getBoolean("shad", true)) {
            final AdView mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(
                            "468A5FD02A7496193C2703ECB3157213")
                    .build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    mAdView.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            });
        }
    }

    /**
     * Both states default to 0, which shows shuffle off and repeat none.
     */
    public void refreshRepeatshuffle() {
        shuffleRefresh(sharedpreferences.getInt("shuffle", 0));
        repeatRefresh(sharedpreferences.getInt("repeat", 0));
    }

    /**
     * Only the value 1 means on; every other value shows the off icon.
     */
    public void shuffleRefresh(int shuff) {
        if (shuff == 1) {
            shuffle.setImageResource(R.drawable.shuffleon);
        } else {
            shuffle.setImageResource(R.drawable.shuffleoff);
        }
    }

    /**
     * 0 means no repeat, 1 repeat one and 2 repeat all. Any other value leaves the current icon
     * unchanged.
     */
    public void repeatRefresh(int rep) {
        if (rep == 0) {
            repeat.setImageResource(R.drawable.repeatn);
        } else if (rep == 1) {
            repeat.setImageResource(R.drawable.repeatsingle);
        } else if (rep == 2) {
            repeat.setImageResource(R.drawable.repeatall);
        }
    }

    /**
     * The value is reduced to a whole percent with integer division. Example: 128 gives
     * 128*100/255 = 50. Before Honeycomb that becomes 50*255/100 = 127 for the int setAlpha; later
     * versions get opacity 50/100 = 0.5f. artOpacity keeps the unrounded 128.
     */
    public void setAlbumArtOpacity(int value) {
        artOpacity = value;
        value = value * 100 / 255;
        if (sdk < Build.VERSION_CODES.HONEYCOMB) {
            value = value * 255 / 100;
            albumart.setAlpha(value);
        } else {
            opacity = value;
            opacity = opacity / 100;
            albumart.setAlpha(opacity);
        }

    }

    /**
     * GONE, unlike INVISIBLE, removes the art from the layout so the text can use its space. The
     * flag is saved by done as isAlbumArtVisible.
     */
    public void showAlbumArt(Boolean show) {
        if (show) {
            albumart.setVisibility(View.VISIBLE);
        } else {
            albumart.setVisibility(View.GONE);
        }
        albumArtVisibility = show;
    }

    /**
     * Bold is combined with the stored italic flag. Passing the current typeface keeps the font
     * family chosen by changeTextFont.
     */
    public void boldTitle(Boolean bold) {
        isTitleBold = bold;
        if (isTitleBold && isTitleItalic) {
            titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD_ITALIC);
        } else if (bold) {

            titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        } else {
            // Clearing goes through the family's NORMAL typeface because the current one may
            // already carry bold; passing it with NORMAL would keep that. Italic is reapplied
            // after.
            titleView.setTypeface(Typeface.create(titleView.getTypeface(), Typeface.NORMAL),
                    Typeface.NORMAL);
            if (isTitleItalic) {
                titleView.setTypeface(titleView.getTypeface(),
                        Typeface.ITALIC);
            }
        }
    }

    /**
     * Mirrors boldTitle with the roles swapped: clearing italic resets to the family's normal face
     * and then puts bold back if isTitleBold is set.
     */
    public void italicTitle(Boolean italic) {
        isTitleItalic = italic;
        if (isTitleBold && isTitleItalic) {
            titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD_ITALIC);
        } else if (isTitleItalic) {
            titleView.setTypeface(titleView.getTypeface(),
                    Typeface.ITALIC);
        } else {
            titleView.setTypeface(Typeface.create(titleView.getTypeface(), Typeface.NORMAL),
                    Typeface.NORMAL);
            if (isTitleBold) {
                titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
            }
        }
    }

    /**
     * v is the clicked view, and the color swatch is looked up inside it, so the swatch must be v
     * itself or one of its descendants. The alpha slider is enabled, so the chosen text color can
     * be translucent.
     */
    public void textcolor(View v) {
        final ImageView selectedTextColor = (ImageView) v
                .findViewById(R.id.selectedTextColor);
        final ColorPickerDialog dialog = new ColorPickerDialog(this,
                textColorDialog);
        dialog.setHexValueEnabled(true);
        dialog.setAlphaSliderVisible(true);
        dialog.setOnColorChangedListener(new OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                // Both title and artist get the same color, so one saved textColor covers both
                // lines.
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
     * Same rules as italicTitle, applied to the artist line and its own flags, independent of the
     * title's style.
     */
    public void italicOther(Boolean italic) {
        isOtherItalic = italic;
        if (isOtherBold && isOtherItalic) {
            artistView.setTypeface(artistView.getTypeface(),
                    Typeface.BOLD_ITALIC);
        } else if (italic) {
            artistView.setTypeface(artistView.getTypeface(),
                    Typeface.ITALIC);
        } else {
            artistView.setTypeface(Typeface.create(artistView.getTypeface(), Typeface.NORMAL),
                    Typeface.NORMAL);
            if (isOtherBold) {
                artistView.setTypeface(artistView.getTypeface(),
                        Typeface.BOLD);
            }
        }
    }

    /**
     * Same rules as boldTitle, applied to the artist line; clearing bold keeps italic when
     * isOtherItalic is set.
     */
    public void boldOther(Boolean bold) {
        isOtherBold = bold;
        if (isOtherBold && isOtherItalic) {
            artistView.setTypeface(artistView.getTypeface(),
                    Typeface.BOLD_ITALIC);

        } else if (bold) {
            artistView.setTypeface(artistView.getTypeface(), Typeface.BOLD);
        } else {
            artistView.setTypeface(Typeface.create(artistView.getTypeface(), Typeface.NORMAL),
                    Typeface.NORMAL);
            if (isOtherItalic) {
                artistView.setTypeface(artistView.getTypeface(),
                        Typeface.ITALIC);
            }
        }
    }

    /**
     * Position 0 is sans-serif and is stored as -1, the same value as the initial default.
     * Positions 1 and 2 are serif and monospace. Any other position keeps the current families but
     * still stores that position in fontType.
     */
    public void changeTextFont(int position) {
        fontType = position;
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
        // setTypeface(Typeface) drops the style, so the title's and artist's bold and italic are
        // reapplied on top of the new family.
        if (isTitleItalic && isTitleBold) {
            titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD_ITALIC);
        } else if (isTitleItalic) {
            titleView.setTypeface(titleView.getTypeface(),
                    Typeface.ITALIC);
        } else if (isTitleBold) {
            titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        }
        // The style is built as bit flags: bold 1 OR italic 2 gives 3, BOLD_ITALIC, and with
        // neither flag set it gives 0, NORMAL.
        artistView.setTypeface(artistView.getTypeface(),
                (isOtherBold ? Typeface.BOLD : 0) | (isOtherItalic ? Typeface.ITALIC : 0));
    }

    /**
     * No setResult call precedes finish here, so the activity returns the default RESULT_CANCELED
     * to its caller.
     */
    public void cancel(View v) {
        finish();
    }

    /**
     * Every key starts with the widget id, so id 7 writes "7titleSize", "7textColor" and so on.
     * apply() writes to disk asynchronously, while the in-memory values are visible at once to
     * later reads through the same SharedPreferences.
     */
    public void done(View v) {
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putFloat(mAppWidgetId + "titleSize", textSize);
        editor.putFloat(mAppWidgetId + "otherSize", otherTextSize);
        editor.putBoolean(mAppWidgetId + "isTitleBold", isTitleBold);
        editor.putBoolean(mAppWidgetId + "isOtherBold", isOtherBold);
        editor.putBoolean(mAppWidgetId + "isTitleItalic", isTitleItalic);
        editor.putBoolean(mAppWidgetId + "isOtherItalic", isOtherItalic);
        editor.putInt(mAppWidgetId + "fontType", fontType);
        editor.putInt(mAppWidgetId + "textColor", textColorDialog);
        editor.putInt(mAppWidgetId + "backgroundColor", backgroundColorDialog);
        editor.putInt(mAppWidgetId + "iconsColor", iconColorDialog);
        editor.putBoolean(mAppWidgetId + "isAlbumArtVisible", albumArtVisibility);
        editor.putInt(mAppWidgetId + "albumArtOpacity", artOpacity);
        editor.apply();
        // The package is set on the intent because recent Android versions reject implicit intents
        // for starting services. The service is expected to redraw the widget from the keys just
        // written.
        Intent intentUpdate = new Intent(
                "com.galreria.musicplayer.free.action.UPDATEWID2");
        intentUpdate.setPackage("com.galreria.musicplayer.free");
        startService(intentUpdate);
        // Returning RESULT_OK with the same widget id tells the widget host that configuration
        // finished.
        final Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    /**
     * A BitmapDrawable returns its own backing bitmap. Any other drawable is drawn onto a new
     * ARGB_8888 bitmap at its intrinsic size, so it needs a positive intrinsic width and height,
     * because createBitmap rejects sizes of zero or less.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            return bitmapDrawable.getBitmap();
        }
        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;

    }

    /**
     * Uses the same pattern as textcolor: the swatch is searched inside v, and the chosen color,
     * which may be translucent, is applied to the preview's background layout.
     */
    public void backgroundColorChange(View v) {
        final ColorPickerDialog dialog = new ColorPickerDialog(this,
                backgroundColorDialog);
        final ImageView backgroundColorView = (ImageView) v
                .findViewById(R.id.backgroundColorView);
        dialog.setHexValueEnabled(true);
        dialog.setAlphaSliderVisible(true);
        dialog.setOnColorChangedListener(new OnColorChangedListener() {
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
     * MULTIPLY multiplies each icon pixel by the color. The default white leaves the icons as
     * drawn, while black turns every opaque pixel black. All five control buttons get the same
     * filter.
     */
    public void iconColorChange(View v) {
        final ColorPickerDialog dialog = new ColorPickerDialog(this,
                iconColorDialog);
        dialog.setHexValueEnabled(true);
        final ImageView iconColorView = (ImageView) v
                .findViewById(R.id.iconColorView);
        dialog.setAlphaSliderVisible(true);
        dialog.setOnColorChangedListener(new OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                iconColorDialog = dialog.getColor();
                ColorDrawable cd = new ColorDrawable(color);
                iconColorView.setImageDrawable(cd);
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
     * Hosts the pager of settings pages and the sliding tab strip that sits above it.
     */
    public static class MainPlaceFragment extends Fragment {


        public static String TAG = MainPlaceFragment.class.getSimpleName();
        vvp mvvp;
        SlidingTabLayout mSlidingTabLayout;
        WidgetSettingSectionAdapter mSectionsPagerAdapter;

        public static MainPlaceFragment newInstance() {
            return new MainPlaceFragment();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            setUserVisibleHint(false);
            super.onSaveInstanceState(outState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // The inflated layout must contain the pager (R.id.pager) and the tab strip
            // (R.id.sliding_tabs) that onViewCreated looks up.
            return inflater.inflate(R.layout.wd_one, container, false);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // With instance retention the fragment object survives configuration changes instead
            // of being rebuilt from its arguments.
            setRetainInstance(true);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onViewCreated(View rootView, Bundle savedInstanceState) {
            // The pages are nested inside this fragment, so they must be managed by the child
            // fragment manager, not the activity's.
            mSectionsPagerAdapter = new WidgetSettingSectionAdapter(getChildFragmentManager());
            mvvp = (vvp) rootView
                    .findViewById(R.id.pager);
            mvvp.setAdapter(mSectionsPagerAdapter);
            mSlidingTabLayout = (SlidingTabLayout) rootView
                    .findViewById(R.id.sliding_tabs);
            // setvvp is called after the pager has its adapter, since the tabs are built from the
            // adapter's count and page titles.
            mSlidingTabLayout.setDistributeEvenly(true);
            mSlidingTabLayout.changeInActiveColor(R.color.widget_text);
            mSlidingTabLayout.setvvp(mvvp);

        }


        /**
         * One settings page. Section number 2 inflates the album-art page, and any other number
         * inflates the text page. Fragments need the public no-argument constructor so the system
         * can recreate them.
         */
        public static class WidgetSettingSection extends Fragment {

            public WidgetSettingSection() {
            }

            public static final String ARG_SECTION_NUMBER = "section_number";

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {

                View rootView = null;
                // getArguments is set by WidgetSettingSectionAdapter.getItem; a page created
                // without arguments would fail on this call.
                if (getArguments().getInt(ARG_SECTION_NUMBER) == 2) {
                    rootView = inflater.inflate(R.layout.other, container, false);
                    CheckBox showAlbumartCheckBox = (CheckBox) rootView
                            .findViewById(R.id.albumartcheckbox);
                    showAlbumartCheckBox
                            .setOnCheckedChangeListener(new OnCheckedChangeListener() {

                                @Override
                                public void onCheckedChanged(CompoundButton buttonView,
                                                             boolean isChecked) {
                                    ((wa41) getActivity())
                                            .showAlbumArt(isChecked);

                                }
                            });

                    SeekBar AlbumArtOpacity = (SeekBar) rootView
                            .findViewById(R.id.albumartopacity);
                    AlbumArtOpacity
                            .setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {

                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {

                                }

                                // Fires on every step of a drag, so the preview opacity follows
                                // the thumb live rather than only on release.
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress,
                                                              boolean fromUser) {
                                    ((wa41) getActivity())
                                            .setAlbumArtOpacity(progress);

                                }
                            });


                } else {
                    rootView = inflater.inflate(R.layout.textwid, container, false);
                    CheckBox titleBold = (CheckBox) rootView
                            .findViewById(R.id.titlebold);
                    CheckBox titleItalic = (CheckBox) rootView
                            .findViewById(R.id.titleitalic);
                    Spinner textFont = (Spinner) rootView
                            .findViewById(R.id.textFont);
                    titleBold
                            .setOnCheckedChangeListener(new OnCheckedChangeListener() {

                                @Override
                                public void onCheckedChanged(CompoundButton buttonView,
                                                             boolean isChecked) {
                                    ((wa41) getActivity()).boldTitle(isChecked);
                                }
                            });
                    titleItalic
                            .setOnCheckedChangeListener(new OnCheckedChangeListener() {

                                @Override
                                public void onCheckedChanged(CompoundButton buttonView,
                                                             boolean isChecked) {
                                    ((wa41) getActivity()).italicTitle(isChecked);
                                }
                            });
                    textFont.setOnItemSelectedListener(new OnItemSelectedListener() {

                        public void onItemSelected(AdapterView<?> parent, View view,
                                                   int position, long id) {
                            ((wa41) getActivity()).changeTextFont(position);
                        }

                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                    Spinner otherSize = (Spinner) rootView
                            .findViewById(R.id.othersize);
                    final Spinner title_size = (Spinner) rootView
                            .findViewById(R.id.titleSize);
                    // Index 2 is the default because the size methods subtract 2, so it maps to
                    // offset 0: title 14 and artist 13. The selection is set before the listeners
                    // are attached.
                    title_size.setSelection(2);
                    otherSize.setSelection(2);
                    title_size
                            .setOnItemSelectedListener(new OnItemSelectedListener() {

                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view,
                                                           int position, long id) {
                                    ((wa41) getActivity())
                                            .changeTitleTextSize(position);

                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                    otherSize
                            .setOnItemSelectedListener(new OnItemSelectedListener() {

                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view,
                                                           int position, long id) {
                                    ((wa41) getActivity())
                                            .changeOtherTextSize(position);

                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                    CheckBox italic_other = (CheckBox) rootView
                            .findViewById(R.id.italicother);
                    CheckBox bold_other = (CheckBox) rootView
                            .findViewById(R.id.boldother);

                    italic_other
                            .setOnCheckedChangeListener(new OnCheckedChangeListener() {

                                @Override
                                public void onCheckedChanged(CompoundButton buttonView,
                                                             boolean isChecked) {
                                    ((wa41) getActivity()).italicOther(isChecked);

                                }
                            });
                    bold_other
                            .setOnCheckedChangeListener(new OnCheckedChangeListener() {

                                @Override
                                public void onCheckedChanged(CompoundButton buttonView,
                                                             boolean isChecked) {
                                    ((wa41) getActivity()).boldOther(isChecked);

                                }
                            });

                }

                return rootView;
            }
        }

        /**
         * Inner, not static, because getPageTitle calls the outer fragment's getString. Page
         * position 0 becomes section 1 (text) and position 1 becomes section 2 (album art).
         */
        public class WidgetSettingSectionAdapter extends FragmentPagerAdapter {

            public WidgetSettingSectionAdapter(FragmentManager fm) {
                super(fm);
            }

            @Override
            public Fragment getItem(int position) {
                // getItem is called to instantiate the fragment for the given page.
                Fragment fragment = new WidgetSettingSection();
                Bundle args = new Bundle();
                args.putInt(WidgetSettingSection.ARG_SECTION_NUMBER, position + 1);
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                // Must stay in step with the two cases in getPageTitle and with the section
                // numbers that onCreateView checks.
                return 2;

            }

            @Override
            public CharSequence getPageTitle(int position) {
                Locale l = Locale.getDefault();
                switch (position) {
                    case 0:
                        return (getString(R.string.text)).toUpperCase(l);
                    case 1:
                        return (getString(R.string.other)).toUpperCase(l);
                }
                // Reached only for positions outside 0 and 1, which getCount never produces.
                return null;
            }

            @Override
            public int getItemPosition(final Object item) {
                // POSITION_NONE makes the pager treat every page as removed on a data-set change,
                // so pages are rebuilt instead of reused.
                return PagerAdapter.POSITION_NONE;
            }
        }
    }

    /**
     * Starts from 14 each time, so changes never accumulate. Position 0 gives 14 + (0 - 2) = 12,
     * position 2 gives 14 and position 5 gives 17. The nested page class can call this private
     * method because it is declared inside wa41.
     */
    private void changeTitleTextSize(int position) {
        textSize = 14;
        position = position - 2;
        textSize = textSize + position;
        titleView.setTextSize(textSize);

    }

    /**
     * Uses the same scheme with base 13: position 0 gives 11, position 2 gives 13 and position 4
     * gives 15.
     */
    private void changeOtherTextSize(int position) {
        otherTextSize = 13;
        position = position - 2;
        otherTextSize = otherTextSize + position;
        artistView.setTextSize(otherTextSize);

    }

}
