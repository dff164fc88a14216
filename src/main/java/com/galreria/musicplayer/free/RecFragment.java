/*
 * Records microphone audio with the BASS library into a growing in-memory WAV buffer, saves
 * finished takes as numbered .wav files in external storage, and lists the saved takes from the
 * recp content provider. The fragment hosts a two-page pager of RFragment pages: one holds the
 * recording list, the other the record, pause, stop and discard buttons with a level bar and a
 * clock. Those pages store their views in static fields of RecFragment and call back into it
 * through mainActivity.getFragment(), so the recorder page must be built before the recording
 * methods animate those views. Permission checks gate onLoadContent, which creates the folder,
 * starts the cursor loader and opens the recording device; a take then flows from startRecording
 * through RecordingCallback into recbuf, and on to stopRecording and Save. A counter in the "cinf"
 * preferences holds the last "Voice NNN" number used, and the checkRecordedCount and checkSaveNo
 * tasks rebuild it from the provider rows.
 */
package com.galreria.musicplayer.free;

import android.Manifest;
import android.animation.Animator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galreria.musicplayer.free.cp.recp;
import com.galreria.musicplayer.free.util.AsyncTask;
import com.galreria.musicplayer.free.util.Utilities;
import com.galreria.musicplayer.free.view.DCV;
import com.galreria.musicplayer.free.view.SlidingTabLayout;
import com.galreria.musicplayer.free.view.vProgressBar;
import com.galreria.musicplayer.free.view.vvp;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.un4seen.bass.BASS;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Locale;

/**
 * setRetainInstance(true) in onCreate keeps this instance across activity recreation, so the BASS
 * handles, recbuf and the posted timer outlive a rotation while the page views are rebuilt.
 */
