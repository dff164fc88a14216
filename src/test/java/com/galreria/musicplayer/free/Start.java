/*
 * A command-line run, written as a Robolectric test, that acts as the user and the phone around
 * the app and reports what ends up on screen. start() prepares storage and permissions, builds
 * either a launcher or a VIEW intent, and passes it to open(). open() resolves the intent, builds
 * the activity, fires its surfaces' callbacks and records it in the shared static list opened.
 * top() picks the visible screen from that list, so open() must have succeeded before tap() or the
 * final report can use it. views() lists the visible tree, parents first, for both tapping and
 * printing. mimeOf() decides which files count as media, and mp4Duration() feeds a video's length
 * to the shadow MediaPlayer.
 */
package com.galreria.musicplayer.free;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): does the user's and the phone's part only. It puts the audio and
 * video files of -Dmusic=FOLDER on the device's storage, grants the permissions the manifest asks
 * for, starts the launcher activity (or, with -Dopen=FILE, sends the VIEW intent a file manager
 * would), runs the main looper, background work and MuService (Phone) for -Dseconds, then makes the
 * taps of -Dtap="A|B" (each followed by the screen it opens and -Dseconds more), prints the top
 * screen's visible text and writes a screenshot to -Dshot (default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Every permission the manifest requests is granted up front, so no runtime permission
        // check stops the screens.
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // the phone's free space: Robolectric reports none unless told
        org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        String folder = System.getProperty("music");
        // listFiles() returns null for a path that is not a directory, hence the guard in the
        // loop; only plain files with an audio or video type are copied into Music.
        File[] given = folder == null ? new File[0] : new File(folder).listFiles();
        for (File f : given != null ? given : new File[0]) {
            if (f.isFile() && mimeOf(f) != null)
                Files.copy(f.toPath(), new File(music, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Intent intent;
        String open = System.getProperty("open");
        if (open != null) {
            File source = new File(open);
            // The file is placed under Download on the device, and the intent points there even
            // when the source is not a file, as a file manager's would.
            File onDevice = new File(Environment.getExternalStorageDirectory(), "Download/" + source.getName());
            onDevice.getParentFile().mkdirs();
            if (source.isFile())
                Files.copy(source.toPath(), onDevice.toPath(), StandardCopyOption.REPLACE_EXISTING);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(onDevice), mimeOf(source));
            // Robolectric's MediaPlayer plays nothing by itself: tell it the video's length.
            if (mimeOf(source).startsWith("video/"))
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(intent.getDataString()),
                        new ShadowMediaPlayer.MediaInfo(mp4Duration(onDevice), 0));
        } else {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        if (open(intent) == null) {
            System.out.println("No activity answers " + intent);
            return;
        }
        // Long.getLong reads the system property and falls back to 3, so the default wait is 3000
        // ms per phase.
        long ms = 1000L * Long.getLong("seconds", 3);
        Phone.run(ms);
        // With no tap property the split yields one empty string, which the loop skips.
        for (String tap : System.getProperty("tap", "").split("\\|")) {
            if (tap.isEmpty())
                continue;
            System.out.println((tap(tap) ? "Tapped: " : "No view: ") + tap);
            Phone.pump(); // a song the tap plays reaches the service before its screen binds to it
            // Every activity the tap started is opened in turn; an intent that no app activity
            // answers is only printed.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
                if (open(next) == null)
                    System.out.println("Started: " + next);
            Phone.run(ms);
        }
        // Intents started during the last wait are printed but not opened, so the report shows the
        // screen the last tap left.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
            System.out.println("Started: " + next);
        Activity shown = top();
        View root = shown.getWindow().getDecorView();
        // "(finished)" appears when every later screen was finishing and top() fell back to the
        // first one opened.
        System.out.println("== " + shown.getClass().getSimpleName() + (shown.isFinishing() ? " (finished)" : ""));
        for (View v : views(root, new ArrayList<>()))
            if (v instanceof TextView && ((TextView) v).getText().length() > 0)
                System.out.println(((TextView) v).getText());
        if (!shadowOf(app).getShownToasts().isEmpty())
            System.out.println("Toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // A view that was never laid out has zero size, and createBitmap rejects a zero width or
        // height, hence the minimum of 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File shot = new File(System.getProperty("shot", System.getProperty("basedir") + "/target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + shot);
        Phone.stop();
    }

    /**
     * Every activity open() built, in order; it is never cleared, so it spans all taps of the run.
     */
    static List<Activity> opened = new ArrayList<>();

    /** Starts the app's activity that answers the intent (null: none), as the phone would. */
    static Activity open(Intent intent) throws Exception {
        // Flags 0 resolve against the app's manifest; null means no activity answers and the
        // caller reports it.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (target == null)
            return null;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(target.activityInfo.name);
        // setup() drives the activity through create, start, resume and visible before surfaces
        // are created.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Surfaces are created after setup() so callbacks the activity registered while being
        // created hear of them.
        createSurfaces(activity.getWindow().getDecorView());
        opened.add(activity);
        return activity;
    }

    /** The screen on top: the last one opened that is not finishing (else the first). */
    static Activity top() {
        // The loop stops before index 0, so the first screen is returned even when it is
        // finishing, e.g. [Main, Player finishing] gives Main; an empty list throws.
        for (int i = opened.size() - 1; i > 0; i--)
            if (!opened.get(i).isFinishing())
                return opened.get(i);
        return opened.get(0);
    }

    /**
     * The user's tap on the shown view whose text or description is label (ignoring case; one on
     * the screen first), else on the toolbar's menu item of that title. False: nothing matches.
     */
    static boolean tap(String label) {
        Activity activity = top();
        View hit = null;
        MenuItem item = null;
        for (View v : views(activity.getWindow().getDecorView(), new ArrayList<>())) {
            // A non-text view matches only by content description; equalsIgnoreCase returns false
            // for the null passed for such views.
            if (label.equalsIgnoreCase(v instanceof TextView ? ((TextView) v).getText().toString() : null)
                    || label.equalsIgnoreCase(String.valueOf(v.getContentDescription())))
                hit = hit == null || !hit.getGlobalVisibleRect(new Rect()) ? v : hit;
            // Every toolbar's menu is searched, and the last item with that title wins.
            for (int i = 0; v instanceof Toolbar && i < ((Toolbar) v).getMenu().size(); i++)
                if (label.equalsIgnoreCase(String.valueOf(((Toolbar) v).getMenu().getItem(i).getTitle())))
                    item = ((Toolbar) v).getMenu().getItem(i);
        }
        // the tap lands on the innermost clickable view holding the text, or on a list's row
        while (hit != null && !hit.isClickable() && hit.getParent() instanceof View && !(hit.getParent() instanceof AdapterView))
            hit = (View) hit.getParent();
        // The walk up stops below an AdapterView, so hit is then a row and gets an item click with
        // its own position and adapter id, as a tap on a list row would.
        if (hit != null && hit.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) hit.getParent();
            int position = list.getPositionForView(hit);
            list.performItemClick(hit, position, list.getItemIdAtPosition(position));
        } else if (hit != null)
            hit.performClick();
        else if (item != null)
            activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        return hit != null || item != null;
    }

    static String mimeOf(File f) {
        String name = f.getName();
        // The extension is taken after the last dot and lowercased; a name with no dot uses the
        // whole name.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        // Any other type returns null, which keeps non-media files out of the music folder.
        return type != null && (type.startsWith("audio/") || type.startsWith("video/")) ? type : null;
    }

    /** The window's surfaces are created once it shows: SurfaceHolder callbacks hear of it. */
    static void createSurfaces(View view) {
        // Unlike views(), this walks invisible views too, so a hidden SurfaceView still has its
        // surface created.
        if (view instanceof SurfaceView)
            for (SurfaceHolder.Callback c : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks())
                c.surfaceCreated(((SurfaceView) view).getHolder());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                createSurfaces(((ViewGroup) view).getChildAt(i));
    }

    /** Milliseconds from an MP4's movie header (mvhd: version, flags, times, timescale, duration). */
    static int mp4Duration(File f) throws IOException {
        byte[] b = Files.readAllBytes(f.toPath());
        // ISO-8859-1 maps each byte to exactly one char, so the index found equals the byte
        // offset; only the first "mvhd" is used.
        int at = new String(b, StandardCharsets.ISO_8859_1).indexOf("mvhd");
        if (at < 0)
            return 0;
        // The buffer starts just after the four tag bytes, at the header's version byte.
        ByteBuffer m = ByteBuffer.wrap(b, at + 4, b.length - at - 4);
        boolean v1 = m.get() == 1;
        // This skips the 3 flag bytes and the creation and modification times: 16 bytes in version
        // 1, 8 in version 0.
        m.position(m.position() + 3 + (v1 ? 16 : 8));
        // The timescale is read as unsigned 32 bits; the duration is 64 bits in version 1, else
        // unsigned 32 bits.
        long scale = m.getInt() & 0xFFFFFFFFL, length = v1 ? m.getLong() : m.getInt() & 0xFFFFFFFFL;
        // Units are converted to milliseconds: timescale 600 and length 36000 give 36000 * 1000 /
        // 600 = 60000.
        return (int) (length * 1000 / scale);
    }

    /** The views shown (visible, in visible parents), parents first. */
    static List<View> views(View view, List<View> out) {
        // A view that is not VISIBLE drops its whole subtree, since its children cannot be seen
        // either.
        if (view.getVisibility() != View.VISIBLE)
            return out;
        out.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            views(((ViewGroup) view).getChildAt(i), out);
        return out;
    }
}
