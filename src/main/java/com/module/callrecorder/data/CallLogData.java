/*
 * Holds one call recording's details and carries them between Android components as a Parcelable.
 * The private constructor reads the fields back in exactly the order writeToParcel writes them:
 * five strings, two longs, then an int. CREATOR rebuilds instances from that stream. Everything
 * else is plain get and set access with no checks.
 */
package com.module.callrecorder.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CallLogData implements Parcelable {
    /**
     * Android looks this field up by name to rebuild objects from a Parcel, so it must stay
     * public, static and called CREATOR.
     */
    public static final Parcelable.Creator<CallLogData> CREATOR
            = new Parcelable.Creator<CallLogData>() {
        public CallLogData createFromParcel(Parcel in) {
            return new CallLogData(in);
        }

        public CallLogData[] newArray(int size) {
            return new CallLogData[size];
        }
    };

    /** "incoming" or "outgoing", from the recording's file name. */
    private String callType;
    private String phoneNumber;
    private String memo;
    /** Length in milliseconds, as text from the file's metadata. */
    private String duration;
    private String filePath;
    /**
     * -1 marks startTime, fileSize and lock as not yet set, and a Parcel round trip keeps the
     * -1.
     */
    private long startTime = -1;
    private long fileSize = -1;
    /** 1 while the recording is locked against deletion, else 0. */
    private int lock = -1;

    public CallLogData(){

    }

    /**
     * The order is callType, phoneNumber, memo, duration, filePath, startTime, fileSize, lock, and
     * it must match writeToParcel exactly. A field added or moved on one side only would shift
     * every later value into the wrong field, such as reading the memo into duration.
     */
    private CallLogData(Parcel in){
        callType = in.readString();
        phoneNumber = in.readString();
        memo = in.readString();
        duration = in.readString();
        filePath = in.readString();
        startTime = in.readLong();
        fileSize = in.readLong();
        lock = in.readInt();
    }

    /**
     * Returns 0 because only strings and numbers are written, with no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * The flags are ignored, since the output is the same for every write.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(callType);
        out.writeString(phoneNumber);
        out.writeString(memo);
        out.writeString(duration);
        out.writeString(filePath);
        out.writeLong(startTime);
        out.writeLong(fileSize);
        out.writeInt(lock);
    }

    @Override
    public String toString() {
        // Only the phone number goes into the text, so a logged object shows no path, memo, times
        // or size.
        return "[CALLLOGDATA] PHONENUMBER = " + phoneNumber;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long time) {
        this.startTime = time;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public int getLock() {
        return lock;
    }

    public void setLock(int lock) {
        this.lock = lock;
    }
}
