/*
 * Serves a song queue kept in the "songs" table of the crq database through one content URI ending
 * in "crq". Reads hand back whatever cursor crq.getSongCur() builds, so the caller's projection,
 * selection and sort order are never applied. Deletes either clear the whole table or remove
 * matching rows. Inserts go only through bulkInsert, which writes every row in one transaction.
 * Single insert, update and getType do nothing.
 */
package com.galreria.musicplayer.free.cp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.galreria.musicplayer.free.bd.crq;

public class crqcp extends ContentProvider{

    public static final String PROVIDER_NAME = "com.galreria.musicplayer.free.cp.crqcp";
    public static final Uri CONTENT_URI =
            Uri.parse("content://"+ PROVIDER_NAME + "/crq");

    private static final int QUEUE = 1;
    private static final UriMatcher uriMatcher;
    static{
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, "crq", QUEUE);
    }

    crq mQueueDb;

    @Override
    public boolean onCreate() {
        mQueueDb = new crq(getContext());
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Only the "crq" path under this authority matches, and any other URI gets a null cursor.
        if(uriMatcher.match(uri) == QUEUE) {
            return mQueueDb.getSongCur();
        } else {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The literal selection "all" clears the table and reports 1 whatever the row count.
        // Selection must not be null, because equals is called on it.
        if(selection.equals("all")){
            SQLiteDatabase mSQLDB = mQueueDb.getWritableDatabase();
            mSQLDB.delete("songs", null, null);
            mSQLDB.close();
            return 1;
        } else {
            SQLiteDatabase mSQLDB = mQueueDb.getWritableDatabase();
            int count = mSQLDB.delete("songs", selection, selectionArgs);
            mSQLDB.close();
            return count;
        }

    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        final SQLiteDatabase sqlDB = mQueueDb.getWritableDatabase();
        // Until setTransactionSuccessful runs, endTransaction rolls back, so an exception partway
        // through the loop leaves none of the rows written.
        sqlDB.beginTransaction();
        try {
            for (ContentValues value : values) {
                sqlDB.insert("songs", null, value);
            }
            sqlDB.setTransactionSuccessful();
        }
        finally {
            if (sqlDB.isOpen()){
                sqlDB.endTransaction();
                sqlDB.close();
            }
        }
        // Returns 1 whatever happened, even for an empty array or for rows whose insert failed.
        return 1;
    }
}
