/*
 * Serves contact lookups from two tables in an in-memory SQLite database that add() fills before
 * the app queries. Phone-number lookups read the phones table, and photo lookups read one contacts
 * row by the ID in the URI. Every other query reads the contacts table with the caller's own
 * selection. Inserts, updates and deletes change nothing.
 */
package com.module.callrecorder;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The phone's contacts provider as the app reads it: phone rows (contact_id, display_name, data1
 * number, photo_id), contacts by _id, and each contact's photo under contacts/ID/photo.
 */
public class PhoneContacts extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so every provider instance starts empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phones (contact_id TEXT, display_name TEXT, data1 TEXT, photo_id TEXT)");
        db.execSQL("CREATE TABLE contacts (_id INTEGER, display_name TEXT, data15 BLOB)");
        return true;
    }

    /** Adds a contact with one number and, when photo is not null, its photo. */
    public void add(int id, String name, String number, byte[] photo) {
        ContentValues phone = new ContentValues();
        phone.put("contact_id", String.valueOf(id));
        phone.put("display_name", name);
        phone.put("data1", number);
        // photo_id is left null for a contact with no photo, so a lookup on the phone row shows
        // whether a photo exists.
        phone.put("photo_id", photo == null ? null : String.valueOf(id));
        db.insert("phones", null, phone);
        ContentValues contact = new ContentValues();
        contact.put("_id", id);
        contact.put("display_name", name);
        contact.put("data15", photo);
        db.insert("contacts", null, contact);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Any path under /data/phones, such as a filtered lookup, goes to the phones table with
        // the caller's selection.
        if (uri.getPath().startsWith("/data/phones")) {
            return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
        }
        if (uri.getPath().endsWith("/photo")) {
            // For contacts/ID/photo, path segment 1 is the ID, and a contact whose data15 is null
            // gives an empty cursor, not a row with a null blob.
            return db.query("contacts", projection, "_id = ? AND data15 IS NOT NULL",
                    new String[]{uri.getPathSegments().get(1)}, null, null, null);
        }
        return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Writes are ignored: insert returns null, and delete and update report zero rows.
     */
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
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
