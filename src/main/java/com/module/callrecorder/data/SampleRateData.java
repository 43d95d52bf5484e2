/*
 * Carries a sample rate with a timestamp and a label between Android components as a Parcelable.
 * writeToParcel writes an int, a long, then a string, and the private constructor reads them back
 * in that same order.
 */
package com.module.callrecorder.data;

import android.os.Parcel;
import android.os.Parcelable;

public class SampleRateData implements Parcelable {
    public static final Parcelable.Creator<SampleRateData> CREATOR
            = new Parcelable.Creator<SampleRateData>() {
        public SampleRateData createFromParcel(Parcel in) {
            return new SampleRateData(in);
        }

        public SampleRateData[] newArray(int size) {
            return new SampleRateData[size];
        }
    };

    private int sampleRate;
    /**
     * Starts at -1, not 0, so an object whose timestamp was never set keeps that -1 through a
     * Parcel round trip.
     */
    private long timestamp = -1;
    private String label;

    public SampleRateData(){

    }

    /**
     * Must read in the same order as writeToParcel (int, long, string), or the values shift into
     * the wrong fields.
     */
    private SampleRateData(Parcel in){
        sampleRate = in.readInt();
        timestamp = in.readLong();
        label = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(sampleRate);
        out.writeLong(timestamp);
        out.writeString(label);
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        // Returns fixed text with no field values.
        return "SampleRateData";
    }
}
