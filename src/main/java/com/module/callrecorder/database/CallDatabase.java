/*
 * Gives the app one shared SQLite helper, reached through getInstance and built on first use from
 * AppContext, so AppContext.init must already have run. Call rows are written only through
 * toValues and read only through queryCalls, which keeps the odd column-to-field mapping the same
 * in both directions. The start time is the key for update and delete, the note column is the key
 * for findCall, and sample rates come back sorted by rate.
 */
package com.module.callrecorder.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.module.callrecorder.data.CallLogData;
import com.module.callrecorder.data.SampleRateData;
import com.module.callrecorder.util.AppContext;

import java.util.ArrayList;

/**
 * The recorded calls, one row for each CallLogData field and keyed by the start time, and the
 * sample rates that AudioRecord accepted on this device. The calls columns keep the names of the
 * stored schema: contact_name holds the call type, file_path the memo, record_date the duration,
 * note the file path, duration the file size and call_type the lock.
 */
public class CallDatabase extends SQLiteOpenHelper {
    /**
     * queryCalls reads the cursor by position, so this order must match the setters there:
     * position 0 is the call type and position 7 is the lock.
     */
    private static final String[] CALL_COLUMNS = new String[]{"contact_name", "phone_number",
            "file_path", "record_date", "note", "start_time", "duration", "call_type"};

    private static CallDatabase instance;

    /**
     * Synchronized so that two threads calling at the same moment still create only one helper and
     * one open database.
     */
    public static synchronized CallDatabase getInstance() {
        if (instance == null) {
            instance = new CallDatabase(AppContext.getContext());
        }
        return instance;
    }

    private CallDatabase(Context context) {
        // Version 1 with a named file: SQLiteOpenHelper runs onCreate only when the file does not
        // exist yet.
        super(context, "callrecorder.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE calls (contact_name TEXT, phone_number TEXT, file_path TEXT,"
                + " record_date TEXT, note TEXT, start_time INTEGER, duration INTEGER, call_type INTEGER)");
        db.execSQL("CREATE TABLE sample_rates (sample_rate INTEGER, timestamp INTEGER, label TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addCall(CallLogData data) {
        // Each call adds a new row. A second insert with the same start time gives two rows, and
        // updateCallLog and deleteCallLog then act on both.
        getWritableDatabase().insert("calls", null, toValues(data));
    }

    /** The call whose file (kept in the note column) is at path, or null. */
    public CallLogData findCall(String path) {
        // If several rows share the path, the first one the cursor returns is used.
        ArrayList<CallLogData> calls = queryCalls("note = ?", new String[]{path});
        return calls.isEmpty() ? null : calls.get(0);
    }

    public void updateCallLog(CallLogData data) {
        // Only rows whose start_time equals the data's start time change, and every column is
        // overwritten from the data. If no row matches, nothing is written and no row is added.
        getWritableDatabase().update("calls", toValues(data), "start_time = ?",
                new String[]{String.valueOf(data.getStartTime())});
    }

    public void deleteCallLog(long startTime) {
        getWritableDatabase().delete("calls", "start_time = ?", new String[]{String.valueOf(startTime)});
    }

    public ArrayList<CallLogData> getAllCalls() {
        return queryCalls(null, null);
    }

    public void addSampleRate(SampleRateData data) {
        ContentValues values = new ContentValues();
        values.put("sample_rate", data.getSampleRate());
        values.put("timestamp", data.getTimestamp());
        values.put("label", data.getLabel());
        getWritableDatabase().insert("sample_rates", null, values);
    }

    public ArrayList<SampleRateData> getAllSampleRates() {
        ArrayList<SampleRateData> rates = new ArrayList<>();
        // Ordered by sample_rate ascending. With rates 44100, 8000 and 16000 stored, the list
        // comes back as 8000, 16000, 44100.
        Cursor cursor = getReadableDatabase().query("sample_rates",
                new String[]{"sample_rate", "timestamp", "label"}, null, null, null, null, "sample_rate");
        while (cursor.moveToNext()) {
            SampleRateData data = new SampleRateData();
            data.setSampleRate(cursor.getInt(0));
            data.setTimestamp(cursor.getLong(1));
            data.setLabel(cursor.getString(2));
            rates.add(data);
        }
        cursor.close();
        return rates;
    }

    private ArrayList<CallLogData> queryCalls(String selection, String[] selectionArgs) {
        ArrayList<CallLogData> calls = new ArrayList<>();
        // No ORDER BY is given, so callers get the rows in whatever order SQLite yields them.
        Cursor cursor = getReadableDatabase().query("calls", CALL_COLUMNS, selection, selectionArgs,
                null, null, null);
        while (cursor.moveToNext()) {
            CallLogData data = new CallLogData();
            data.setCallType(cursor.getString(0));
            data.setPhoneNumber(cursor.getString(1));
            data.setMemo(cursor.getString(2));
            data.setDuration(cursor.getString(3));
            data.setFilePath(cursor.getString(4));
            data.setStartTime(cursor.getLong(5));
            data.setFileSize(cursor.getLong(6));
            // The lock is stored as an integer; the tests use 1 for locked and 0 for unlocked.
            data.setLock(cursor.getInt(7));
            calls.add(data);
        }
        cursor.close();
        return calls;
    }

    private static ContentValues toValues(CallLogData data) {
        // All eight columns are put, so an update through these values replaces the whole row and
        // not just the changed field.
        ContentValues values = new ContentValues();
        values.put("contact_name", data.getCallType());
        values.put("phone_number", data.getPhoneNumber());
        values.put("file_path", data.getMemo());
        values.put("record_date", data.getDuration());
        values.put("note", data.getFilePath());
        values.put("start_time", data.getStartTime());
        values.put("duration", data.getFileSize());
        values.put("call_type", data.getLock());
        return values;
    }
}
