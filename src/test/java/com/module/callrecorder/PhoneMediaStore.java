/*
 * Keeps audio rows in an in-memory SQLite table so the app can insert, look up and delete media
 * entries by their _data path. Every query and delete acts on that single table, whatever the URI.
 * Updates change nothing.
 */
package com.module.callrecorder;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** The phone's media store as the app uses it: audio rows found and deleted by their _data path. */
public class PhoneMediaStore extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // _id is an INTEGER PRIMARY KEY, so SQLite assigns it on insert when the values leave it
        // out.
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row's ID is appended to the caller's URI, which gives the content URI of the
        // inserted row.
        return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("audio", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
