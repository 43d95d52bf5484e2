package com.module.callrecorder.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable call-log entry. It is rebuilt from a Parcel by CREATOR through the private
 * constructor below.
 */
public class CallLogData implements Parcelable {
    public static final Parcelable.Creator<CallLogData> CREATOR
            = new Parcelable.Creator<CallLogData>() {
        public CallLogData createFromParcel(Parcel in) {
            return new CallLogData(in);
        }

        public CallLogData[] newArray(int size) {
            return new CallLogData[size];
        }
    };

    private String contactName;
    private String phoneNumber;
    private String filePath;
    private String recordDate;
    private String note;
    /**
     * -1 marks startTime, duration and callType as not yet set, and a Parcel round trip keeps the
     * -1.
     */
    private long startTime = -1;
    private long duration = -1;
    private int callType = -1;

    public CallLogData(){

    }

    /**
     * Reads in exactly the order writeToParcel writes: five strings, two longs, then one int.
     * Adding, removing or reordering a field must change both methods together, or every later
     * value is read from the wrong position.
     */
    private CallLogData(Parcel in){
        contactName = in.readString();
        phoneNumber = in.readString();
        filePath = in.readString();
        recordDate = in.readString();
        note = in.readString();
        startTime = in.readLong();
        duration = in.readLong();
        callType = in.readInt();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(contactName);
        out.writeString(phoneNumber);
        out.writeString(filePath);
        out.writeString(recordDate);
        out.writeString(note);
        out.writeLong(startTime);
        out.writeLong(duration);
        out.writeInt(callType);
    }

    @Override
    public String toString() {
        return "[CALLLOGDATA] PHONENUMBER = " + phoneNumber;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getRecordDate() {
        return recordDate;
    }

    public void setRecordDate(String recordDate) {
        this.recordDate = recordDate;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long time) {
        this.startTime = time;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }
}
