/*
 * Records audio on a background thread by reading mono 16-bit PCM from AudioRecord and passing it
 * to MP3Encoder, which writes to filePath. doInBackground runs until stopRecording clears
 * isRecording from another thread, then flushes and closes the encoder. It returns 0, or a
 * negative code for the step that failed. onPostExecute passes that code and the path to the
 * ResultCallback.
 */
package com.module.callrecorder.task;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;

import com.module.callrecorder.callback.ResultCallback;
import com.module.callrecorder.mp3lame.MP3Encoder;
import com.module.callrecorder.util.AppUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidParameterException;

public class RecordingTask extends AsyncTask<Void, String, Integer> {

    private MP3Encoder encoder;
    private String filePath;
    private int sampleRate;
    private int bitRate;
    private int audioSource;
    private float gain = 1.0f;
    private ResultCallback listener;
    private long bytesRecorded = 0;
    private long startTime = 0L;
    private long lastTime = 0L;
    /**
     * Volatile because stopRecording writes it from another thread while the loop in
     * doInBackground reads it.
     */
    private volatile boolean isRecording = false;

    public RecordingTask(String path, int audio_source, int sample_rate, int bit_rate, ResultCallback callback){
        // A rate of zero or less is rejected at construction, before any recording resources
        // exist.
        if(sample_rate <= 0)
            throw new InvalidParameterException("Invalid sample rate specified.");
        AppUtils.logDebug("[CallRecording] SAMPLERATE = "+sample_rate+", BITRATE = "+bit_rate+", AUDIOSOURCE = "+audio_source);
        encoder = new MP3Encoder();
        filePath = path;
        audioSource = audio_source;
        sampleRate = sample_rate;
        bitRate = bit_rate;
        listener = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        bytesRecorded = 0;

        if (encoder == null) {
            return -1;
        }

        // Raises the worker thread to the audio priority so its reads are scheduled ahead of
        // ordinary threads.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        int min_buffer_size = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AppUtils.logDebug("[doInBackground] min_buffer_size = "+min_buffer_size);

        // getMinBufferSize reports unsupported parameters or a query failure as a negative value,
        // which is returned as -2.
        if(min_buffer_size < 0){
            return -2;
        }

        AudioRecord audioRecord = null;

        // On failure, retry once with the other audio source
        try {
            audioRecord = new AudioRecord(audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, min_buffer_size);
        }catch(IllegalArgumentException ie){
            // VOICE_COMMUNICATION switches to VOICE_CALL, and any other source switches to
            // VOICE_COMMUNICATION; the field keeps the new value for the state check below.
            if(audioSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION){
                audioSource = MediaRecorder.AudioSource.VOICE_CALL;
            }else{
                audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
            }
            AppUtils.logError("[doInBackground][IllegalArgumentException] = "+ie+", AUDIO_SOURCE = "+audioSource);
            try {
                audioRecord = new AudioRecord(audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, min_buffer_size);
            }catch(IllegalArgumentException ie2){
                return -9;
            }
        }

        int audioRecordState1 = audioRecord.getState();
        AppUtils.logDebug("[doInBackground] AudioRecord STATE1 = "+audioRecordState1);

        if (audioRecordState1 != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();

            AppUtils.logError("[doInBackground] AudioRecord can't initialize!");

            // The swap repeats here. For example, if VOICE_CALL throws above, VOICE_COMMUNICATION
            // is built; if that one is uninitialized, VOICE_CALL is tried again before giving -9.
            if(audioSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION){
                audioSource = MediaRecorder.AudioSource.VOICE_CALL;
            }else{
                audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
            }

            try{
                audioRecord = new AudioRecord(audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, min_buffer_size);
                int audioRecordState2 = audioRecord.getState();
                AppUtils.logDebug("[doInBackground] AudioRecord STATE2 = "+audioRecordState2);

                if (audioRecordState2 != AudioRecord.STATE_INITIALIZED) {
                    audioRecord.release();
                    return -9;
                }
            }catch(IllegalArgumentException ie){
                return -9;
            }
        }

        // A -1 from setOutputFile releases the recorder and returns -3 before the encoder is set
        // up.
        if(encoder.setOutputFile(filePath) == -1){
            audioRecord.release();
            return -3;
        }

        // Mono (channel count 1) at the same sample rate that AudioRecord captures, with the
        // requested bit rate.
        encoder.initEncoder(sampleRate, 1, bitRate, 5);
        isRecording = true;

        try{
            audioRecord.startRecording();

            int recordingState = audioRecord.getRecordingState();
            // A recorder that did not enter the recording state returns -4; the finally block
            // still releases it and closes the encoder.
            if(recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                return -4;
            }

            startTime = System.currentTimeMillis();
            byte[] p_buffer = new byte[min_buffer_size];

            while (isRecording) {
                int n_bytes = audioRecord.read(p_buffer, 0, p_buffer.length);

                if (n_bytes > 0) {
                    // Each 16-bit sample is two little-endian bytes, so for example a 3200-byte
                    // read becomes 1600 shorts. Reads of zero or less are skipped and the loop
                    // keeps polling.
                    short[] s_buffer = new short[n_bytes / 2];
                    ByteBuffer.wrap(p_buffer, 0, n_bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s_buffer);

                    int result = encoder.encode(s_buffer);

                    // Encoder results -2 and -3 end recording as -5 and -6; any other value is
                    // counted as encoded bytes.
                    if(result == -2){
                        return -5;
                    }else if(result == -3){
                        return -6;
                    }

                    bytesRecorded += result;

                    // Stop when the encoded output grows past the size limit
                    if (bytesRecorded > 4284481535L) {
                        return -7;
                    }
                }
            }

            if(encoder != null){
                // Flushing after the loop writes out audio still buffered in the encoder, with the
                // same error mapping as encode.
                int result = encoder.flush();
                if(result == -2){
                    return -5;
                }else if(result == -3){
                    return -6;
                }
                bytesRecorded += result;
            }

            return 0;
        }catch(IllegalStateException is){
            AppUtils.logError("[IllegalStateException] startRecording = "+is);
            return -4;
        }finally{
            if(audioRecord != null){
                if(audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
                audioRecord.release();
            }
            if(encoder != null){
                // A return in finally replaces whatever the try block returned, so a close result
                // of -4 turns even a successful 0 into -8.
                if(encoder.close() == -4){
                    return -8;
                }
            }
            startTime = 0;
            isRecording = false;
        }
    }

    protected void handleProgress(String... params) {}

    @Override
    protected void onProgressUpdate(String[] params) {
        handleProgress(params);
    }

    protected void notifyResult(Integer result){
        // Called on the main thread with the result code and the output path, whether the
        // recording succeeded or not.
        if(listener != null) listener.onResult(result, filePath);
    }

    @Override
    protected void onPostExecute(Integer result) {
        notifyResult(result);
    }

    public void stopRecording() {
        // Only clears the flag; recording ends once the current read returns, and the encoder is
        // then flushed and closed on the worker thread.
        isRecording = false;
    }
}
