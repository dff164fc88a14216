/*
 * Keeps a scanned music library in a local SQLite database with four tables: media rows keyed by a
 * unique file location, and album, artist and genre rows each keyed by a unique name. During a
 * sync, addAlbums inserts unseen albums and returns their generated ids by name, and addsongs
 * reads that map to fill each song's album id. Both methods delete stored rows whose keys were
 * passed in as already present but did not appear in the new lists. Most write methods get the
 * database, work inside one transaction and close the handle in finally, while the cursor getters
 * leave it open and hand cursor ownership to the caller.
 */
package com.galreria.musicplayer.free.bd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galreria.musicplayer.free.Song;
import com.galreria.musicplayer.free.util.mHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SQLite helper holding the media, albums, artists and genres tables
 */
public class sngsql extends SQLiteOpenHelper{
	public static final String DATABASE_NAME = "media";
	/**
	 * Raising this makes onUpgrade drop and recreate every table, which discards favourites and
	 * other per-song data.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * Only read by addAlbums, to find the directory of album art files.
	 */
	Context context;
	public static final String TABLE_NAME = "media";

	/**
	 * Android cursor adapters expect a column named _id, and each of the four tables uses that
	 * name for its integer key.
	 */
	public static final String MEDIA_ID = "_id";
	public static final String MEDIA_FOLDER_PATH = "fpath";
	/**
	 * Unique and not null: every update and delete on the media table matches on this column.
	 */
	public static final String MEDIA_LOC = "location";
	public static final String MEDIA_TITLE = "title";
	public static final String MEDIA_ARTIST = "artist";
	public static final String MEDIA_ALBUM = "album";
	public static final String MEDIA_GENRE = "genre";
	public static final String MEDIA_TRACK_NO = "trackno";
	/**
	 * This string is the column name stored in the schema, so changing it needs a schema version
	 * change.
	 */
	public static final String MEDIA_ALBUM_ARTIST = "ablum_artist";
	public static final String MEDIA_DISCNO = "discno";
	public static final String MEDIA_DURATION = "duration";
	public static final String MEDIA_ALBUM_ID = "albumId";
	/**
	 * Holds 0 or 1, written by addToFavorites and removeFromFavorites.
	 */
	public static final String MEDIA_FAVORITE ="favorite";
	/**
	 * Neither counter is written by any method in this class.
	 */
	public static final String MEDIA_PLAY_COUNT ="count";
	public static final String MEDIA_SKIP_COUNT ="skips";
	public static final String MEDIA_ART_URL = "albumart_loc";
	public static final String MEDIA_DISPLAY_NAME = "display_name";
	public static final String MEDIA_LAST_PLAYED = "last_played";
	public static final String MEDIA_DATE_ADDED = "date_added";

