/*
 * Static helpers used across the app: contact-name lookup by phone number, the package version
 * name, readable byte sizes and durations, the contact-filter membership test, and debug-gated
 * logging. None of them keeps state. The lookup and version methods swallow failures and return an
 * empty string instead of throwing.
 */
package com.module.callrecorder.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.module.callrecorder.config.AppConstants;

import java.util.Arrays;

public class AppUtils {

    /**
     * Runs two queries. The first finds the CONTACT_ID of a phone row whose NUMBER equals either
     * the raw number or a dashed variant of it. The second reads the DISPLAY_NAME of that contact.
     * A null context also yields "".
     */
    public static String getContactName(Context context, String phoneNumber) {
        String contactName = "";
        if (context != null) {
            Cursor cursor = null;
            try {
                /*
                 * Lookup the contact name from the contacts content database.
                 * Return an empty string if the contact name cannot be
                 * looked up.
                 */
                // Format phone number.
                String newPhoneNumber = "";
                if (phoneNumber != null) {
                    // The dashed variant depends on the length. Eleven digits split 3-4-4
                    // (12345678901 -> 123-4567-8901). Ten digits starting with "02" split 2-4-4,
                    // and other ten-digit numbers split 3-3-4. Nine digits split 2-3-4. Any other
                    // length leaves the variant empty.
                    if (phoneNumber.length() == 11) {
                        newPhoneNumber = phoneNumber.substring(0, 3) + "-" + phoneNumber.substring(3, 7) + "-" + phoneNumber.substring(7, 11);
                    } else if (phoneNumber.length() == 10) {
                        if (phoneNumber.startsWith("02")) {
                            newPhoneNumber = phoneNumber.substring(0, 2) + "-" + phoneNumber.substring(2, 6) + "-" + phoneNumber.substring(6, 10);
                        } else {
                            newPhoneNumber = phoneNumber.substring(0, 3) + "-" + phoneNumber.substring(3, 6) + "-" + phoneNumber.substring(6, 10);
                        }
                    } else if (phoneNumber.length() == 9) {
                        newPhoneNumber = phoneNumber.substring(0, 2) + "-" + phoneNumber.substring(2, 5) + "-" + phoneNumber.substring(5, 9);
                    }
                }

                // Query contact
                String[] phoneProjection = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID};
                String phoneSelection =
                        ContactsContract.CommonDataKinds.Phone.NUMBER + "=?" +
                        " or " +
                        ContactsContract.CommonDataKinds.Phone.NUMBER + "=?";
                // String.valueOf turns a null number into the text "null", so both selection
                // arguments are non-null strings.
                String[] phoneSelectionArgs = new String[]{String.valueOf(phoneNumber), newPhoneNumber};

                cursor = context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        phoneProjection, phoneSelection, phoneSelectionArgs, null);
                if (cursor != null) {
                    // moveToFirst followed by isFirst holds only when at least one row exists.
                    // Only the first matching phone row is used.
                    cursor.moveToFirst();
                    if (cursor.isFirst()) {
                        String contactId = cursor.getString(0);
                        String[] contactProjection = new String[]{ContactsContract.Contacts.DISPLAY_NAME};
                        // The name query filters Contacts by the _ID read from the first query.
                        String contactSelection = ContactsContract.Contacts._ID + "=" + contactId;
                        Cursor nameCursor = context.getContentResolver().query(
                                ContactsContract.Contacts.CONTENT_URI,
                                contactProjection, contactSelection, null, null);
                        if (nameCursor != null) {
                            nameCursor.moveToFirst();
                            if (nameCursor.isFirst()) {
                                contactName = nameCursor.getString(0);
                            }
                            nameCursor.close();
                        }
                    }
                    cursor.close();
                }
            } catch (Throwable e) {
                contactName = "";
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return contactName;
    }

    /**
     * Returns this app's versionName from the package manager, or "" when context is null or the
     * lookup throws.
     */
    public static String getVersionName(Context context) {
        if (context != null) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                return packageInfo.versionName;
            } catch (Exception ignored) {
            }
        }
        return "";
    }

    /**
     * Uses the largest binary unit the size reaches and prints two decimals. For example, 500 ->
     * "500.00byte", 1536 -> 1536/1024 -> "1.50KB", and 1048576 -> "1.00MB". String.format uses the
     * default locale, so the decimal separator may be a comma.
     */
    public static String formatSize(long size) {
        String formatSize;
        double cal = size;
        if (size < 1024) { // byte
            formatSize = String.format("%.2fbyte", cal);
        } else if (size < 1048576) { // KB
            cal = cal / 1024.0;
            formatSize = String.format("%.2fKB", cal);
        } else if (size < 1073741824) { // MB
            cal = cal / 1048576.0;
            formatSize = String.format("%.2fMB", cal);
        } else { // GB
            cal = cal / 1073741824.0;
            if (cal < 0) cal = 0.0;
            formatSize = String.format("%.2fGB", cal);
        }
        return formatSize;
    }

    /**
     * Whether number is one of the comma-joined numbers of the saved filter; a part of one is not.
     */
    public static boolean isFiltered(String filter, String number) {
        // Splitting "111,222" gives ["111", "222"], so "222" matches but "22" does not. Entries
        // are not trimmed, so a space after a comma becomes part of the entry.
        return Arrays.asList(filter.split(",")).contains(number);
    }

    /**
     * Takes milliseconds and truncates to whole seconds. For example, 3725000 ms -> 3725 s -> 62
     * min 5 s -> 1 h 2 min -> "1:02:05", and 65000 ms -> "1:05". Hours appear only from 60 minutes
     * up.
     */
    public static String formatDuration(long duration) {
        duration /= 1000;
        long min = duration / 60;
        long sec = duration % 60;
        long hr = 0;
        if (min >= 60) {
            hr = min / 60;
            min = min % 60;
        }
        String formatDuration;
        if (hr > 0) {
            formatDuration = String.format("%d:%02d:%02d", hr, min, sec);
        } else {
            formatDuration = String.format("%d:%02d", min, sec);
        }
        return formatDuration;
    }

    /*
     * Write debug log
     */
    public static void logDebug(String log) {
        // Both loggers stay silent unless AppConstants.debug is set, and they tag entries with
        // AppConstants.logTag.
        if (AppConstants.debug) {
            Log.d(AppConstants.logTag, log);
        }
    }

    /*
     * Write error log
     */
    public static void logError(String log) {
        if (AppConstants.debug) {
            Log.e(AppConstants.logTag, log);
        }
    }
}
