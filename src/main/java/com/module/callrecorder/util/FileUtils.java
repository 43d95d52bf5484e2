/*
 * Media store helpers. One asks the system media scanner to index a single file. The others delete
 * MediaStore audio rows, either by a raw selection or by file paths matched against the DATA
 * column.
 */
package com.module.callrecorder.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;

public class FileUtils {
    public static void scanMediaFile(Context context, File tempFile) {
        // From KitKat the single-file scan broadcast is sent. Older releases get a media-mounted
        // broadcast carrying the file's URI instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(tempFile));
            context.sendBroadcast(intent);
        } else {
            Uri tempUri = Uri.fromFile(tempFile);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, tempUri));
        }
    }

    public static void deleteAudioRows(Context context, String selection, String[] selectionArgs) {
        ContentResolver resolver = context.getContentResolver();
        try {
            // An SQLiteException from the delete is swallowed, so callers get no signal when rows
            // were not removed.
            resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs);
        } catch (SQLiteException expectUnsupportedTypeException) {
        }
    }

    public static void deleteFilesByPath(Context context, final String... files) {
        String dataArg = MediaStore.Audio.Media.DATA;
        String queryArg = "";
        String[] selectionArgs = new String[files.length];
        // Builds one placeholder per path, joined by OR, so two paths give "DATA = ? OR DATA = ?"
        // with the paths as arguments. With no paths the selection string stays empty.
        for (int i = 0; i < files.length; i++) {
            String fileUri = files[i];
            queryArg += (dataArg + " = ?");
            if (i < files.length - 1) {
                queryArg += " OR ";
            }
            selectionArgs[i] = String.valueOf(fileUri);
        }
        deleteAudioRows(context, queryArg, selectionArgs);
    }
}