public class RecFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    vvp viewPager;
    SlidingTabLayout mSlidingTabLayout;
    View view;
    /**
     * chan is the BASS stream made from the last finished take, rchan the live recording channel;
     * each is 0 when there is none, and both the timer and startRecording test for that.
     */
    int chan, rchan;
    RecSectionAdapter mRecSectionAdapter;
    recvadap RecordingsAdapter;
    /**
     * Little-endian direct buffer holding the whole WAV file: the 44-byte header first, then the
     * PCM blocks appended by RecordingCallback; it is swapped for a larger copy whenever it fills.
     */
    ByteBuffer recbuf;
    /**
     * recLocation is the file chosen from the row popup menu; recordingsFolder is set by
     * onLoadContent and must be set before Save or renameFile build paths from it.
     */
    File recLocation, recordingsFolder;
    /**
     * FREQ and CHANS feed both BASS_RecordStart and the WAV header, so the two always describe the
     * same format.
     */
    final int FREQ = 44100;
    int CHANS = 1;
    /**
     * Also the headroom added on each growth; at 44100 Hz, mono, 16-bit (88200 bytes per second)
     * one step holds about 2.27 seconds of audio.
     */
    final int BUFSTEP = 200000;    // memory allocation unit
    /**
     * Peak-hold meter value on BASS's 0..32768 level scale, decayed by the timer on every tick.
     */
    int level = 0;
    /**
     * Written only by the timer; stopRecording drops takes with less than 1000 ms here, and Save
     * stores it as the duration.
     */
    double lastTime = 0; // last position (milliseconds)
    /**
     * The timer reposts itself on this handler every 50 ms until removeCallbacks is called.
     */
    Handler handler = new Handler();
    /**
     * Blocking dialog shown while the loader query runs; onLoadFinished, onLoaderReset and
     * onDestroy dismiss it.
     */
    ProgressDialog pd;
    SharedPreferences sharedpreferences;
    /**
     * Request codes 3 and 4; onRequestPermissionsResult matches them by the literal values in its
     * switch.
     */
    int Request_Storage_RECORD_AUDIO_Permissions = 3;
    int Request_Storage_RECORD_AUDIO_Permissions_ONLY_REC = 4;
    Runnable timer;
    /**
     * Set while a permission request is pending, so repeated start presses do not stack requests;
     * cleared in the result callback.
     */
    boolean permissionRequested = false;
    /**
     * Snapshot of the folder's files taken in onLoadContent; onLoadFinished and checkRecordedCount
     * compare its length with the provider row count.
     */
    File[] Reclist;
    /**
     * Name that checkSaveNo skips while recomputing the counter; its onPostExecute clears it.
     */
    String editedVoiceString;
    /**
     * Loader id shared by initLoader, restartLoader and the loader callbacks, which ignore other
     * ids.
     */
    int recordingListID = 1990923;
    /**
     * Row count of the last loaded cursor; Save restarts numbering at 1 when it is 0.
     */
    int recordedCount = 0;
    Utilities util;

    /**
     * Shared with the static RFragment for the microphone image: disk caching and a 200 ms
     * fade-in.
     */
    static DisplayImageOptions displayOptions =  new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(false)  // default
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.ARGB_8888) // default
            .displayer(new FadeInBitmapDisplayer(200))
            .build();

    public static final String TAG = RecFragment.class.getSimpleName();
    public static RecFragment newInstance() {
        return new RecFragment();
    }

    /**
     * When false, the start button shows iniError instead of starting a take.
     */
    static Boolean ini=true;

    /**
     * Static so the static RFragment and its listeners can reach the activity and, through
     * getFragment(), this fragment; set in onViewCreated.
     */
    static MainActivity mainActivity;

    /**
     * Builds the meter and clock timer once per instance; it only runs once startRecording or
     * pauseRecording posts it.
     */
    public RecFragment() {
        // On each tick reads position and level from the recording channel, or else from the
        // playback stream, updates the meter and clock, then posts itself again 50 ms later.
        timer = new Runnable() {
            @Override
            public void run() {
                double time = 0;
                int lev = 0;
                // The recording channel wins over the playback stream; an inactive stream yields
                // only its position, so lev stays 0 and the meter decays.
                if (rchan != 0) {
                    time = BASS.BASS_ChannelBytes2Seconds(rchan, BASS.BASS_ChannelGetPosition(rchan, BASS.BASS_POS_BYTE)); // position in seconds
                    lev = BASS.BASS_ChannelGetLevel(rchan);
                } else if (chan != 0) { // either playing or paused
                    if (BASS.BASS_ChannelIsActive(chan) != 0) {
                        time = BASS.BASS_ChannelBytes2Seconds(chan, BASS.BASS_ChannelGetPosition(chan, BASS.BASS_POS_BYTE)); // position in seconds
                        lev = BASS.BASS_ChannelGetLevel(chan);
                    } else {
                        time = BASS.BASS_ChannelBytes2Seconds(chan, BASS.BASS_ChannelGetPosition(chan, BASS.BASS_POS_BYTE)); // position in seconds
                    }
                }
                // Peak hold: the shown level falls 2000 per tick and is only replaced by a louder
                // reading; full scale 32768 reaches 0 after 17 ticks, about 0.85 s.
                level = level > 2000 ? level - 2000 : 0; // drop previous level down
                // BASS_ChannelGetLevel packs the left peak in the low word and the right peak in
                // the high word.
                if (BASS.Utils.LOWORD(lev) > level)
                    level = BASS.Utils.LOWORD(lev); // use the new level

                // With CHANS = 1 the right word is ignored.
                if (CHANS > 1 && BASS.Utils.HIWORD(lev) > level)
                    level = BASS.Utils.HIWORD(lev); // use right level


                // Maps 0..32768 to 0..100 in integer math, e.g. 16384 * 100 / 32768 = 50; the
                // largest product, 3276800, fits an int.
                vBar.setProgressAndThumb(level * 100 / 32768);

                // The clock is redrawn only when the whole-millisecond value changes.
                time = Math.round(time * 1000); // time in milliseconds
                if (time != lastTime) {
                    lastTime = time;
                    timeView.setTime(util.milliSecondsToTimer(time));
                }

                handler.postDelayed(this, 50);
            }
        };
        util = new Utilities();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment, with its BASS handles and buffer, when the activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_item_one, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        // The child fragment manager is used because the pages are nested inside this fragment.
        mRecSectionAdapter = new RecSectionAdapter(getChildFragmentManager());
        mainActivity = (MainActivity) getActivity();
        // Same "cinf" file that savePreferences and Save read and write.
        sharedpreferences = mainActivity.getSharedPreferences("cinf", Context.MODE_PRIVATE);
        // Set up the ViewPager with the sections adapter.
        viewPager = (vvp) view.findViewById(R.id.pager);
        viewPager.setAdapter(mRecSectionAdapter);
        mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setvvp(viewPager);


        // Index 1 is titled as the recorder and built as section 2, so the pager opens on the
        // record controls.
        viewPager.setCurrentItem(1);
        // When permissions are still missing, onLoadContent runs later from
        // onRequestPermissionsResult once they are granted.
        if (checkRecorderPermissions()) {
            this.onLoadContent();
        }
    }

    /**
     * Prepares storage and audio: the Recordings folder under external storage is created if
     * missing, its file list is snapshotted, the recordings loader is started and the recording
     * device is opened.
     */
    public void onLoadContent() {
        recordingsFolder = new File(Environment.getExternalStorageDirectory() + "/" + getActivity().getString(R.string.app_name) + "/" + mainActivity.getString(R.string.Recordings) + "/");
        recordingsFolder.mkdirs();
        Reclist = recordingsFolder.listFiles();
        // load the recordings into ListView
        // prepare the loader. Either re-connect with an existing one or start a new one.
        mainActivity.getSupportLoaderManager().initLoader(recordingListID, null, this);
        // the result of the device initialization is not checked
        BASS.BASS_RecordInit(-1);
        // Set whatever BASS_RecordInit returned; the start button tests this flag to choose
        // between asking for permissions and recording.
        libraryLoaded = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 3: {

                // Code 3 asked for three permissions, so all three results must be granted; the
                // length check also covers an empty result array from an interrupted request.
                if (grantResults.length > 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    this.onLoadContent();

                } else {
                    Toast.makeText(getActivity(), R.string.voicerecoderreadwritePermissionDenied, Toast.LENGTH_LONG).show();
                }
                // Cleared on every outcome so the next start press can ask again.
                permissionRequested = false;
                return;
            }
            // Code 4 asked only for RECORD_AUDIO, so one granted result is enough.
            case 4: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.onLoadContent();
                } else {
                    Toast.makeText(getActivity(), R.string.voicerecoderreadwritePermissionDeniedRecordAudio, Toast.LENGTH_LONG).show();
                }
                permissionRequested = false;
            }
        }
    }

    /**
     * Returns true below API 23 or when all three permissions are held; otherwise it starts at
     * most one request and returns false, with the outcome arriving later in
     * onRequestPermissionsResult.
     */
    public boolean checkRecorderPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED || getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (permissionRequested) {
                    return false;
                } else {
                    permissionRequested = true;
                    // When either storage permission is already held, only RECORD_AUDIO is
                    // requested under code 4; otherwise all three under code 3.
                    if (getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED || getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, Request_Storage_RECORD_AUDIO_Permissions_ONLY_REC);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, Request_Storage_RECORD_AUDIO_Permissions);
                    }

                    return false;
                }
            } else {
                return true;
            }


        }
        return true;
    }

    /**
     * rec is true from startRecording until stopRecording or a failed start; the pause, stop and
     * discard buttons act only while it is true.
     */
    public boolean getRec() {
        return rec;
    }

    public void iniError() {
        Error(getString(R.string.errorCannotStartRecording));
    }

    /**
     * Called by the start button while libraryLoaded is false, to ask for the permissions again.
     */
    public void permissionNotGranted() {
        checkRecorderPermissions();
    }

    /**
     * Stops and frees the recording side and the timer; any exception is swallowed so
     * super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        try {
            BASS.BASS_ChannelStop(rchan);
            BASS.BASS_RecordFree(); // free recording device
            // kill the timer
            handler.removeCallbacks(timer);

            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }

        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    /**
     * Only the recordings id gets a loader: a blocking dialog is shown and all columns are
     * queried, sorted by date descending, case-folded and with localized collation; any other id
     * returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> crs = null;
        if (id == recordingListID) {
            pd = new ProgressDialog(getActivity());
            pd.setMessage(getString(R.string.please_wait));
            pd.setCancelable(false);
            pd.show();
            // Creates a new loader after the initLoader () call
            String[] selectionColumns = {"*"};
            crs = new CursorLoader(mainActivity, recp.CONTENT_URI, selectionColumns, null, null,
                    "UPPER(date) COLLATE LOCALIZED DESC");
        }
        return crs;
    }

    public recvadap getRecordingsAdapter() {
        return RecordingsAdapter;
    }

    public int getRecordedCount() {
        return recordedCount;
    }

    /**
     * Builds a new adapter on each load, then either reconciles provider and folder or binds the
     * list.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == recordingListID) {
        RecordingsAdapter = new recvadap(getActivity(), data);
        recordedCount = data.getCount();
        try {
            if (pd != null && pd.isShowing()) {
            pd.dismiss();}
        }
        catch(Exception ignored){

        }
        // The task runs only when the row count differs from the file count and that file count
        // was not already reconciled; e.g. 5 rows, 4 files and no stored count start the task,
        // which removes the stale row, stores 4 and restarts the loader, and the next load shows
        // the list.
        if (recordedCount != Reclist.length && sharedpreferences.getInt("recFileCount", -1) != Reclist.length) {
            new checkRecordedCount().execute("");
        } else {
            // These static views belong to the list page and are null until it is built; that page
            // then binds the adapter itself in onCreateView.
            if (listView != null && noRecording != null) {
                listView.setAdapter(RecordingsAdapter);
                if (recordedCount > 0) {
                    noRecording.setVisibility(View.GONE);
                } else {
                    noRecording.setVisibility(View.VISIBLE);
                }
            }
        }
    }}

    /**
     * Detaches the cursor from the adapter when the loader is reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == recordingListID) {
        RecordingsAdapter.swapCursor(null);
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
        }
    }

    /**
     * Picks the row from the view tag, loads its path into recLocation, and shows the rename,
     * play, share and delete menu acting on that file.
     */
    public void showPopupMenu(View v) {
        final Cursor cursor = RecordingsAdapter.getCursor();
        // Concatenating with an empty string lets an Integer or a String tag both parse.
        int pos = Integer.parseInt(v.getTag() + "");
        cursor.moveToPosition(pos);
        recLocation = new File(cursor.getString(cursor.getColumnIndex("location")));
        PopupMenu popup = new PopupMenu(mainActivity, v);
        popup.getMenuInflater()
                .inflate(R.menu.rctrv, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_rename:
                        renameFile(recLocation);
                        return true;
                    case R.id.action_play:
                        Intent miniPlayerIntent = new Intent(getActivity(), MiniPlayer.class);
                        miniPlayerIntent.putExtra("file", String.valueOf(recLocation.toURI()));
                        startActivity(miniPlayerIntent);
                        return true;
                    case R.id.action_share:
                        try {
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("audio/*");
                            sharingIntent.putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(recLocation));
                            getActivity().startActivity(Intent.createChooser(sharingIntent, getActivity().getString(R.string.share_via)));
                        } catch (Exception e) {
                            Toast.makeText(getContext(), getString(R.string.noSharingAppFound), Toast.LENGTH_LONG).show();
                        }
                        return true;
                    case R.id.action_delete:
                        deleteFile(recLocation);
                        return true;
                    default:
                        return false;
                }
            }
        });


        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {

            @Override
            public void onDismiss(PopupMenu menu) {
            }
        });

        popup.show();
    }

    /**
     * Asks for confirmation, then deletes the file and its provider row, reloads the list and
     * recomputes the name counter.
     */
    public void deleteFile(final File recFile) {
        // Drops the last four characters as the extension, e.g. "Voice 003.wav" gives "Voice 003".
        final String name = recFile.getName().substring(0, recFile.getName().length() - 4);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(getActivity().getString(R.string.delete));
        alertDialog.setMessage(String.format(getActivity().getString(R.string.deletePlaylistMessage), name));
        alertDialog.setPositiveButton(getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                recFile.delete();
                getActivity().getContentResolver().delete(recp.CONTENT_URI, "location= ?", new String[]{recFile.getPath()});
                mainActivity.getSupportLoaderManager().restartLoader(recordingListID, null, RecFragment.this);
                // Marks this name for checkSaveNo to skip while it recomputes the counter.
                editedVoiceString = name;
                new checkSaveNo().execute("");
                Toast.makeText(getActivity(), String.format(getString(R.string.successfullydeleted), name), Toast.LENGTH_LONG).show();
            }
        });
        alertDialog.setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Prompts with the old name prefilled; an unchanged name does nothing, an empty or taken name
     * is refused with a toast, and a successful rename moves the file and updates the row found by
     * its old path.
     */
    public void renameFile(final File oldRecFile) {
        final View promptsView = LayoutInflater.from(getActivity()).inflate(R.layout.createplaylist, null);
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(getActivity().getString(R.string.rename));
        alertDialog.setView(promptsView);
        final EditText newNameInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
        final String oldFileName = oldRecFile.getName().substring(0, oldRecFile.getName().length() - 4);
        newNameInput.setText(oldFileName);
        alertDialog.setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String newFileName = newNameInput.getText().toString();
                if (!newFileName.equals(oldFileName)) {
                    if (newFileName.compareTo("") == 0)
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.invalidname), Toast.LENGTH_LONG).show();
                    else {
                        // The new file is always placed in recordingsFolder with a .wav extension,
                        // whatever the old file's folder or extension.
                        File newRenamedFile = new File(recordingsFolder.getPath(), newFileName + ".wav");
                        if (newRenamedFile.exists())
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.nameAlreadyInUse), Toast.LENGTH_LONG).show();
                        else if (oldRecFile.renameTo(newRenamedFile)) {
                            ContentValues cd = new ContentValues();
                            cd.put("name", newFileName);
                            cd.put("location", newRenamedFile.getPath());
                            getActivity().getContentResolver().update(recp.CONTENT_URI, cd, "location= ?", new String[]{oldRecFile.getPath()});
                            mainActivity.getSupportLoaderManager().restartLoader(recordingListID, null, RecFragment.this);
                            // checkSaveNo skips the new name, so renaming a take to e.g. "Voice
                            // 010" while the others end at "Voice 002" leaves the counter at 2 and
                            // the next save tries "Voice 003".
                            editedVoiceString = newFileName;
                            new checkSaveNo().execute("");
                            Toast.makeText(getActivity(), String.format(getActivity().getString(R.string.successfullyRenamed), oldRecFile.getName().substring(0, oldRecFile.getName().length() - 4), newFileName), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), String.format(getActivity().getString(R.string.error_while_renamingFile), oldRecFile.getName().substring(0, oldRecFile.getName().length() - 4)), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });

        alertDialog.setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }


    /**
     * Page fragment for both tabs: section 1 builds the list, section 2 the recorder controls, and
     * each stores its views in RecFragment's static fields.
     */
    public static class RFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        public static final String ARG_SECTION_NUMBER = "section_number";
        int section_number;
        ImageLoader imageLoader = ImageLoader.getInstance();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView;
            // Set by RecSectionAdapter.getItem as position + 1.
            section_number = this.getArguments().getInt(ARG_SECTION_NUMBER);
            if (section_number == 2) {
                rootView = inflater.inflate(R.layout.fragment_rec, container, false);

                ImageView mic = (ImageView) rootView.findViewById(R.id.imageView8);
                imageLoader.displayImage("drawable://" + R.drawable.mrmic, mic, displayOptions);
                startRec = (ImageView) rootView.findViewById(R.id.rec);
                stopRec = (ImageView) rootView.findViewById(R.id.recstop);
                pauseRec = (ImageView) rootView.findViewById(R.id.recpause);
                discardRec = (ImageView) rootView.findViewById(R.id.discard);
                vBar = (vProgressBar) rootView.findViewById(R.id.vbar);
                vBar.setProgressAndThumb(0);
                timeView = (DCV) rootView.findViewById(R.id.time);
                timeView.setTime("0:00");
                // Start press: without libraryLoaded it asks for permissions again, with ini false
                // it reports an error, and when idle it starts a take and fans the buttons out,
                // e.g. with micWidth 120 px pause moves +90, stop -90 and discard +240.
                startRec.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RecFragment rcf = (RecFragment)mainActivity.getFragment();
                        if (libraryLoaded == false) {
                            rcf.permissionNotGranted();
                        } else {
                            if (!ini) {
                                rcf.iniError();
                            } else if (!rcf.getRec()) {
                                rcf.startRecording();
                                pauseRec.setImageResource(R.drawable.recpause);
                                // Read before the start button shrinks; stopRecording and a failed
                                // start use the same static value to slide the buttons back.
                                micWidth = startRec.getWidth();
                                startRec.animate()
                                        .scaleX(0)
                                        .scaleY(0)
                                        .alpha(0)
                                        .setInterpolator(new AccelerateInterpolator())
                                        .setDuration(250)
                                        .start();
                                pauseRec.animate()
                                                .scaleX(1)
                                                .scaleY(1)
                                                .alpha(1)
                                                .translationXBy(micWidth * 3 / 4)
                                                .setInterpolator(new AccelerateInterpolator())
                                                .setDuration(250)
                                                .start();

                                stopRec.animate()
                                                .scaleX(1)
                                                .scaleY(1)
                                                .alpha(1)
                                                .translationXBy(-micWidth * 3 / 4)
                                                .setInterpolator(new AccelerateInterpolator())
                                                .setDuration(250)
                                                .start();

                                discardRec.animate()
                                                .scaleX(1)
                                                .scaleY(1)
                                                .alpha(1)
                                                .translationXBy(micWidth * 2)
                                                .setInterpolator(new AccelerateInterpolator())
                                                .setDuration(250)
                                                .start();
                            }
                        }
                    }
                });
                // Toggles pause and resume through pauseRecording, only while a take is active.
                pauseRec.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RecFragment rcf = (RecFragment)mainActivity.getFragment();
                        if (rcf.getRec()) {
                            rcf.pauseRecording((ImageView) v);

                        }
                    }
                });
                // Stop keeps the take: stopRecording(true) saves it when it is long enough.
                stopRec.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RecFragment rcf = (RecFragment)mainActivity.getFragment();
                        if (rcf.getRec()) {
                            rcf.stopRecording(true);
                        }
                    }
                });
                // Discard asks first; OK calls stopRecording(false), which finishes the take
                // without saving a file.
                discardRec.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RecFragment rcf = (RecFragment)mainActivity.getFragment();
                        if (rcf.getRec()) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                            alertDialog.setTitle(getActivity().getString(R.string.cancel));
                            alertDialog.setMessage(getActivity().getString(R.string.recordingWillBeCancelled));
                            alertDialog.setPositiveButton(getActivity().getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            RecFragment rcf = (RecFragment)mainActivity.getFragment();
                                            rcf.stopRecording(false);
                                        }
                                    });
                            alertDialog.setNegativeButton(getActivity().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.show();

                        }
                    }
                });
            } else {
                // List page: the adapter is null until the first load finishes; the empty-list
                // text is hidden only when rows are already known.
                rootView = inflater.inflate(R.layout.fragment_reclist, container, false);
                noRecording = (TextView) rootView.findViewById(R.id.textView);
                listView = (ListView) rootView.findViewById(R.id.listView);
                listView.setFastScrollEnabled(false);
                RecFragment rcf = (RecFragment)mainActivity.getFragment();
                listView.setAdapter(rcf.getRecordingsAdapter());
                // A row tap plays that recording through playRecording.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        RecFragment rcf = (RecFragment)mainActivity.getFragment();
                        rcf.playRecording(position);
                    }
                });

                int rcount = rcf.getRecordedCount();

                if (rcount > 0) {
                    noRecording.setVisibility(View.GONE);
                }
            }
            return rootView;
        }
    }

    /**
     * Two pages, each a new RFragment whose section is position + 1; titles are upper-cased in the
     * default locale.
     */
    public class RecSectionAdapter extends FragmentPagerAdapter {

        public RecSectionAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new RFragment();
            Bundle args = new Bundle();
            // Position 0 becomes section 1, the list; position 1 becomes section 2, the recorder.
            args.putInt(RFragment.ARG_SECTION_NUMBER, position + 1);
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
                    return getString(R.string.recording).toUpperCase(l);
                case 1:
                    return getString(R.string.recorder).toUpperCase(l);

            }
            return null;
        }
    }

    /**
     * Divides by the display density, e.g. 300 px at density 2.0 gives 150 dp.
     */
    public static float convertPixelsToDp(float px, Context context) {
        return px / context.getResources().getDisplayMetrics().density;
    }


    /**
     * Static views of the list page, written by RFragment and read by onLoadFinished.
     */
    static TextView noRecording;

    /**
     * Static so RFragment's start listener can read it; onLoadContent sets it.
     */
    static boolean libraryLoaded = false;

    /**
     * Default until the start button's real width is read on the first start.
     */
    static int micWidth = 50;
    static ListView listView;
    static DCV timeView;

    /**
     * BASS hands each captured block to this callback; it is appended to recbuf, growing the
     * buffer when full, and returning true keeps the recording going while false ends it.
     */
    BASS.RECORDPROC RecordingCallback =
            new BASS.RECORDPROC() {
                public boolean RECORDPROC(int handle, ByteBuffer buffer, int length, Object user) {
                    // increase the data buffer as needed
                    try {
                        // A put that does not fit transfers nothing and leaves the position
                        // unchanged, so the catch can copy and retry the same block.
                        recbuf.put(buffer);
                    } catch (BufferOverflowException e) {
                        ByteBuffer newbuf;
                        try {
                            // New capacity is current data + block + one step, e.g. 200000 + 8820
                            // + 200000 = 408820 bytes.
                            newbuf =
                                    ByteBuffer.allocateDirect(
                                            recbuf.position() + length + BUFSTEP);
                        } catch (Error er) {
                            // Reporting and stopping touch views, so they are posted to the UI
                            // thread.
                            mainActivity.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            Error(mainActivity.getString(R.string.outOfMemory));
                                            stopRecording(true);
                                        }
                                    });
                            return false;
                        }
                        // allocateDirect yields a big-endian buffer, and the header sizes written
                        // later must be little-endian.
                        newbuf.order(ByteOrder.LITTLE_ENDIAN);
                        // Limits the old buffer to the bytes written and rewinds it, so only real
                        // data is copied.
                        recbuf.limit(recbuf.position());
                        recbuf.position(0);
                        newbuf.put(recbuf); // copy the existing data
                        recbuf = newbuf;
                        recbuf.put(buffer);
                    }
                    // continue recording
                    return true;
                }
            };

    /**
     * Static recorder-page views, written by RFragment and animated by the recording methods.
     */
    static ImageView startRec;
    static ImageView stopRec, pauseRec, discardRec;
    static vProgressBar vBar;
    /**
     * True while capturing, false while paused; pauseRecording flips it and startRecording resets
     * it.
     */
    boolean recording = true;
    /**
     * Reported by getRec to the button listeners.
     */
    Boolean rec = false;


    /**
     * Posts the dialog to the UI thread so it can be called from the recording callback's thread
     * as well.
     */
    void Error(String message) {
        mainActivity.runOnUiThread(new RunnableParam(message) {
            public void run() {
                new AlertDialog.Builder(mainActivity)
                        .setTitle(R.string.error)
                        .setMessage((String) param)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
    }

    /**
     * Carries one value into an anonymous subclass's run method; its own run does nothing.
     */
    class RunnableParam implements Runnable {
        Object param;

        RunnableParam(Object value) {
            param = value;
        }

        @Override
        public void run() {
        }
    }

    /**
     * Looks up the row's location in the adapter cursor and opens MiniPlayer with the file's URI
     * string.
     */
    public void playRecording(int position) {
        Cursor cur = RecordingsAdapter.getCursor();
        cur.moveToPosition(position);
        File playRecFile = new File(cur.getString(cur.getColumnIndex("location")));
        Intent miniPlayerIntent = new Intent(getActivity(), MiniPlayer.class);
        miniPlayerIntent.putExtra("file", String.valueOf(playRecFile.toURI()));
        startActivity(miniPlayerIntent);
    }

    /**
     * Frees the previous playback stream, locks the pager on the recorder page, writes a fresh WAV
     * header into a new buffer and starts capture; on failure the error is shown, the buttons
     * slide back and rec is cleared.
     */
    public void startRecording() {


        rec = true;
        if (chan != 0) { // free the previous sample stream
            BASS.BASS_ChannelStop(chan);
            BASS.BASS_StreamFree(chan);
            chan = 0;
        }
        mSlidingTabLayout.setSlindingEnabled(false);
        viewPager.setPagingEnabled(false);
        recbuf = ByteBuffer.allocateDirect(BUFSTEP);
        recbuf.order(ByteOrder.LITTLE_ENDIAN);
        // write the wave file header
        byte[] header = {'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0};
        recbuf.put(header);
        recbuf.putShort((short) 1); // WAVE_FORMAT_PCM
        recbuf.putShort((short) CHANS); // channels
        recbuf.putInt(FREQ); // samplerate
        // Bytes per second, e.g. 44100 * 1 * 2 = 88200.
        recbuf.putInt(FREQ * CHANS * 2); // byterate
        recbuf.putShort((short) 2); // blockalign
        recbuf.putShort((short) 16); // bitspersample
        // Its size field sits at offset 40; the header totals 44 bytes: 20 + 16 format bytes + 8.
        recbuf.put(new byte[]{'d', 'a', 't', 'a', 0, 0, 0, 0}); // data chunk
        // start recording
        rchan =
                BASS.BASS_RecordStart(
                        FREQ,
                        CHANS,
                        0,
                        RecordingCallback,
                        0);
        if (rchan == 0) {
            Error(mainActivity.getString(R.string.couldntStartRecording)); // Couldn't start recording

            startRec.animate()
                    .scaleX(1)
                    .scaleY(1)
                    .alpha(1)
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(250)
                    .start();

            pauseRec.animate()
                    .scaleX(0)
                    .scaleY(0)
                    .alpha(0)
                    .translationXBy(-micWidth * 3 / 4)
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(250)
                    .start();

            stopRec.animate()
                    .scaleX(0)
                    .scaleY(0)
                    .alpha(0)
                    .translationXBy(micWidth * 3 / 4)
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(250)
                    .start();
            discardRec.animate()
                    .scaleX(0)
                    .scaleY(0)
                    .alpha(0)
                    .translationXBy(-micWidth * 2)
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(250)
                    .start();
            rec = false;
            return;
        }
        // The first meter and clock tick runs 50 ms after a successful start.
        handler.postDelayed(timer, 50);
        recording = true;
    }

    /**
     * Toggles a running take: pausing halts the channel and timer and zeroes the meter, resuming
     * restarts both; either way the button shrinks, swaps icon and grows back in 150 ms steps.
     */
    public void pauseRecording(final ImageView view) {
        if (recording) {
            BASS.BASS_ChannelPause(rchan); // pause recording
            handler.removeCallbacks(timer); // remove the timer
            vBar.setProgressAndThumb(0);

            view.animate()
                    .scaleX(0)
                    .scaleY(0)
                    .alpha(0)
                    .setInterpolator(new AccelerateInterpolator())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            view.setImageResource(R.drawable.mrmic);
                            view.animate()
                                    .scaleX(1)
                                    .scaleY(1)
                                    .alpha(1)
                                    .setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animator) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animator) {
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animator) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animator) {
                                        }
                                    })
                                    .setInterpolator(new AccelerateInterpolator())
                                    .setDuration(150)
                                    .start();
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    })
                    .setDuration(150)
                    .start();
        } else {
            handler.postDelayed(timer, 50);
            // false resumes from the current position instead of restarting.
            BASS.BASS_ChannelPlay(rchan, false);
            view.animate()
                    .scaleX(0)
                    .scaleY(0)
                    .alpha(0)
                    .setInterpolator(new AccelerateInterpolator())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            view.setImageResource(R.drawable.recpause);
                            view.animate()
                                    .scaleX(1)
                                    .scaleY(1)
                                    .alpha(1)
                                    .setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animator) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animator) {
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animator) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animator) {
                                        }
                                    })
                                    .setInterpolator(new AccelerateInterpolator())
                                    .setDuration(150)
                                    .start();
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    })
                    .setDuration(150)
                    .start();
        }
        recording = !recording;
    }

    /**
     * Ends the take: restores the buttons, stops capture and the timer, unlocks the pager and
     * fills in the header sizes; takes under one second stop there, and longer ones become a
     * stream and are saved when save is true.
     */
    public void stopRecording(Boolean save) {
        rec = false;
        startRec.animate()
                .scaleX(1)
                .scaleY(1)
                .alpha(1)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(250)
                .start();

        pauseRec.animate()
                .scaleX(0)
                .scaleY(0)
                .alpha(0)
                .translationXBy(-micWidth * 3 / 4)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(250)
                .start();

        stopRec.animate()
                .scaleX(0)
                .scaleY(0)
                .alpha(0)
                .translationXBy(micWidth * 3 / 4)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(250).start();
        discardRec.animate()
                .scaleX(0)
                .scaleY(0)
                .alpha(0)
                .translationXBy(-micWidth * 2)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(250).start();

        BASS.BASS_ChannelStop(rchan); // stop recording
        vBar.setProgressAndThumb(0);
        timeView.setTime("0:00");
        mSlidingTabLayout.setSlindingEnabled(true);
        viewPager.setPagingEnabled(true);
        // kill the timer
        handler.removeCallbacks(timer);
        rchan = 0;
        // Marks the end of the data so the stream and the file write cover only recorded bytes.
        recbuf.limit(recbuf.position());
        // RIFF size is total - 8 and data size total - 44; a one-second take ends at 44 + 88200 =
        // 88244, giving 88236 and 88200.
        recbuf.putInt(4, recbuf.position() - 8); // file length
        recbuf.putInt(40, recbuf.position() - 44); // data length
        // lastTime is the last value the timer read before it was removed.
        if (lastTime < 1000) { // less than 1 seconds
            return;
        }
        // create a stream from the recording
        chan =
                BASS.BASS_StreamCreateFile(
                        recbuf,
                        0,
                        recbuf.limit(),
                        0);
        if (chan != 0) {
            if (save)
                Save();
        } else
            BASS.BASS_RecordFree(); // free the recording device
    }

    /**
     * true restarts the recorded stream from its beginning.
     */
    public void Play() {
        BASS.BASS_ChannelPlay(chan, true); // play the recorded data
    }

    /**
     * Names the take from the stored counter, writes recbuf to a new .wav file, inserts its row
     * and stores the number used.
     */
    public void Save() {
        int filenameLastSavedCount = mainActivity.getSharedPreferences("cinf", Context.MODE_PRIVATE).getInt("", 0);
        filenameLastSavedCount = filenameLastSavedCount + 1;
        // When the last load had no rows, numbering restarts at 1 regardless of the stored value.
        if (recordedCount == 0) {
            filenameLastSavedCount = 1;
        }
        String zeroPadding = "";
        // Pads to three digits, e.g. 7 gives "Voice 007", 42 "Voice 042", 123 "Voice 123"; numbers
        // from 1000 have no padding.
        if (filenameLastSavedCount < 10) {
            zeroPadding = "00";
        } else if (filenameLastSavedCount >= 10 && filenameLastSavedCount < 100) {
            zeroPadding = "0";
        }
        String voiceStringFileName = "Voice " + zeroPadding + filenameLastSavedCount;
        File recFile = new File(recordingsFolder.getPath(), voiceStringFileName + ".wav");
        // Skips names already on disk, e.g. a counter of 3 beside an existing "Voice 003.wav"
        // moves on to "Voice 004"; Locale.ENGLISH keeps ASCII digits.
        while (recFile.exists()) {
            filenameLastSavedCount++;
            voiceStringFileName = String.format(Locale.ENGLISH, "Voice %03d", filenameLastSavedCount);
            recFile = new File(recordingsFolder.getPath(), voiceStringFileName + ".wav");
        }
        try {
            FileChannel fc = new FileOutputStream(recFile).getChannel();
            try {
                // Rewinds so the header is written too; the limit set in stopRecording bounds the
                // write.
                recbuf.position(0);
                fc.write(recbuf);
            } finally {
                fc.close();
            }
            ContentValues cv = new ContentValues();
            cv.put("name", voiceStringFileName);
            cv.put("location", recFile.getPath());
            // Milliseconds as the string of a double, e.g. "5230.0".
            cv.put("duration", lastTime + "");
            mainActivity.getContentResolver().insert(recp.CONTENT_URI, cv);
            mainActivity.getSupportLoaderManager().restartLoader(recordingListID, null, this);
            // Stores the number actually used, so the next save continues after it.
            savePreferences("", filenameLastSavedCount);
            Toast.makeText(mainActivity, String.format(mainActivity.getString(R.string.FilehasBeenSaved), voiceStringFileName), Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            Error(mainActivity.getString(R.string.cantSaveRecording)); // cannot create file
        }
    }


    /**
     * Reconciles provider and folder: rows whose file is gone are deleted, the highest "Voice N"
     * number among the rest becomes the counter, the folder count is stored as recFileCount and
     * the loader reloads.
     */
    public class checkRecordedCount extends AsyncTask<String, Void, String> {
        int rcNo = 0;
        ProgressDialog pdcheckRecordedCount;

        @Override
        protected void onPreExecute() {
            pdcheckRecordedCount = new ProgressDialog(RecFragment.this.getActivity());
            pdcheckRecordedCount.setMessage(RecFragment.this.getString(R.string.please_wait));
            pdcheckRecordedCount.setCancelable(false);
            pdcheckRecordedCount.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Reads the adapter cursor that onLoadFinished set just before starting this task.
            Cursor checkcurser = RecordingsAdapter.getCursor();
            if (checkcurser.moveToFirst()) {
                int recLoc = checkcurser.getColumnIndex("location");
                int recName = checkcurser.getColumnIndex("name");
                String filename;
                do {
                    File testRecentlyAddedFile = new File(checkcurser.getString(recLoc));
                    if (!testRecentlyAddedFile.exists()) {
                        RecFragment.this.getActivity().getContentResolver().delete(recp.CONTENT_URI, "location= ?", new String[]{testRecentlyAddedFile.getPath()});
                    } else {
                        filename = checkcurser.getString(recName);
                        if (filename.startsWith("Voice ")) {
                            // Keeps only the digits, e.g. "Voice 012" gives 12 and "Voice 2 take
                            // 3" gives 23; names without digits are skipped.
                            filename = filename.replaceAll("[^0-9]", "");
                            if (filename.length() > 0) {
                                int number = Integer.parseInt(filename);
                                if (number > rcNo) {
                                    rcNo = number;
                                }
                            }
                        }
                    }
                } while (checkcurser.moveToNext());
                // Written only when the cursor has rows; an empty provider leaves the counter as
                // it was.
                savePreferences("", rcNo);
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            if (pdcheckRecordedCount != null && pdcheckRecordedCount.isShowing()) {
                pdcheckRecordedCount.dismiss();
            }
            // Recording the reconciled folder count stops onLoadFinished from rerunning this task
            // while that count stays the same.
            savePreferences("recFileCount", Reclist.length);

            mainActivity.getSupportLoaderManager().restartLoader(recordingListID, null, RecFragment.this);
        }
    }

    /**
     * After a rename or delete, recomputes the highest "Voice N" number from the provider,
     * skipping editedVoiceString, and stores it as the counter.
     */
    public class checkSaveNo extends AsyncTask<String, Void, String> {
        int rcNo = 0;
        ProgressDialog pdCheckSaveNo;

        @Override
        protected void onPreExecute() {
            pdCheckSaveNo = new ProgressDialog(RecFragment.this.getActivity());
            pdCheckSaveNo.setMessage(RecFragment.this.getString(R.string.please_wait));
            pdCheckSaveNo.setCancelable(false);
            pdCheckSaveNo.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Queries the provider directly, so it sees the update or delete just applied rather
            // than the adapter's older cursor.
            Cursor checkcurser = mainActivity.getContentResolver().query(recp.CONTENT_URI, null, null, null, null);
            if (checkcurser.moveToFirst()) {
                int recName = checkcurser.getColumnIndex("name");
                String filename;
                do {
                    filename = checkcurser.getString(recName);
                    if (!filename.equals(editedVoiceString)) {
                        if (filename.startsWith("Voice ")) {
                            filename = filename.replaceAll("[^0-9]", "");
                            if (filename.length() > 0) {
                                int number = Integer.parseInt(filename);
                                if (number > rcNo) {
                                    rcNo = number;
                                }
                            }
                        }
                    }
                } while (checkcurser.moveToNext());
                savePreferences("", rcNo);
            }
            // Closed here because no loader manages this cursor.
            checkcurser.close();

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            if (pdCheckSaveNo != null && pdCheckSaveNo.isShowing()) {
                pdCheckSaveNo.dismiss();
            }
            editedVoiceString = null;
        }
    }

    /**
     * Writes one int into "cinf"; apply updates the in-memory values at once and saves to disk in
     * the background.
     */
    public void savePreferences(String key, int value) {
        SharedPreferences sharedpreferences = mainActivity.getSharedPreferences("cinf", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

}
