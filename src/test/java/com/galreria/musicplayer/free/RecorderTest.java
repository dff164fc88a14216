/*
 * Checks the Recordings tab against real files in the recordings folder and rows in the recp
 * provider. Tests seed recordings with saved, open MainActivity on its last page, then act through
 * the tab's static views, its dialogs and the overflow popup. Results are read from toasts,
 * rendered rows, started intents and the files themselves. record relies on open having run, since
 * it clicks the tab's static buttons, and it lets real time pass for the recording span rather
 * than advancing the scheduler.
 */
package com.galreria.musicplayer.free;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.galreria.musicplayer.free.cp.recp;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

/** The Recordings tab of MainActivity: record, discard, play, rename, share, delete, reload. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    MainActivity main;
    File folder;

    @Before
    public void grant() {
        Media.grant();
        // Recording needs the microphone permission as well as the media one; the permission test
        // denies it again.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The folder the tab saves to, which the tests check file by file.
        folder = new File(Environment.getExternalStorageDirectory(), "Galreria Music Player/Recordings");
    }

    void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Recordings tab is the pager's last page.
        main.viewPager.setCurrentItem(main.viewPager.getAdapter().getCount() - 1);
        Media.idle(500);
    }

    /** Records a bit over a second of silence with a pause, then taps stop or discard. */
    void record(View end) throws Exception {
        // Three 700 ms real-time sleeps with pause clicked after the first two give record, pause,
        // resume, record, about 1.4 s captured; the 60 ms idle then runs main-thread work before
        // the end button.
        RecFragment.startRec.performClick();
        for (int i = 0; i < 3; i++) {
            Thread.sleep(700);
            if (i < 2)
                RecFragment.pauseRec.performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        end.performClick();
        Media.idle(500);
    }

    /** A recording as Save leaves it: its file and its row. */
    File saved(String name) throws Exception {
        // A one-second WAV plus the row Save writes; the duration is in milliseconds, stored as a
        // string.
        File file = Media.wav(new File(folder, name + ".wav"), 1);
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("location", file.getPath());
        cv.put("duration", "1000");
        app().getContentResolver().insert(recp.CONTENT_URI, cv);
        return file;
    }

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    View row(int i) {
        return RecFragment.listView.getAdapter().getView(i, null, RecFragment.listView);
    }

    List<String> rows() {
        List<String> names = new ArrayList<>();
        // An adapter not yet set yields no rows rather than failing.
        for (int i = 0; RecFragment.listView.getAdapter() != null && i < RecFragment.listView.getCount(); i++)
            names.add(((TextView) row(i).findViewById(R.id.name)).getText().toString());
        return names;
    }

    /** Taps a dialog button; returns the dialog's message. */
    String answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        Media.idle(300);
        // The message is read after the click, from the dialog object held since before it.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Taps a row's overflow button, then the item in the popup window it shows. */
    void menu(String name, int item) {
        main.RecMoOpt.onClick(row(rows().indexOf(name)).findViewById(R.id.moOpt));
        // The popup is the most recently added root view; its first children are followed down to
        // the ListView holding the menu items.
        WindowManagerGlobal g = WindowManagerGlobal.getInstance();
        View v = g.getRootView(g.getViewRootNames()[g.getViewRootNames().length - 1]);
        while (!(v instanceof ListView))
            v = ((ViewGroup) v).getChildAt(0);
        ListView list = (ListView) v;
        // Items are matched by id rather than position, so the menu's order does not matter.
        for (int i = 0; i < list.getCount(); i++)
            if (((MenuItem) list.getItemAtPosition(i)).getItemId() == item)
                list.performItemClick(null, i, 0);
        Media.idle(300);
    }

    @Test
    public void recordPauseStopSavesNumberedWavFiles() throws Exception {
        open();
        record(RecFragment.stopRec);
        // Names count up from 001 in the folder.
        assertEquals("Voice 001 has been saved", getTextOfLatestToast());
        record(RecFragment.stopRec);
        assertEquals("Voice 002 has been saved", getTextOfLatestToast());
        assertTrue(rows().containsAll(asList("Voice 001", "Voice 002")) && rows().size() == 2);
        // The pattern accepts any length from 1 to 9 seconds.
        assertTrue(((TextView) row(0).findViewById(R.id.dur)).getText().toString().matches("0:0[1-9]"));
        // a 44.1 kHz mono 16-bit PCM WAV header with the sizes of the file and its data
        File wav = new File(folder, "Voice 002.wav");
        // The header is 44 bytes and the rest is sample data. The RIFF size is 36 + data, the file
        // length minus 8, and the fmt chunk is 16 bytes: PCM (1), one channel, 44100 Hz, byte rate
        // 44100 × 1 × 2 = 88200, block align 2, 16 bits.
        int data = (int) wav.length() - 44;
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        assertArrayEquals(h.array(), Arrays.copyOf(Files.readAllBytes(wav.toPath()), 44));
        // 88200 data bytes is one second at that rate, the least the two 700 ms recording spans
        // give.
        assertTrue(data >= 88200 && new File(folder, "Voice 001.wav").length() > 88200);
    }

    @Test
    public void discardAsksThenSavesNothing() throws Exception {
        open();
        record(RecFragment.discardRec);
        // The positive button confirms the discard after the dialog has shown its warning.
        assertEquals(main.getString(R.string.recordingWillBeCancelled), answer(AlertDialog.BUTTON_POSITIVE));
        assertFalse(((RecFragment) main.getFragment()).getRec());
        assertEquals(0, folder.list().length);
        assertEquals(0, rows().size());
    }

    @Test
    public void tapOrMenuPlayOpensMiniPlayer() throws Exception {
        File file = saved("Voice 001");
        open();
        RecFragment.listView.performItemClick(null, 0, 0);
        Intent play = shadowOf(main).getNextStartedActivity();
        // The mini player receives the file as a URI string.
        assertEquals(file.toURI().toString(), play.getStringExtra("file"));
        menu("Voice 001", R.id.action_play);
        assertEquals(play.getStringExtra("file"), shadowOf(main).getNextStartedActivity().getStringExtra("file"));
        MiniPlayer player = Robolectric.buildActivity(MiniPlayer.class, play).setup().get();
        assertEquals("Voice 001", ((TextView) player.findViewById(R.id.songName)).getText().toString());
    }

    void rename(String to) {
        menu("Voice 001", R.id.action_rename);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText(to);
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void renameChecksTheNameThenRenamesFileAndRow() throws Exception {
        saved("Voice 002");
        File first = saved("Voice 001");
        open();
        rename("Voice 001");
        // Renaming a recording to its own name is ignored without a toast.
        assertNull(getTextOfLatestToast());
        rename("");
        assertEquals(main.getString(R.string.invalidname), getTextOfLatestToast());
        rename("Voice 002");
        assertEquals(main.getString(R.string.nameAlreadyInUse), getTextOfLatestToast());
        // A refused name leaves the file where it was.
        assertTrue(first.exists());
        rename("Interview");
        assertEquals("Voice 001 renamed to Interview", getTextOfLatestToast());
        assertTrue(!first.exists() && new File(folder, "Interview.wav").exists());
        assertTrue(rows().containsAll(asList("Interview", "Voice 002")));
    }

    @Test
    public void shareSendsTheFileUriAndDeleteRemovesFileAndRow() throws Exception {
        File file = saved("Voice 001");
        open();
        menu("Voice 001", R.id.action_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, whose stream is the file's URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        menu("Voice 001", R.id.action_delete);
        assertEquals("Delete Voice 001?", answer(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Voice 001 deleted", getTextOfLatestToast());
        assertFalse(file.exists());
        assertEquals(0, rows().size());
    }

    @Test
    public void microphonePromptAnswerReachesTheTab() throws Exception {
        // Denied first, so opening the tab asks for the microphone and shows no rows.
        shadowOf(app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        saved("Voice 001");
        open();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(asList(Manifest.permission.RECORD_AUDIO), asList(asked.requestedPermissions));
        assertEquals(0, rows().size());
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The grant is passed through MainActivity, which must hand it on to the tab so its rows
        // load.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Media.idle(500);
        assertEquals(asList("Voice 001"), rows());
        assertNull(getTextOfLatestToast());
    }

    @Test
    public void reloadDropsRecordingsWhoseFileIsGoneAndNumbersAfterTheHighestLeft() throws Exception {
        // Voice 012 keeps its row but loses its file; the reload drops it, so numbering continues
        // from 009 as 010.
        saved("Voice 009");
        assertTrue(saved("Voice 012").delete());
        open();
        assertEquals(asList("Voice 009"), rows());
        record(RecFragment.stopRec);
        assertEquals("Voice 010 has been saved", getTextOfLatestToast());
    }

    @Test
    public void saveKeepsARecordingFileThatHasNoRow() throws Exception {
        // A file without a row holds the name Voice 001; saving must skip to 002 and leave that
        // file's size unchanged.
        File kept = Media.wav(new File(folder, "Voice 001.wav"), 1);
        long size = kept.length();
        open();
        record(RecFragment.stopRec);
        assertEquals("Voice 002 has been saved", getTextOfLatestToast());
        assertEquals(size, kept.length());
    }
}
