/*
 * Scans the device's standard media folders for audio files on a background thread and rebuilds
 * the song library from their tags. The runnable walks folders depth first, collects the files the
 * filter accepts, reads each file's tags into a Songql and adds it to mItemList under the write
 * lock, so getAudioItems can copy the list at any time. Its finally block then stores albums
 * first, because their ids feed the song, art, artist and genre steps. After that it stores songs,
 * removes deleted paths from two further databases, writes album art files and stores artist and
 * genre tallies.
 */
package com.galreria.musicplayer.free.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.galreria.musicplayer.free.MainActivity;
import com.galreria.musicplayer.free.R;
import com.galreria.musicplayer.free.Super;
import com.galreria.musicplayer.free.bd.Albumsql;
import com.galreria.musicplayer.free.bd.Artistsql;
import com.galreria.musicplayer.free.bd.Genresql;
import com.galreria.musicplayer.free.bd.Songql;
import com.galreria.musicplayer.free.bd.crq;
import com.galreria.musicplayer.free.bd.plst;
import com.galreria.musicplayer.free.bd.sngsql;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class GMedia {

	public static final String TAG = "MediaScanner";

	public static final int MEDIA_ITEMS_UPDATED = 100;

	/**
	 * Polled by the scan thread after each folder and after each file. Once it is true, the folder
	 * walk returns or the file loop breaks, and the finally block still runs on whatever songs
	 * were gathered.
	 */
	public boolean isStopping = false;
	public boolean mRestart = false;
	/**
	 * Read by the scan thread to decide whether MainActivity's progress bar and text updates are
	 * shown; loadMedia sets it just before starting the thread.
	 */
	Boolean showProgress=true;

	// Songs found by the scan
	public final ArrayList<Songql> mItemList = new ArrayList<Songql>();
	public final ArrayList<Handler> mUpdateHandler = new ArrayList<Handler>();
	// Lock guarding mItemList
	public final ReadWriteLock mItemListLock = new ReentrantReadWriteLock();
	protected Thread mLoadingThread;

	Context context;
	/**
	 * Half the display size in each direction, at least 500 pixels; set once in the constructor
	 * and passed to the MediaStore art decode options.
	 */
	int width;
	int height;
	public static final HashSet<String> FOLDER_BLACKLIST;

	static {
		// These paths are joined to the external storage root, so they only match folders on that
		// volume. They are kept lowercased, as the scan compares the lowercased folder paths.
		final String[] folderBlacklistNames = { "/alarms", "/notifications",
				"/ringtones", "/media/alarms", "/media/notifications",
				"/media/ringtones", "/media/audio/alarms",
				"/media/audio/notifications", "/media/audio/ringtones",
				"/Android/data" };

		FOLDER_BLACKLIST = new HashSet<String>();

		for (final String folderName : folderBlacklistNames) {
			FOLDER_BLACKLIST.add((Environment.getExternalStorageDirectory()
					.getPath() + folderName).toLowerCase(Locale.ENGLISH));
		}
	}

	/**
	 * Example: a 1080x1920 display gives width 540 and height 960, while 720x1280 gives 360 and
	 * 640, and the width is then raised to 500.
	 */
	public GMedia(Context context) {
		this.context = context;
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		int h = displayMetrics.heightPixels;
		int w = displayMetrics.widthPixels;
		width = w / 2;
		height = h / 2;
		width = Math.max(500, width);
		height = Math.max(500, height);
	}

	/**
	 * Drops the final character. An empty string throws, so the caller passes a folder path that
	 * still ends with its separator, e.g. "/music/" becomes "/music".
	 */
	private static String removeLastChar(String str) {
		return str.substring(0, str.length() - 1);
	}

	/**
	 * Each call starts a new thread and keeps only the latest in mLoadingThread. Because
	 * showProgress is a shared field, a later call also changes it for any scan still running.
	 */
	public void loadMedia(Boolean withProgress) {
		showProgress=withProgress;
		mLoadingThread = new Thread(new GetMediaItemsRunnable());
		mLoadingThread.start();
	}

	// Retrieves the audio objects as a copy for other classes
	public ArrayList<Songql> getAudioItems() {
		// The returned list is new, but its Songql objects are the same ones held in mItemList;
		// null entries are skipped. Taking the read lock waits out a scan thread that is in the
		// middle of adding a file.
		final ArrayList<Songql> itemlist = new ArrayList<Songql>();

		mItemListLock.readLock().lock();

		for (int x = 0; x < mItemList.size(); x++) {
			final Songql item = mItemList.get(x);
			if (item != null) {
				itemlist.add(item);
			}
		}

		mItemListLock.readLock().unlock();

		return itemlist;
	}

	/**
	 * Free space in MiB is blocks times block size over 1048576, e.g. 25600 free blocks of 4096
	 * bytes gives 100.0. If StatFs throws, 1000 is returned, so a failed check never counts as low
	 * space.
	 */
	public static float megabytesAvailable(File f) {
		float mb = 1000;
		try {
			// API 18 added the long-returning getters; the older branch casts to long before
			// multiplying so that large volumes don't overflow int.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				StatFs stat = new StatFs(f.getPath());
				mb = (stat.getBlockSizeLong() * stat.getAvailableBlocksLong())
						/ 1048576.0f;
			} else {
				StatFs stat = new StatFs(f.getPath());
				mb = ((long) stat.getBlockSize() * stat.getAvailableBlocks())
						/ 1048576.0f;
			}
		} catch (Exception e) {
		}
		return mb;
	}

	// Background thread runnable to retrieve media
	public class GetMediaItemsRunnable implements Runnable {
		/**
		 * Album art files are named by this base path followed by the album id from the database.
		 */
		String baseAlbumDir;
		/**
		 * Pending folders, popped from the top so the walk goes depth first.
		 */
		private final Stack<File> directories = new Stack<File>();
		/**
		 * Canonical paths already listed, so a folder reached twice, for example through a
		 * symbolic link, is scanned only once.
		 */
		private final HashSet<String> directoriesScanned = new HashSet<String>();
		/**
		 * True only when the art folder exists and is readable and writable; otherwise no art is
		 * extracted in this run.
		 */
		boolean updateAlbumArts = false;

		@Override
		public void run() {
			if (context instanceof MainActivity && showProgress) {
				((MainActivity) context).showProgressBar();
			}
			baseAlbumDir = mHandler.getAlbumBaseDir(context);
			File baseFolder = new File(baseAlbumDir);
			if (!baseFolder.exists()) {
				baseFolder.mkdirs();
			}
			if (baseFolder.exists() && baseFolder.canWrite()
					&& baseFolder.canRead()) {
				updateAlbumArts = true;
			}
			// With less than 30 MiB free, the scan stops before any database is touched and
			// MainActivity is told there is not enough space.
			float mb = megabytesAvailable(baseFolder);
			if (mb < 30) {
				((MainActivity) context).notEnoughSpace();
			} else {
				// Maps each MediaStore file path to its MediaStore album id for the art fallback
				// later; a path listed twice keeps the last id.
				HashMap<String, Long> albumIDwithPath = new HashMap<String, Long>();
				ContentResolver musicResolver = context.getContentResolver();
				String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
				Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

				Cursor musicCursor = musicResolver.query(musicUri, new String[] {
						MediaStore.Audio.Media.ALBUM_ID,
						MediaStore.Audio.Media.DATA }, selection, null, null);
				if (musicCursor != null) {
					if (musicCursor.moveToFirst()) {
						int albumColumn = musicCursor
								.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
						int pathColumn = musicCursor
								.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
						do {
							String path = musicCursor.getString(pathColumn);
							Long albumId = musicCursor.getLong(albumColumn);
							albumIDwithPath.put(path, albumId);
						} while (musicCursor.moveToNext());
					}
					musicCursor.close();
				}

				ArrayList<String> allSongs = new ArrayList<String>();
				HashMap<String, Long> AllAlbumsAndAids = new HashMap<String, Long>();
				sngsql DBManager = new sngsql(context);
				// Clears the tables this scan rebuilds. Songs and albums are kept so that stored
				// ids can be reused.
				DBManager.clearAllExceptSongsAndAlbums();
				HashMap<String, Albumsql> AlbumsHashMap = new HashMap<String, Albumsql>();
				HashMap<String, Artistsql> ArtistHashMap = new HashMap<String, Artistsql>();
				HashMap<String, Genresql> GenreHashMap = new HashMap<String, Genresql>();
				// Get all locations we'll be scanning for songs
				List<File> locations = new ArrayList<File>();
				if (locations.size() == 0) {
					// If we have no previous locations, add the standard media
					// dirs
					String[] mediaDirs = StorageDirectories
							.getMediaDirectories();
					for (String mediaDir : mediaDirs) {
						final File file = new File(mediaDir);
						if (file.exists()) {
							locations.add(file);
						}
					}
				}
				directories.addAll(locations);
				// Map for maintaining already scanned files
				HashMap<String, Songql> preScannedSongMap = new HashMap<String, Songql>();
				// Paths stored by an earlier scan; addsongs receives them together with the new
				// song list and returns the paths to remove.
				List<String> preScannedSongList = DBManager.getAllSongPath();
				AllAlbumsAndAids.putAll(DBManager
						.getAllSongsPathHashMapWithAids());
				// With no stored albums, no art file can match an id, so every file in the art
				// folder is deleted.
				if (AllAlbumsAndAids.size() == 0 && baseFolder.isDirectory()) {
					String[] children = baseFolder.list();
					for (int i = 0; i < children.length; i++) {
						new File(baseFolder, children[i]).delete();
					}
				}
				// Emptied under the write lock, so getAudioItems sees either the old list or an
				// empty one while the scan refills it.
				mItemListLock.writeLock().lock();
				mItemList.clear();
				mItemListLock.writeLock().unlock();
				final MediaItemFilter mediaFileFilter = new MediaItemFilter();
				int x = 0;
				ArrayList<File> mediaToScan = new ArrayList<File>();
				try {
					if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
					}
					while (!directories.isEmpty()) {
						final File currentDir = directories.pop();
						final String currentPath = currentDir.getAbsolutePath();

						// Kernel and device pseudo-filesystems are skipped; their entries are not
						// media files.
						if (currentPath.startsWith("/proc/")
								|| currentPath.startsWith("/sys/")
								|| currentPath.startsWith("/dev/")) {
							continue;
						}

						// If canonicalisation fails, the absolute path is used instead, so the
						// folder is still scanned.
						String canonicalPath = currentPath;
						try {
							canonicalPath = currentDir.getCanonicalPath();
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (!directoriesScanned.contains(canonicalPath)) {
							directoriesScanned.add(canonicalPath);

							// A .nomedia file hides the folder's own files and keeps its
							// subfolders off the stack.
							if (!new File(canonicalPath + "/.nomedia").exists()) {
								try {
									// The filter passes both audio files and folders. Folders are
									// pushed to be walked later, and files are queued for tag
									// reading.
									File[] files = currentDir.listFiles(mediaFileFilter);
									if (files != null) {
										for (final File currentFile : files) {
											if (currentFile.isFile()) {
												mediaToScan.add(currentFile);
											} else if (currentFile.isDirectory()) {
												directories.push(currentFile);
											}
										}
									}
								} catch (Exception e) {
									// A folder that throws while being listed is skipped, and the
									// walk goes on.
									continue;
								}
								if (isStopping) {
									Log.d(TAG, "Stopping scan");
									// Returning inside the try still runs the finally block. No
									// file has been read at this point, so it stores an empty song
									// list.
									return;
								}
							}
						}
					}
					for (File file : mediaToScan) {

						String filePath = file.getPath();
						if (context instanceof MainActivity && showProgress) {
							((MainActivity) context).sendTextInfo(file.getName(), x,
									mediaToScan.size());
						}
						// x counts the files handled, so progress reads as x of the queued total.
						x++;
						if (!preScannedSongMap.containsKey(filePath)) {
							Songql audioItem;
							// The write lock is held while this file's tags are read, so
							// getAudioItems blocks until the file is done.
							mItemListLock.writeLock().lock();
							Tags trackData = Tags.getTags(filePath);

							String durTag = trackData.getTotalDuration();
							String fname = file.getName();
							String title = "";
							if (trackData.getSongName().length() > 0) {
								title = trackData.getSongName();
							} else {
								// The filter only passes names that have an extension, so the dot
								// exists; "track.mp3" becomes "track".
								title = fname.substring(0,
										fname.lastIndexOf("."));
							}
							// The file's modification time in seconds, as a string.
							String date_addedTag = (file.lastModified() / 1000)
									+ "";
							Boolean addToitemList = true;
							audioItem = null;
							try {
								// The duration is rounded to a whole number, e.g. "215.6" gives
								// "216". A value that rounds to "0", or one that doesn't parse,
								// leaves the file out.
								durTag = String.valueOf(Math.round(Double
										.parseDouble(durTag)));
								if (durTag.equals("0")) {
									addToitemList = false;
								}
								if (addToitemList) {
									String artist = "";
									if (trackData.getArtistName().length() > 0) {
										artist = trackData.getArtistName()
												.trim();
									} else {
										artist = context
												.getString(R.string.unkown);
									}
									String album = "";
									if (trackData.getAlbumName().length() > 0) {
										album = trackData.getAlbumName().trim();
									} else {
										// With no album tag, the name of the containing folder
										// stands in as the album.
										album = new File(filePath)
												.getParentFile().getName();
									}
									String albumartist = "";
									if (trackData.getAlbumArtistName().length() > 0) {
										albumartist = trackData
												.getAlbumArtistName().trim();
									} else {
										albumartist = context
												.getString(R.string.unkown);
									}
									String genre = "";
									if (trackData.getGenreName().length() > 0) {
										genre = trackData.getGenreName().trim();
									} else {
										genre = context
												.getString(R.string.unkown);
									}
									// Removing the file name leaves the folder path with its
									// trailing separator, which removeLastChar then strips.
									String parentDir = removeLastChar(
											filePath.replace(fname, "")).trim();
									audioItem = new Songql(parentDir, filePath,
											title.trim(), album, artist, genre,
											trackData.getTrackNo().trim(),
											albumartist, trackData.getDiscNo()
													.trim(), durTag.trim(),
											fname.trim(), date_addedTag.trim());
									allSongs.add(filePath.trim());
								}
							} catch (Exception e) {
								addToitemList = false;
							}
							if (addToitemList) {
								mItemList.add(audioItem);
								int noofSongs = 1;
								String album = audioItem.getAlbum();
								// Albums are keyed by name only. Each song of a known album adds
								// one to its count, and the artist fields come from the latest
								// song, e.g. three songs tagged "Blue" end as one entry with 3
								// songs.
								if (AlbumsHashMap.containsKey(album)) {
									noofSongs = AlbumsHashMap.get(album)
											.getNoOfSongs();
									noofSongs = noofSongs + 1;
								}
								AlbumsHashMap.put(album,
										new Albumsql(album, audioItem
												.getArtist(), audioItem
												.getAlbum_artist(), noofSongs));
							}
							mItemListLock.writeLock().unlock();

							if (isStopping) {
								Log.d(TAG, "Stopping scan");
								break;
							}
						}
					}
				} finally {
					// Albums are stored first, and the returned name-to-id map is merged in. Song
					// rows, art file names and the artist and genre id lists all use these ids.
					AllAlbumsAndAids.putAll(DBManager.addAlbums(AlbumsHashMap,
							AllAlbumsAndAids));
					ArrayList<String> deletedSongPaths = new ArrayList<String>();
					// addsongs returns the paths of songs that are gone, and each one is then
					// deleted from the songs tables of the two databases below.
					deletedSongPaths.addAll(DBManager.addsongs(mItemList,
							AllAlbumsAndAids, preScannedSongList));
					SQLiteDatabase playlistDatabase = new plst(
							context).getWritableDatabase();
					SQLiteDatabase songQueueDatabase = new crq(
							context).getWritableDatabase();
					// Both transactions commit only if every delete runs. If an exception is
					// thrown, endTransaction rolls both back before the databases close.
					playlistDatabase.beginTransaction();
					songQueueDatabase.beginTransaction();
					try {
						for (String del : deletedSongPaths) {
							playlistDatabase.delete(
									"songs",
									"path =?",
									new String[] { del });
							songQueueDatabase.delete("songs",
									"location =?",
									new String[] { del });
						}
						playlistDatabase.setTransactionSuccessful();
						songQueueDatabase.setTransactionSuccessful();
					} finally {
						playlistDatabase.endTransaction();
						songQueueDatabase.endTransaction();
						playlistDatabase.close();
						songQueueDatabase.close();
					}
					if (context instanceof MainActivity && showProgress) {
						((MainActivity) context).sendTextInfo(
								context.getString(R.string.please_wait), 0, 0);
					}
					// Holds the album names whose art was already tried in this run, so each album
					// is attempted once even when its first song has no embedded art.
					List<String> albumsDone = new ArrayList<String>();
					for (Songql song : mItemList) {
						String albumName = song.getAlbum();
						Long aid = AllAlbumsAndAids.get(albumName);
						if (updateAlbumArts == true) {
							// An art file that already exists for the id is kept; only missing
							// ones are written.
							if (new File(baseAlbumDir + aid).exists() == false) {
								if (!albumsDone.contains(albumName)) {
									albumsDone.add(albumName);
									String artresult = Tags.getArt(
											song.getSongPath(), baseAlbumDir
													+ aid);
									if (artresult.equals("0")) {
										// Fall back to the album art from MediaStore
										FileOutputStream out = null;
										try {
											// A song that MediaStore did not list has no entry
											// here. Unboxing the null then throws, and the catch
											// below leaves the album without art.
											long mediaStoreAlbumId = albumIDwithPath.get(song
													.getSongPath());

											BitmapFactory.Options options = new BitmapFactory.Options();
											options.inPreferredConfig = Bitmap.Config.ARGB_8888;
											options.outHeight = height;
											options.outWidth = width;

											// Appending the album id to this base gives
											// MediaStore's artwork URI, e.g. album id 42 gives
											// .../albumart/42.
											final Uri sArtworkUri = Uri
													.parse("content://media/external/audio/albumart");
											Uri uri = ContentUris
													.withAppendedId(
															sArtworkUri,
															mediaStoreAlbumId);

											ParcelFileDescriptor pfd = context
													.getContentResolver()
													.openFileDescriptor(uri,
															"r");
											if (pfd != null) {
												FileDescriptor fd = pfd
														.getFileDescriptor();
												Bitmap artwork = BitmapFactory
														.decodeFileDescriptor(
																fd, null,
																options);
												// The descriptor is closed right after decoding,
												// before the file is written.
												pfd.close();
												// No art file is written for an image that does not
												// decode.
												if (artwork != null) {
													out = new FileOutputStream(
															baseAlbumDir + aid);
													artwork.compress(
															Bitmap.CompressFormat.PNG,
															80, out);
													artwork.recycle();
												}
											}

										} catch (Exception e) {
										} finally {
											// If the output stream was opened, it is flushed and
											// closed whether or not compression succeeded.
											try {
												if (out != null) {
													out.flush();
													out.close();
												}
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
									}
								}
							}
						}
						// Artist tallies: each song adds one to the song count, and its album is
						// appended to the comma-separated name and id lists only when it is new
						// for that artist.
						int artistSongs = 1;
						int artistAlbums = 1;
						String artist = song.getArtist();
						String Aids = "";
						String AlbumsName = "";
						if (ArtistHashMap.containsKey(artist)) {
							artistSongs = ArtistHashMap.get(artist)
									.getNoOfSongs();
							artistSongs = artistSongs + 1;
							artistAlbums = ArtistHashMap.get(artist)
									.getNoOfAlbums();
							Aids = ArtistHashMap.get(artist).getAids();
							AlbumsName = ArtistHashMap.get(artist)
									.getAlbumName();
							// The leading ", " lets the first name match as a whole entry. With
							// "Blue, Red, ", checking "Red" finds ", Red, " and adds nothing,
							// while "Re" finds no ", Re, " and is added.
							if (!(", " + AlbumsName).contains(", " + albumName + ", ")) {
								artistAlbums = artistAlbums + 1;
								Aids = Aids + aid + ", ";
								AlbumsName = AlbumsName + albumName + ", ";
							}
						} else {
							AlbumsName = albumName + ", ";
							Aids = aid + ", ";
						}
						ArtistHashMap.put(artist, new Artistsql(AlbumsName, artist,
								Aids, artistSongs, artistAlbums));
						// Genre
						int genreSongs = 1;
						// Genres are tallied the same way as artists, reusing Aids and AlbumsName
						// after resetting them.
						int genreAlbums = 1;
						String genre = song.getGenre();
						Aids = "";
						AlbumsName = "";
						if (GenreHashMap.containsKey(genre)) {
							genreSongs = GenreHashMap.get(genre).getNoOfSongs();
							genreSongs = genreSongs + 1;
							genreAlbums = GenreHashMap.get(genre).getNoOfAlbums();
							Aids = GenreHashMap.get(genre).getAids();
							AlbumsName = GenreHashMap.get(genre).getAlbumName();
							if (!(", " + AlbumsName).contains(", " + albumName + ", ")) {
								genreAlbums = genreAlbums + 1;
								Aids = Aids + aid + ", ";
								AlbumsName = AlbumsName + albumName + ", ";
							}
						} else {
							AlbumsName = albumName + ", ";
							Aids = aid + ", ";
						}
						GenreHashMap.put(genre, new Genresql(AlbumsName, genre,
								Aids, genreSongs, genreAlbums));
					}
					// Artists and genres are written only after every song has been counted.
					DBManager.addArtists(ArtistHashMap);
					DBManager.addGenres(GenreHashMap);
					if (context instanceof MainActivity && showProgress) {
						((MainActivity) context).clearTextInfo();
						((MainActivity) context).hideProgressBar();
					}
					// The scan is marked finished before the song lists are refreshed from the
					// database.
					Super.setScanStatus(false);
					mHandler mhandler=new mHandler(context);
					mhandler.updateSongLists();
					if (mRestart) {
						Log.d(TAG, "Restarting scan");
						mRestart = false;
					}
				}
			}
		}
	}

	// Filter for valid media file and folders
	private static class MediaItemFilter implements FileFilter {
		@Override
		public boolean accept(File file) {
			boolean isVisible = false;

			if (!file.isHidden()) {
				final boolean isFolder = file.isDirectory();

				// Folders are compared with the blacklist in lowercase. A blacklisted folder falls
				// through to the extension check and, having no dot in its name, is rejected.
				if (isFolder && !FOLDER_BLACKLIST.contains(file.getPath()
						.toLowerCase(Locale.ENGLISH))) {
					isVisible = true;
				} else {
					final String fileName = file.getName().toLowerCase(
							Locale.ENGLISH);
					final int lastDotIndex = fileName.lastIndexOf(".");
					if (lastDotIndex != -1) {
						// The extension keeps its dot and is lowercased, e.g. "Song.MP3" gives
						// ".mp3", which is then looked up in ext.AUDIO.
						final String extension = fileName
								.substring(lastDotIndex);

						isVisible = ext.AUDIO.contains(extension);
					}
				}
			}

			return isVisible;
		}
	}
}
