package com.module.callrecorder.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and the state of the call being recorded, in one SharedPreferences file.
 * List settings are stored as the index of the item chosen in SettingActivity.
 */
public class Preferences {
    private static final String NAME = "callrecorder";

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** When the rewarded ad was last watched; a time of today means no ads for the day. */
    public static long getShowAdVideoTime(Context context) {
        return get(context).getLong("show_ad_video_time", 0L);
    }

    public static void setShowAdVideoTime(Context context, long time) {
        get(context).edit().putLong("show_ad_video_time", time).apply();
    }

    /** Comma-joined numbers that are not recorded. */
    public static String getFilterContacts(Context context) {
        return get(context).getString("filter_contacts", "");
    }

    public static void setFilterContacts(Context context, String contacts) {
        get(context).edit().putString("filter_contacts", contacts).apply();
    }

    /** Number of the current call: "NONE" between calls, "xxx" while it is unknown. */
    public static String getInfoNumber(Context context) {
        return get(context).getString("info_number", "NONE");
    }

    public static void setInfoNumber(Context context, String number) {
        get(context).edit().putString("info_number", number).apply();
    }

    /** Type of the current call: "incoming", or "IDLE" until a call rings. */
    public static String getInfoType(Context context) {
        return get(context).getString("info_type", "IDLE");
    }

    public static void setInfoType(Context context, String type) {
        get(context).edit().putString("info_type", type).apply();
    }

    public static boolean getRecordAllCalls(Context context) {
        return get(context).getBoolean("record_all_calls", true);
    }

    public static void setRecordAllCalls(Context context, boolean record) {
        get(context).edit().putBoolean("record_all_calls", record).apply();
    }

    /** Path of the file being recorded, for the rename of an "xxx_" file at the end of a call. */
    public static String getRecordingPath(Context context) {
        return get(context).getString("recording_path", "");
    }

    public static void setRecordingPath(Context context, String path) {
        get(context).edit().putString("recording_path", path).apply();
    }

    public static boolean getExternalPlayer(Context context) {
        return get(context).getBoolean("external_player", false);
    }

    public static void setExternalPlayer(Context context, boolean external) {
        get(context).edit().putBoolean("external_player", external).apply();
    }

    /** 0 off, 1 three days, 2 one week, 3 two weeks, 4 one month. */
    public static int getAudioAutoDelete(Context context) {
        return get(context).getInt("audio_auto_delete", 0);
    }

    public static void setAudioAutoDelete(Context context, int index) {
        get(context).edit().putInt("audio_auto_delete", index).apply();
    }

    /** 0 to 7: 320, 256, 192, 160, 128, 96, 64 and 32 kbps. */
    public static int getAudioBitrate(Context context) {
        return get(context).getInt("audio_bitrate", 4);
    }

    public static void setAudioBitrate(Context context, int index) {
        get(context).edit().putInt("audio_bitrate", index).apply();
    }

    /** 0 AMR, 1 3GP, 2 MP4, 3 MP3. */
    public static int getOutputFormat(Context context) {
        return get(context).getInt("output_format", 3);
    }

    public static void setOutputFormat(Context context, int index) {
        get(context).edit().putInt("output_format", index).apply();
    }

    /** 0 uplink, 1 downlink, 2 voice call, 3 voice communication; settings show it as automatic. */
    public static int getAudioSource(Context context) {
        return get(context).getInt("audio_source", 3);
    }
}
