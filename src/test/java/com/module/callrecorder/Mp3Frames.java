/*
 * Parses an MP3 file as a run of back-to-back Layer III frame headers and adds up frame and sample
 * counts, so a test can check the bitrate, sample rate and length the encoder produced. Each
 * header gives the bitrate and sample rate, and these two give the byte length used to jump to the
 * next header. A frame that breaks sync, is not Layer III, or changes bitrate or sample rate fails
 * with an AssertionError.
 */
package com.module.callrecorder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Reads an MP3 file frame by frame (MPEG 1, 2 and 2.5 Layer III), failing on anything else. */
public class Mp3Frames {
    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[][] RATES = {{11025, 12000, 8000}, null, {22050, 24000, 16000}, {44100, 48000, 32000}};

    public int frames;
    public int bitRate;
    public int sampleRate;
    public int samples;

    public static Mp3Frames read(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        Mp3Frames mp3 = new Mp3Frames();
        int at = 0;
        while (at < data.length) {
            int header = ((data[at] & 0xff) << 24) | ((data[at + 1] & 0xff) << 16) | ((data[at + 2] & 0xff) << 8) | (data[at + 3] & 0xff);
            // The top 11 bits must all be set for frame sync, and the two layer bits must hold the
            // Layer III code.
            if ((header >>> 21) != 0x7ff || ((header >> 17) & 3) != 1) {
                throw new AssertionError("no Layer III frame at byte " + at);
            }
            int version = (header >> 19) & 3;
            int bitRate = (version == 3 ? BITRATES_V1 : BITRATES_V2)[(header >> 12) & 15];
            // Version 3 uses the MPEG 1 rates, 2 the MPEG 2 rates and 0 the MPEG 2.5 rates; the
            // reserved version 1 has a null row.
            int sampleRate = RATES[version][(header >> 10) & 3];
            int padding = (header >> 9) & 1;
            int perFrame = version == 3 ? 1152 : 576;
            if (mp3.frames > 0 && (bitRate != mp3.bitRate || sampleRate != mp3.sampleRate)) {
                throw new AssertionError("frame " + mp3.frames + " changes bitrate or sample rate");
            }
            mp3.bitRate = bitRate;
            mp3.sampleRate = sampleRate;
            mp3.frames++;
            mp3.samples += perFrame;
            // Frame length in bytes is samples / 8 × kbps × 1000 / sample rate, plus padding, e.g.
            // 1152 / 8 × 128 × 1000 / 44100 = 417, or 418 when padded.
            at += perFrame / 8 * bitRate * 1000 / sampleRate + padding;
        }
        return mp3;
    }

    public double seconds() {
        // E.g. 115 frames of 1152 samples at 44100 Hz give 132480 / 44100 ≈ 3.004 seconds.
        return (double) samples / sampleRate;
    }
}
