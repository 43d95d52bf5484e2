package com.module.callrecorder.config;

import android.Manifest;
import android.os.Environment;

public class AppConstants {
    /**
     * Turns on AppUtils' logging, the database dump after a list load and the test ad unit ids.
     */
    public static final boolean debug = false;
    public static final String logTag = "CallRecorder";

    /**
     * Recordings are saved as number_type_millis_.ext in recordingDir; contact photos for the
     * filter screen are cached as id_CONTACTID.png in thumbnailDir.
     */
    public static final String recordingDir = Environment.getExternalStorageDirectory() + "/CallRecorder/Recordings";
    public static final String thumbnailDir = Environment.getExternalStorageDirectory() + "/CallRecorder/Thumbnails";

    public static final String[] requiredPermissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CONTACTS};
}