	/**
	 * The database file is opened or created lazily, on the first getWritableDatabase call.
	 */
	public sngsql(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Because location is unique, inserting a path that is already stored fails for that row;
		// SQLiteDatabase.insert reports this by returning -1 rather than throwing.
		String CREATE_Songs_TABLE = "CREATE TABLE " + TABLE_NAME + "(" + MEDIA_ID
				+ " INTEGER PRIMARY KEY," + MEDIA_FOLDER_PATH
				+ " TEXT," + MEDIA_LOC + " TEXT not null unique," + MEDIA_TITLE + " TEXT," + MEDIA_ALBUM
				+ " TEXT," + MEDIA_ARTIST + " TEXT," + MEDIA_GENRE + " TEXT," + MEDIA_TRACK_NO + " TEXT," 
				+ MEDIA_ALBUM_ARTIST + " TEXT," + MEDIA_DISCNO + " TEXT," + MEDIA_DURATION + " TEXT," 
				+ MEDIA_ALBUM_ID +" INTEGER,"+ MEDIA_FAVORITE +" INTEGER,"+MEDIA_PLAY_COUNT + " INTEGER," +MEDIA_SKIP_COUNT + " INTEGER," 
				+ MEDIA_ART_URL + " TEXT,"+MEDIA_DISPLAY_NAME + " TEXT,"+MEDIA_LAST_PLAYED + " TEXT,"+MEDIA_DATE_ADDED + " DATETIME " +")";
		
		db.execSQL(CREATE_Songs_TABLE);
		
		// Album names are unique, so two albums with the same title share one row whatever their
		// artists.
		String CREATE_ALBUM_TABLE = "CREATE TABLE " + ALBUM_TABLE + "(" + ALBUM_ID
				+ " INTEGER PRIMARY KEY," + ALBUM_ALBUM_NAME
				+ " TEXT not null unique," + ALBUM_ARTIST + " TEXT," + ALBUM_ALBUM_ARTIST + " TEXT," + ALBUM_NO_OF_SONGS
				+" INTEGER )";
		
		db.execSQL(CREATE_ALBUM_TABLE);
		
		// The albumId column here is TEXT: it holds the trimmed album-id string built by the
		// caller, not a single id.
		String CREATE_ARTIST_TABLE = "CREATE TABLE " + ARTIST_TABLE + "(" + ARTIST_ID
				+ " INTEGER PRIMARY KEY," + ARTIST_NAME
				+ " TEXT not null unique," + ARTIST_ART + " TEXT," + ARTIST_ALBUM_ID + " TEXT," + ARTIST_NO_OF_SONGS
				+" INTEGER," + ARTIST_NO_OF_ALBUMS + " INTEGER )";
		
		db.execSQL(CREATE_ARTIST_TABLE);

		String CREATE_GENRE_TABLE = "CREATE TABLE " + GENRE_TABLE + "(" + GENRE_ID
				+ " INTEGER PRIMARY KEY," + GENRE_NAME
				+ " TEXT not null unique," + GENRE_ART + " TEXT," + GENRE_ALBUM_ID + " TEXT," + GENRE_NO_OF_SONGS
				+" INTEGER," + GENRE_NO_OF_ALBUMS + " INTEGER )";
		
		db.execSQL(CREATE_GENRE_TABLE);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No migration is done; all four tables are dropped and rebuilt empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + ALBUM_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + ARTIST_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + GENRE_TABLE);

