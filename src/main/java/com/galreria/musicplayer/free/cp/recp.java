/*
 * Content provider over recql's recordings table, reachable at CONTENT_URI. query returns a cursor
 * only for that one matched URI and null for any other. insert, delete and update act on the table
 * whatever URI they are given. The recql helper is created once in onCreate. Each write opens the
 * database, runs its statement and closes it. query leaves the database open, since the cursor it
 * returns still reads from it.
 */
package com.galreria.musicplayer.free.cp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.galreria.musicplayer.free.bd.recql;

public class recp extends ContentProvider {

    public static final String PROVIDER_NAME = "com.galreria.musicplayer.free.cp.recp";
    public static final Uri CONTENT_URI =
            Uri.parse("content://"+ PROVIDER_NAME + "/" + recql.TABLE_MAIN_RECORDINGS);

    private static final int RECORDINGS = 1;
    private static final UriMatcher uriMatcher;
    static{
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, recql.TABLE_MAIN_RECORDINGS, RECORDINGS);
    }

    recql mRecordingsDB;

    @Override
    public boolean onCreate() {
        mRecordingsDB = new recql(getContext());
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Callers must use CONTENT_URI exactly, with no id or other segment appended, or they get
        // a null cursor back.
        if(uriMatcher.match(uri) == RECORDINGS){
            SQLiteDatabase mSQLDB = mRecordingsDB.getWritableDatabase();
            return mSQLDB.query(recql.TABLE_MAIN_RECORDINGS,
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
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase mSQLDB = mRecordingsDB.getWritableDatabase();
        // The new row id from insert is dropped, and callers always get null back instead of the
        // new row's Uri.
        mSQLDB.insert(recql.TABLE_MAIN_RECORDINGS, null, values);
        mSQLDB.close();
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase mSQLDB = mRecordingsDB.getWritableDatabase();
        // count is the number of rows removed. A null selection deletes every row.
        int count = mSQLDB.delete(recql.TABLE_MAIN_RECORDINGS, selection, selectionArgs);
        mSQLDB.close();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase mSQLDB = mRecordingsDB.getWritableDatabase();
        // count is the number of rows changed. As with delete, a null selection applies the values
        // to every row.
        int count = mSQLDB.update(recql.TABLE_MAIN_RECORDINGS, values, selection, selectionArgs);
        mSQLDB.close();
        return count;
    }
}
