/*
 * Exposes the "songs" table of the plst playlist database at the "playlistsongs" URI. Query passes
 * the caller's projection, selection, arguments and sort order straight to SQLite. Insert, delete,
 * update and bulkInsert each open a fresh plst helper for their write and close the database
 * before returning. Only query checks the URI; the other operations act on the table whatever URI
 * they are given.
 */
package com.galreria.musicplayer.free.cp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.galreria.musicplayer.free.bd.plst;

public class plsacp extends ContentProvider {

    public static final String PROVIDER_NAME = "com.galreria.musicplayer.free.cp.plsacp";
    public static final Uri CONTENT_URI =
            Uri.parse("content://"+ PROVIDER_NAME + "/playlistsongs");

    private static final int PLAYLIST_SONGS = 1;
    private static final UriMatcher uriMatcher;
    static{
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, "playlistsongs", PLAYLIST_SONGS);
    }

    plst mPlaylistDB;

    @Override
    public boolean onCreate() {
        mPlaylistDB = new plst(getContext());
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if(uriMatcher.match(uri) == PLAYLIST_SONGS){
            // The database is left open here because the returned cursor still reads from it.
            SQLiteDatabase mSQLDB = mPlaylistDB.getWritableDatabase();
            return mSQLDB.query("songs",
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sortOrder,
                    null);
        } else { return null; }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase mSQLDB = new plst(getContext()).getWritableDatabase();
        mSQLDB.insert("songs", null, values);
        mSQLDB.close();
        // Returns null even when the row was written, so callers cannot learn the new row's id or
        // whether the insert succeeded.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase mSQLDB = new plst(getContext()).getWritableDatabase();
        // A null selection deletes every row in the table, and the count of removed rows is
        // returned.
        int count = mSQLDB.delete("songs", selection, selectionArgs);
        mSQLDB.close();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase mSQLDB = new plst(getContext()).getWritableDatabase();
        // Returns the number of rows changed, which is 0 when nothing matches the selection.
        int count = mSQLDB.update("songs", values, selection, selectionArgs);
        mSQLDB.close();
        return count;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        final SQLiteDatabase sqlDB = new plst(getContext()).getWritableDatabase();
        int count = 0;
        sqlDB.beginTransaction();
        try {
            for (ContentValues value : values) {
                // insert returns -1 for a failed row, and only other results are counted. For
                // example, three values with one rejected row return 2. Failures do not abort the
                // transaction, so the rows that succeeded are still committed.
                if (sqlDB.insert("songs", null, value) != -1) count++;
            }
            sqlDB.setTransactionSuccessful();
        }
        finally {
            if (sqlDB.isOpen()){
                sqlDB.endTransaction();
                sqlDB.close();
            }
        }
        return count;
    }
}
