/*
 * Provider over sngsql's songs table, with one URI, MEDIA_CONTENT_URI. query cuts a trailing LIMIT
 * clause off the sort order and passes it as SQLite's limit. This lets callers going through
 * ContentResolver, whose query takes no limit, cap the number of rows. Other URIs get null. insert
 * and delete change nothing and return null and 0. update writes to the table for any URI and
 * leaves the database open.
 */
package com.galreria.musicplayer.free.cp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.galreria.musicplayer.free.bd.sngsql;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class sncp extends ContentProvider {

    public static final String PROVIDER_NAME = "com.galreria.musicplayer.free.cp.sncp";
    public static final Uri MEDIA_CONTENT_URI =
            Uri.parse("content://"+ PROVIDER_NAME + "/media");

    private static final int MEDIA = 1;
    private static final UriMatcher uriMatcher;
    static{
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, "media", MEDIA);
    }

    // A sort order may end in "LIMIT n"; that part goes to query's limit argument.
    private static final Pattern LIMIT = Pattern.compile("(?i)^(.*?)\\s*\\bLIMIT\\s+(\\d+)\\s*$");

    sngsql mSongsDB;

    @Override
    public boolean onCreate() {
        mSongsDB = new sngsql(getContext());
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if(uriMatcher.match(uri) == MEDIA){
            String limit = null;
            if (sortOrder != null) {
                // Example: "title ASC LIMIT 5" leaves sortOrder "title ASC" and limit "5". "limit
                // 10" also matches, since the pattern ignores case.
                Matcher m = LIMIT.matcher(sortOrder);
                if (m.matches()) {
                    // An order that is only "LIMIT 1" leaves an empty first group, so it becomes
                    // null and SQLite applies no ORDER BY. A sort order without a trailing LIMIT n
                    // does not match and is passed on unchanged.
                    sortOrder = m.group(1).length() > 0 ? m.group(1) : null;
                    limit = m.group(2);
                }
            }
            SQLiteDatabase mSQLDB = mSongsDB.getWritableDatabase();
            // limit stays null unless a LIMIT clause was split off, and null means no row cap.
            return mSQLDB.query(sngsql.TABLE_NAME,
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sortOrder,
                    limit);
        } else { return null; }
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
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase mSQLDB = mSongsDB.getWritableDatabase();
        return mSQLDB.update(sngsql.TABLE_NAME, values, selection, selectionArgs);
    }
}
