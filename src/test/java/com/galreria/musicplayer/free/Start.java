package com.galreria.musicplayer.free;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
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

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): does the user's and the phone's part only. It puts the audio and
 * video files of -Dmusic=FOLDER on the device's storage, grants the permissions the manifest asks
 * for, starts the launcher activity (or, with -Dopen=FILE, sends the VIEW intent a file manager
 * would), runs the main looper and background work for -Dseconds, prints the screen's visible text
 * and writes a screenshot to -Dshot (default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // the phone's free space: Robolectric reports none unless told
        org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        String folder = System.getProperty("music");
        File[] given = folder == null ? new File[0] : new File(folder).listFiles();
        for (File f : given != null ? given : new File[0]) {
            if (f.isFile() && mimeOf(f) != null)
                Files.copy(f.toPath(), new File(music, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Intent intent;
        String open = System.getProperty("open");
        if (open != null) {
            File source = new File(open);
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
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        if (target == null) {
            System.out.println("No activity answers " + intent);
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(target.activityInfo.name);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        createSurfaces(activity.getWindow().getDecorView());
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 3);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
        }
        Activity shown = activity;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null && next.getComponent() != null) {
            System.out.println("Started: " + next.getComponent().getShortClassName());
        }
        View root = shown.getWindow().getDecorView();
        System.out.println("== " + cls.getSimpleName() + (shown.isFinishing() ? " (finished)" : ""));
        printText(root);
        if (!shadowOf(app).getShownToasts().isEmpty())
            System.out.println("Toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File shot = new File(System.getProperty("shot", System.getProperty("basedir") + "/target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + shot);
    }

    static String mimeOf(File f) {
        String name = f.getName();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return type != null && (type.startsWith("audio/") || type.startsWith("video/")) ? type : null;
    }

    /** The window's surfaces are created once it shows: SurfaceHolder callbacks hear of it. */
    static void createSurfaces(View view) {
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
        int at = new String(b, StandardCharsets.ISO_8859_1).indexOf("mvhd");
        if (at < 0)
            return 0;
        ByteBuffer m = ByteBuffer.wrap(b, at + 4, b.length - at - 4);
        boolean v1 = m.get() == 1;
        m.position(m.position() + 3 + (v1 ? 16 : 8));
        long scale = m.getInt() & 0xFFFFFFFFL, length = v1 ? m.getLong() : m.getInt() & 0xFFFFFFFFL;
        return (int) (length * 1000 / scale);
    }

    static void printText(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printText(((ViewGroup) view).getChildAt(i));
    }
}