		onCreate(db);
	}
	
	/**
	 * Mutates existingSongs: each path found in songsList is removed from it and skipped, and
	 * whatever remains afterwards is treated as vanished and deleted. Example: existing [a, b] and
	 * new [b, c] inserts c, skips b, deletes a and returns [a].
	 */
	public ArrayList<String> addsongs(ArrayList<Songql> songsList, HashMap<String, Long> albumsIds, List<String>existingSongs){
		ArrayList<String> deletedSongs= new ArrayList<String>();
		SQLiteDatabase db =  this.getWritableDatabase();
		db.beginTransaction();
		try {
			for(Songql song : songsList){
				if(existingSongs.contains(song.getSongPath())){
					existingSongs.remove(song.getSongPath());
					continue;				
				}
				ContentValues values = new ContentValues();
				values.put(MEDIA_FOLDER_PATH,song.getFolderPath());
				values.put(MEDIA_LOC, song.getSongPath());
				values.put(MEDIA_TITLE, song.getTitle());
				values.put(MEDIA_ARTIST, song.getArtist());
				values.put(MEDIA_ALBUM, song.getAlbum());
				values.put(MEDIA_GENRE, song.getGenre());					
				values.put(MEDIA_TRACK_NO, song.getTrackno());
				values.put(MEDIA_ALBUM_ARTIST, song.getAlbum_artist());
				values.put(MEDIA_DISCNO, song.getDiscNo());
				values.put(MEDIA_DURATION, song.getDur());
				// A missing key stores NULL. addAlbums returns ids only for albums it inserted, so
				// a map taken straight from it has no ids for albums that were already stored.
				values.put(MEDIA_ALBUM_ID, albumsIds.get(song.getAlbum()));
				values.put(MEDIA_DISPLAY_NAME, song.getDisplay_name());
				values.put(MEDIA_DATE_ADDED, song.getDate_added());
				
				db.insert(TABLE_NAME, null, values);		
			}
		    // Runs after the insert loop, so only paths that were not seen in songsList are still
		    // in the list.
		    for(String songPath : existingSongs){
		    	db.delete(sngsql.TABLE_NAME,sngsql.MEDIA_LOC+" =?", new String[]{songPath});
		    	deletedSongs.add(songPath);
		    }
			db.setTransactionSuccessful();
		} finally {
			// The transaction is only ended when the handle is still open.
			if(db.isOpen()){
				db.endTransaction();
				db.close();
			}
		}
		return deletedSongs;
		
	}
	
	/**
	 * The caller must close the returned cursor. UPPER plus Android's LOCALIZED collation sorts
	 * names case-insensitively in locale order.
	 */
	public Cursor getGenreCur(){
		SQLiteDatabase db =  this.getWritableDatabase();	
		String orderBy = "UPPER("+sngsql.GENRE_NAME+") COLLATE LOCALIZED ASC";
		return db.query(sngsql.GENRE_TABLE,  new String[]{"*"}, null, null, null, null, orderBy, null);
	}
	public Cursor getArtistCur(){
		SQLiteDatabase db =  this.getWritableDatabase();	
		String orderBy = "UPPER("+sngsql.ARTIST_NAME+") COLLATE LOCALIZED ASC";
		return db.query(sngsql.ARTIST_TABLE,  new String[]{"*"}, null, null, null, null, orderBy, null);
	}


	public Cursor getAlbumCursor() {
		SQLiteDatabase db =  this.getWritableDatabase();	
		String orderBy = "UPPER("+sngsql.ALBUM_ALBUM_NAME+") COLLATE LOCALIZED ASC";
		return db.query(sngsql.ALBUM_TABLE,  new String[]{"*"}, null, null, null, null, orderBy, null);
	}
	
	
	/**
	 * Works on a copy of albumsAlreadyExists, so the caller's map is left unchanged. The result
	 * maps album name to the row id of the newly inserted albums only; a failed insert would be
	 * recorded as -1.
	 */
	public HashMap<String,Long> addAlbums(HashMap<String,Albumsql> albumsList, HashMap<String,Long> albumsAlreadyExists){
		HashMap<String,Long> existingAlbums = new HashMap<String,Long>();
		existingAlbums.putAll(albumsAlreadyExists);
		SQLiteDatabase db =  this.getWritableDatabase();
		
		db.beginTransaction();
		HashMap<String,Long> albumWithIds = new HashMap<String, Long>();
		try {
			for(Albumsql album : albumsList.values()){
				if(existingAlbums.containsKey(album.getAlbumName())){
					existingAlbums.remove(album.getAlbumName());
					continue;				
				}
				ContentValues values = new ContentValues();
				values.put(sngsql.ALBUM_ALBUM_NAME, album.getAlbumName());
				values.put(sngsql.ALBUM_ARTIST, album.getArtistName());
				values.put(sngsql.ALBUM_ALBUM_ARTIST, album.getAlbumArtist());
				values.put(sngsql.ALBUM_NO_OF_SONGS, album.getNoOfSongs());
				
				long id = db.insert(sngsql.ALBUM_TABLE, null, values);	
				albumWithIds.put(album.getAlbumName(), id);
			}
			/* Deleting deleted Albums */
			String baseDir = mHandler.getAlbumBaseDir(context);
			for(Map.Entry<String, Long> entry : existingAlbums.entrySet()){
				long aid = entry.getValue();
				// The art file path is baseDir followed directly by the decimal id, so id 12 gives
				// baseDir + "12".
				File albumFile = new File(baseDir+aid);
				// The boolean result is ignored, so an album without an art file is still removed
				// from the table.
				albumFile.delete();
				db.delete(sngsql.ALBUM_TABLE, sngsql.ALBUM_ALBUM_NAME+" =?", new String[]{entry.getKey()});
			}
			db.setTransactionSuccessful();
		} finally {
			if(db.isOpen()){
				db.endTransaction();
				db.close();
			}
		}
		return albumWithIds;
		
	}
	/**
	 * No duplicate check is done here: because names are unique, a name that is already stored
	 * fails to insert, which is why clearAllExceptSongsAndAlbums exists to empty the table first.
	 */
	public void addArtists(HashMap<String,Artistsql> artistsList){
		SQLiteDatabase db =  this.getWritableDatabase();
		
		db.beginTransaction();
		try {
			for(Artistsql artist : artistsList.values()){
				ContentValues values = new ContentValues();
				values.put(sngsql.ARTIST_NAME, artist.getArtistName());
				// Drops the final two characters of the accumulated aids string.
				values.put(sngsql.ARTIST_ALBUM_ID, removeLastTwoChars(artist.getAids()));
				values.put(sngsql.ARTIST_NO_OF_SONGS, artist.getNoOfSongs());
				values.put(sngsql.ARTIST_NO_OF_ALBUMS, artist.getNoOfAlbums());
				
				db.insert(sngsql.ARTIST_TABLE, null, values);		
			}
			db.setTransactionSuccessful();
		} finally {
			if(db.isOpen()){
				db.endTransaction();
				db.close();
			}
		}
	}
	
	public void addGenres(HashMap<String, Genresql> genresList) {
		SQLiteDatabase db =  this.getWritableDatabase();
		db.beginTransaction();
		try {
			for(Genresql genre : genresList.values()){
				ContentValues values = new ContentValues();
				values.put(sngsql.GENRE_NAME, genre.getGenreName());
				values.put(sngsql.GENRE_ALBUM_ID, removeLastTwoChars(genre.getAids()));
				values.put(sngsql.GENRE_NO_OF_SONGS, genre.getNoOfSongs());
				values.put(sngsql.GENRE_NO_OF_ALBUMS, genre.getNoOfAlbums());
				db.insert(sngsql.GENRE_TABLE, null, values);		
			}
			db.setTransactionSuccessful();
		} finally {
			if(db.isOpen()){
				db.endTransaction();
				db.close();
			}
		}	
	}

	/**
	 * Example: "12, 34, " becomes "12, 34,". A null string, or one shorter than two characters,
	 * throws instead of returning.
	 */
	private String removeLastTwoChars(String s) {
	    return s.substring(0, s.length() - 2);
	}
	
	
	/**
	 * The count comes from the in-memory flags, not the database: songs with flags 0, 1, 0 return
	 * 2. The Song objects themselves are not updated.
	 */
	public int addToFavorites(ArrayList<Song>songsList){
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		int count = 0 ;
		try{
			for(Song song : songsList){
				if(song.getFavourite() == 0)count++;
				ContentValues values = new ContentValues();
				values.put(MEDIA_FAVORITE, 1);
				db.update(sngsql.TABLE_NAME, values, sngsql.MEDIA_LOC+" =?", new String[]{song.getSongPath()});	
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			if(db.isOpen()){
				db.endTransaction();
				db.close();
			}
		}
		return count;
	}
	
	/**
	 * Counts songs whose in-memory flag was non-zero, so it is the inverse of addToFavorites.
	 */
	public int removeFromFavorites(ArrayList<Song>songsList){
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		int count = 0 ;
		try{
			for(Song song : songsList){
				if(song.getFavourite() != 0)count++;
				ContentValues values = new ContentValues();
				values.put(MEDIA_FAVORITE, 0);
				db.update(sngsql.TABLE_NAME, values, sngsql.MEDIA_LOC+" =?", new String[]{song.getSongPath()});		
			}	
			db.setTransactionSuccessful();
		}
		finally
		{
			if(db.isOpen()){
				db.endTransaction();
				db.close();
			}
		}
		return count;
	}
	
	/**
	 * Only media rows are deleted; album, artist and genre rows and their song counts stay as they
	 * were.
	 */
	public void deleteSongs(ArrayList<Song>songsList){
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			for(Song song : songsList){
				db.delete(sngsql.TABLE_NAME, sngsql.MEDIA_LOC+" =?", new String[]{song.getSongPath()});	
			}
			db.setTransactionSuccessful();
		} finally {
			if(db.isOpen()){
				db.endTransaction();
				db.close();
			}
		}	
	}

	/**
	 * Only title, album, artist, genre and album artist are read; every other Songql field is
	 * null.
	 */
	public ArrayList<Songql> getAllSongs() {
		ArrayList<Songql> songs = new ArrayList<Songql>();
		SQLiteDatabase db =  this.getWritableDatabase();
		Cursor musicCursor = db.query(sngsql.TABLE_NAME,  new String[]{MEDIA_TITLE,MEDIA_ARTIST,MEDIA_ALBUM,MEDIA_GENRE,MEDIA_ALBUM_ARTIST}, null, null, null, null, null, null);
		if(musicCursor.moveToFirst()){
			int titleColumn = musicCursor.getColumnIndex(MEDIA_TITLE);
			int artistColumn = musicCursor.getColumnIndex(MEDIA_ARTIST);
			int albumColumn = musicCursor.getColumnIndex(MEDIA_ALBUM);
			int genreNameColoumn = musicCursor.getColumnIndex(MEDIA_GENRE);
			int albumArtistColoumn = musicCursor.getColumnIndex(MEDIA_ALBUM_ARTIST);
			do{
				String genre = musicCursor.getString(genreNameColoumn);
				String albumArtist = musicCursor.getString(albumArtistColoumn);
				String songname = musicCursor.getString(titleColumn);
				String thisArtist = musicCursor.getString(artistColumn);
				String album = musicCursor.getString(albumColumn);
				songs.add(new Songql(null,null,songname, album, thisArtist, genre, null, albumArtist,null,null,null,null));
			}
			while(musicCursor.moveToNext());
		}
		musicCursor.close();
		return songs;
	}
	
	/**
	 * Despite the name, the map is keyed by album name and holds album ids, and a later row with
	 * the same album overwrites an earlier one.
	 */
	public HashMap<String, Long> getAllSongsPathHashMapWithAids() {
		HashMap<String,Long> songs = new HashMap<String,Long>();
		SQLiteDatabase db =  this.getWritableDatabase();
		Cursor musicCursor = db.query(sngsql.TABLE_NAME,  new String[]{MEDIA_ALBUM,MEDIA_ALBUM_ID}, null, null, null, null, null, null);
		if(musicCursor.moveToFirst()){
			int albumColumn = musicCursor.getColumnIndex(MEDIA_ALBUM);
			int songAidColumn = musicCursor.getColumnIndex(MEDIA_ALBUM_ID);
			do{
				String album = musicCursor.getString(albumColumn);
				long aid = musicCursor.getLong(songAidColumn);
				songs.put(album,aid);
			}
			while(musicCursor.moveToNext());
		}
		musicCursor.close();
		return songs;
	}

	/**
	 * Rows come back in no defined order; the list is the shape addsongs takes as existingSongs.
	 */
	public List<String> getAllSongPath() {
		List<String> songs = new ArrayList<String>();
		SQLiteDatabase db =  this.getWritableDatabase();
		Cursor musicCursor = db.query(sngsql.TABLE_NAME,  new String[]{MEDIA_LOC}, null, null, null, null, null, null);
		if(musicCursor.moveToFirst()){
			int songPathColumn = musicCursor.getColumnIndex(MEDIA_LOC);
			do{
				String songPath = musicCursor.getString(songPathColumn);
				songs.add(songPath);
				
			}
			while(musicCursor.moveToNext());
		}
		musicCursor.close();
		return songs;	
	}

	/**
	 * Both deletes run outside a transaction, so a failure can leave artists cleared but genres
	 * intact.
	 */
	public void clearAllExceptSongsAndAlbums() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(sngsql.ARTIST_TABLE, null, null);
		db.delete(sngsql.GENRE_TABLE, null, null);
		db.close();
		
	}
	
	/* Albums */
	public static final String ALBUM_TABLE = "albums";
	public static final String ALBUM_ID = "_id";
	/**
	 * Unique key that addAlbums matches against and deletes by.
	 */
	public static final String ALBUM_ALBUM_NAME = "name";
	public static final String ALBUM_ARTIST = "artist";
	public static final String ALBUM_ALBUM_ARTIST = "album_artist";
	public static final String ALBUM_NO_OF_SONGS = "songs";

	
	/* Artists */
	public static final String ARTIST_TABLE = "artists";
	public static final String ARTIST_ID = "_id";
	public static final String ARTIST_NAME = "name";
	public static final String ARTIST_ART = "artist_art";
	/**
	 * Same column name as in the media table, but here it is TEXT holding a trimmed id list.
	 */
	public static final String ARTIST_ALBUM_ID = "albumId";
	public static final String ARTIST_NO_OF_SONGS = "songs";
	public static final String ARTIST_NO_OF_ALBUMS = "albums";
	
	/* Genres */
	
	public static final String GENRE_TABLE = "genres";
	public static final String GENRE_ID = "_id";
	public static final String GENRE_NAME = "name";
	public static final String GENRE_ART = "genre_art";
	/**
	 * TEXT holding the trimmed id list, as in the artists table.
	 */
	public static final String GENRE_ALBUM_ID = "albumId";
	public static final String GENRE_NO_OF_SONGS = "songs";
	public static final String GENRE_NO_OF_ALBUMS = "albums";
}
