/*
 * Robolectric tests for the four home-screen widget sizes and their configuration activities.
 * play() starts two songs and leaves the fields app and host set for every test; end() calls
 * stop() after each one. Each test creates widgets on the shadowed AppWidgetManager, clicks views
 * on them or controls in a configuration activity, and then reads the widget views back through
 * host.getViewFor. Each step that expects the widgets to have changed first calls run(900). The
 * Host shadow makes partial updates land on the views that are already shown.
 */
package com.galreria.musicplayer.free;

import android.app.*;
import android.appwidget.AppWidgetManager;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.*;
import android.view.*;
import android.widget.*;

import com.galreria.musicplayer.free.util.mHandler;
import com.galreria.musicplayer.free.wd.*;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.ArrayList;
import java.util.function.Predicate;

import static com.galreria.musicplayer.free.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WidgetTest.NoWallpaper.class, WidgetTest.Host.class})
public class WidgetTest {

    @Implements(WallpaperManager.class)
    public static class NoWallpaper {
    }

    /** The host merges a partial update into the widget's views, as the system does. */
    @Implements(AppWidgetManager.class)
    public static class Host extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int id, RemoteViews views) {
            // Applies only the actions in the partial RemoteViews onto the view already shown for
            // this widget, so anything an earlier update set stays in place.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
        }
    }

    Application app;
    ShadowAppWidgetManager host;

    @After
    public void end() {
        stop();
    }

    /** Two songs playing, as a row tap starts them once the service runs; taps come more than 350 ms apart. */
    @Before
    public void play() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Media.grant();
        send(MuService.ACTION_REF); // the service has loaded its stored queue before the user taps a song
        host = shadowOf(AppWidgetManager.getInstance(app));
        // Each full update is inflated afresh, as the host does after a restart.
        host.setAlwaysRecreateViewsDuringUpdate(true);
        ArrayList<Song> songs = new ArrayList<>();
        for (String t : new String[]{"Alpha", "Beta"}) {
            File f = Media.song(t + ".wav", 60, t, "Band " + t);
            songs.add(new Song(0, f.getPath(), t, "Band " + t, "Album", "60000", 1L, 1L, "Rock", "Music", f.getParent(), 0));
        }
        // Playback starts at index 0, so "Alpha" by "Band Alpha" is the song each test sees first.
        new mHandler(app).startPlayback(0, songs);
        run(900);
    }

    <T extends View> T view(int widget, int id) {
        return host.getViewFor(widget).findViewById(id);
    }

    String text(int widget, int id) {
        return ((TextView) view(widget, id)).getText().toString();
    }

    Spanned spans(int widget) {
        return (Spanned) ((TextView) view(widget, R.id.title)).getText();
    }

    int image(int widget, int id) {
        // Gives the drawable resource the image was created from, so callers compare the result
        // with R.drawable ids.
        return shadowOf(((ImageView) view(widget, id)).getDrawable()).getCreatedFromResId();
    }

    void tap(int widget, int id) {
        view(widget, id).performClick();
        run(900);
    }

    // Depth-first, pre-order search. A view that matches is returned before its children are
    // tried, the first match in child order wins, and the result is null when nothing matches.
    static View find(View v, Predicate<View> p) {
        for (int i = 0; !p.test(v) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null)
                return f;
        }
        return p.test(v) ? v : null;
    }

    <T extends Activity> T configure(Class<T> c, int widget) {
        // Launches the activity the way a launcher does, with ACTION_APPWIDGET_CONFIGURE and the
        // widget id as an extra; setup() takes it through create, start and resume.
        T a = Robolectric.buildActivity(c, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClassName(app, c.getName()).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)).setup().get();
        Media.idle(100);
        return a;
    }

    void press(Activity a, int label) {
        // Finds the button by its label text, so a label that is not on screen throws a
        // NullPointerException from performClick.
        find(a.getWindow().getDecorView(), v -> v instanceof Button && a.getString(label).equals(((Button) v).getText())).performClick();
    }

    /** Opens a colour row's dialog, types the colour and presses OK. */
    void pick(Activity a, int swatch, int color) {
        ImageView s = a.findViewById(swatch);
        ((View) s.getParent()).performClick();
        ColorPickerDialog d = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(d.getWindow().getDecorView(), v -> v instanceof EditText)).setText(String.format("#%08X", color));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Media.idle(0);
        // Checks that the swatch in the activity shows the colour the dialog accepted.
        assertEquals(color, ((ColorDrawable) s.getDrawable()).getColor());
    }

    @Test
    public void eachWidgetShowsTheSongAndItsButtonsControlPlayback() {
        int[] w = {host.createWidget(w22.class, R.layout.widget_2x2), host.createWidget(w41.class, R.layout.widget_4x1),
                host.createWidget(w42.class, R.layout.widget_4x2), host.createWidget(w44.class, R.layout.widget_4x4)};
        run(900);
        for (int id : w) {
            assertEquals("Alpha", text(id, R.id.title));
            assertEquals("Band Alpha", text(id, R.id.oth));
            assertNotNull(((ImageView) view(id, R.id.albumart)).getDrawable());
            assertEquals(R.drawable.widpause, image(id, R.id.playpause));
        }
        // Next is tapped on the 4x4 widget but checked on the 2x2 one, which shows that one
        // control updates every widget.
        tap(w[3], R.id.next);
        assertEquals("Beta", text(w[0], R.id.title));
        // Pausing from one widget must switch the play/pause icon on another widget to widplay.
        tap(w[1], R.id.playpause);
        assertEquals(R.drawable.widplay, image(w[2], R.id.playpause));
        tap(w[2], R.id.shuffle);
        // A single repeat tap is expected to give repeat-one, shown as repeatsingle.
        tap(w[1], R.id.repeat);
        assertEquals(R.drawable.shuffleon, image(w[3], R.id.shuffle));
        assertEquals(R.drawable.repeatsingle, image(w[2], R.id.repeat));
        tap(w[0], R.id.previous);
        assertEquals("Alpha", text(w[2], R.id.title));

        view(w[0], R.id.albumart).performClick();
        view(w[1], R.id.relativeLayout).performClick();
        // getNextStartedActivity removes each intent it returns, so two calls check both clicks in
        // the order they were made.
        for (int i = 0; i < 2; i++)
            assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void configuringSavesTheStyleAndTheWidgetWearsIt() {
        int id = host.createWidget(w42.class, R.layout.widget_4x2);
        run(900);
        wa42 a = configure(wa42.class, id);
        assertEquals("Alpha", ((TextView) a.findViewById(R.id.title)).getText().toString());
        // Font index 2 and size index 4 are expected to reach the widget as monospace and 20 sp,
        // as checked further down.
        a.findViewById(R.id.titlebold).performClick();
        ((Spinner) a.findViewById(R.id.textFont)).setSelection(2);
        ((Spinner) a.findViewById(R.id.titleSize)).setSelection(4);
        ((SeekBar) a.findViewById(R.id.albumartopacity)).setProgress(128);
        Media.idle(100);
        // Progress 128 is expected to show as alpha 0.5 in the preview and as image alpha 128 on
        // the widget.
        assertEquals(0.5f, a.findViewById(R.id.albumart).getAlpha(), 0);
        pick(a, R.id.selectedTextColor, Color.RED);
        pick(a, R.id.backgroundColorView, 0x80000080);
        pick(a, R.id.iconColorView, Color.GREEN);
        press(a, R.string.done);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // Settings are stored in the "cinf" preferences under the widget id followed by the
        // setting name, for example "5isTitleBold" for widget 5.
        assertTrue(app.getSharedPreferences("cinf", Context.MODE_PRIVATE).getBoolean(id + "isTitleBold", false));

        run(900);
        assertEquals(Typeface.BOLD, spans(id).getSpans(0, 5, StyleSpan.class)[0].getStyle());
        TextView title = view(id, R.id.title);
        assertEquals(Color.RED, title.getCurrentTextColor());
        // Dividing the pixel size by scaledDensity turns it back into sp.
        assertEquals(20f, title.getTextSize() / app.getResources().getDisplayMetrics().scaledDensity, 0.01);
        assertEquals("monospace", spans(id).getSpans(0, 5, TypefaceSpan.class)[0].getFamily().toLowerCase());
        assertEquals(0x80000080, ((ColorDrawable) view(id, R.id.relativeLayout).getBackground()).getColor());
        // The icon colour must arrive as an SRC_ATOP colour filter on the button images.
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP), ((ImageView) view(id, R.id.next)).getColorFilter());
        assertEquals(128, ((ImageView) view(id, R.id.albumart)).getImageAlpha());

        // A second configuration is cancelled, which must give RESULT_CANCELED.
        wa22 c = configure(wa22.class, host.createWidget(w22.class, R.layout.widget_2x2));
        press(c, R.string.cancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
        int small = host.createWidget(w41.class, R.layout.widget_4x1);
        run(900);
        wa41 d = configure(wa41.class, small);
        d.findViewById(R.id.albumartcheckbox).performClick();
        press(d, R.string.done);
        run(900);
        assertEquals(View.GONE, view(small, R.id.albumart).getVisibility());
    }

    /** Two 4x2 widgets, each with its own saved style, through updates, pause, shuffle and next. */
    @Test
    public void eachWidgetKeepsItsOwnStyle() {
        // The second widget is expected to get the next id; the assertion below checks this,
        // because the preferences are written before that widget exists.
        int styled = host.createWidget(w42.class, R.layout.widget_4x2), plain = styled + 1;
        app.getSharedPreferences("cinf", Context.MODE_PRIVATE).edit().putBoolean(styled + "isTitleBold", true)
                .putBoolean(styled + "isTitleItalic", true).putInt(styled + "fontType", 1)
                .putBoolean(styled + "isAlbumArtVisible", false).putInt(plain + "albumArtOpacity", 128).apply();
        assertEquals(plain, host.createWidget(w42.class, R.layout.widget_4x2));
        String[] after = {"Alpha", "Alpha", "Alpha", "Beta"};
        // A 0 entry means no tap, so the first round checks the state before anything is clicked;
        // pause and shuffle keep "Alpha" showing and next moves to "Beta".
        int[] taps = {0, R.id.playpause, R.id.shuffle, R.id.next};
        for (int i = 0; i < taps.length; i++) {
            if (taps[i] != 0)
                view(plain, taps[i]).performClick();
            run(900);
            assertEquals(after[i], text(styled, R.id.title));
            // Two style spans means both bold and italic are applied.
            assertEquals(2, spans(styled).getSpans(0, 5, StyleSpan.class).length);
            // A fontType of 1 is expected to give a serif title.
            assertEquals("serif", spans(styled).getSpans(0, 5, TypefaceSpan.class)[0].getFamily().toLowerCase());
            assertEquals(View.GONE, view(styled, R.id.albumart).getVisibility());
            assertEquals(after[i], text(plain, R.id.title));
            assertEquals(View.VISIBLE, view(plain, R.id.albumart).getVisibility());
            assertEquals(128, ((ImageView) view(plain, R.id.albumart)).getImageAlpha());
        }
    }
}
