/*
 * Writes MP3 files from 16-bit PCM samples through a native encoder library loaded when the class
 * loads. Calls must follow a fixed order: setOutputFile opens the file, initEncoder configures the
 * native side, encode is called for each block of samples, then flush writes the encoder's
 * remaining bytes and close releases the file and the native encoder. Each step returns 0 or a
 * byte count on success and a negative code on failure, with a different code for each kind of
 * failure. The most recent encode buffer is kept and reused by flush.
 */
package com.module.callrecorder.mp3lame;

import android.support.annotation.Keep;

import com.module.callrecorder.util.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MP3Encoder {
    @Keep
    private long m_native_pointer;
    /**
     * Created by each encode call and reused by flush, so it stays null until the first encode.
     */
    private byte[] buffer;
    private FileOutputStream outputStream = null;
    /**
     * Set by initEncoder and used only to size the output buffer.
     */
    private int channels = 1;

    static {
        // A load failure is only logged, so the class still loads, but any later native call would
        // then fail with UnsatisfiedLinkError.
        try {
            System.loadLibrary("mp3lame");
        } catch (Exception e) {
            AppUtils.logError("[MP3Encoder] LOAD Exception = " + e);
        } catch (Throwable e) {
            AppUtils.logError("[MP3Encoder] LOAD Throwable = " + e);
        }
    }

    /**
     * Returns 0 on success or -1 if the file cannot be opened; encode, flush and close all write
     * through this stream, so it must succeed first.
     */
    public int setOutputFile(String outFilePath) {
        int error = 0;
        try {
            this.outputStream = new FileOutputStream(new File(outFilePath));
        } catch (FileNotFoundException e) {
            error = -1;
        }

        return error;
    }

    public void initEncoder(int inputSampleRate, int inputChannelCount, int outputBitRate, int outputQuality) {
        this.channels = inputChannelCount;
        // The final argument is a fixed encoder preset passed straight to the native side.
        this.native_init(inputSampleRate, inputChannelCount, outputBitRate, outputQuality, 5);
    }

    public int encode(short[] samples) {
        // Sized by the 1.25 × samples + 7200 bytes bound that LAME gives for worst-case output,
        // scaled by channel count; for 1024 mono samples that is 1280 + 7200 = 8480 bytes.
        this.buffer = new byte[(int) (samples.length * this.channels * 1.25 + 7200.0)];
        // The same array is passed as both left and right input.
        int numberOfEncodedBytes = this.native_encode(samples, samples, samples.length, this.buffer);
        if (numberOfEncodedBytes < 0) {
            return -2;
        } else {
            try {
                this.outputStream.write(this.buffer, 0, numberOfEncodedBytes);
                return numberOfEncodedBytes;
            } catch (IOException e) {
                return -3;
            }
        }
    }

    /**
     * Returns -10 when encode has never run, because no buffer exists yet; otherwise it writes
     * whatever the encoder still holds.
     */
    public int flush() {
        if (this.buffer == null) {
            return -10;
        }

        int numberOfEncodedBytes = this.native_flush(this.buffer);
        if (numberOfEncodedBytes < 0) {
            return -2;
        }

        if (numberOfEncodedBytes > 0) {
            try {
                this.outputStream.write(this.buffer, 0, numberOfEncodedBytes);
            } catch (IOException e) {
                return -3;
            }
        }

        return 0;
    }

    /**
     * Returns -4 if closing the file fails, and in that case native_close is not reached.
     */
    public int close() {
        try {
            this.outputStream.close();
        } catch (IOException e) {
            return -4;
        }

        this.native_close();
        return 0;
    }

    private native void native_init(int sampleRate, int channelCount, int bitRate, int quality, int encoderPreset);

    private native int native_encode(short[] leftSamples, short[] rightSamples, int sampleCount, byte[] outputBuffer);

    private native int native_flush(byte[] outputBuffer);

    private native int native_close();
}
