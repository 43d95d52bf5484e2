package com.module.callrecorder;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The phone's microphone: a 440 Hz tone of the given length at the recorder's sample rate, as
 * 16-bit little-endian PCM; silence (no bytes) after it. Remembers the source it was opened with.
 */
public class Microphone implements ShadowAudioRecord.AudioRecordSourceProvider {
    private final double seconds;
    private volatile long samplesLeft = -1;
    private long sample = 0;
    public volatile int audioSource = -1;
    public volatile int sampleRate = -1;

    public Microphone(double seconds) {
        this.seconds = seconds;
    }

    public boolean done() {
        return samplesLeft == 0;
    }

    /** Robolectric asks for the source at every read; the tone starts at the first. */
    @Override
    public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
        if (samplesLeft < 0) {
            audioSource = record.getAudioSource();
            sampleRate = record.getSampleRate();
            samplesLeft = (long) (seconds * sampleRate);
        }
        return source;
    }

    private final ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            int count = (int) Math.min(size / 2, samplesLeft);
            if (count == 0) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return 0;
            }
            for (int i = 0; i < count; i++, sample++) {
                short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / sampleRate));
                data[offset + 2 * i] = (byte) value;
                data[offset + 2 * i + 1] = (byte) (value >> 8);
            }
            samplesLeft -= count;
            return count * 2;
        }
    };
}
