/*
 * A Robolectric shadow that replaces the native parts of AudioRecord so recording code can run on
 * the JVM. The minimum buffer size is worked out from the rate alone. Construction either throws
 * or builds the real object and adds one to the count, and release takes one away. A test can
 * check that held is back to its starting value once every record it opened has been released.
 */
package com.module.callrecorder;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The phone's audio input as seen from outside the app: counts the AudioRecords held open and, while
 * refusing is set, rejects every source as some phones do.
 */
@Implements(AudioRecord.class)
public class AudioInput {
    /**
     * Volatile, because a test may set it on its own thread while the record is built on another.
     */
    public static volatile boolean refusing = false;
    public static final AtomicInteger held = new AtomicInteger();

    @RealObject
    private AudioRecord record;

    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int format) {
        // For 44100 Hz this returns 8820. It never returns the negative error codes of the real
        // call for rates of 5 Hz or more.
        return sampleRate / 5;
    }

    @Implementation
    protected void __constructor__(int source, int sampleRate, int channels, int format, int bufferSize) {
        // The throw comes before the count, so a refused record leaves held unchanged.
        if (refusing) {
            throw new IllegalArgumentException("audio source " + source + " rejected");
        }
        Shadow.invokeConstructor(AudioRecord.class, record, ClassParameter.from(int.class, source),
                ClassParameter.from(int.class, sampleRate), ClassParameter.from(int.class, channels),
                ClassParameter.from(int.class, format), ClassParameter.from(int.class, bufferSize));
        held.incrementAndGet();
    }

    @Implementation
    protected void native_release() {
        held.decrementAndGet();
    }
}
