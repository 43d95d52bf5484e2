/*
 * Records phone calls as a started foreground service, one recording at a time. Each start reads
 * the call's number and type, the audio source, format and bitrate from Preferences, builds a file
 * path in the recordings directory, and picks a sample rate from the rates stored in CallDatabase.
 * MP3 output runs in a RecordingTask that reports back through onResult; other formats use a
 * MediaRecorder, retried once with another source if start fails. onDestroy stops whichever path
 * is active, and saveRecordingFile turns the finished file into a database row by splitting the
 * file name that createOutputPath built. The fields recorder, recordTask, outputPath and recording
 * carry this state between the callbacks.
 */
package com.module.callrecorder.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.module.callrecorder.R;
import com.module.callrecorder.activity.MainActivity;
import com.module.callrecorder.callback.ResultCallback;
import com.module.callrecorder.config.AppConstants;
import com.module.callrecorder.config.Preferences;
import com.module.callrecorder.data.CallLogData;
import com.module.callrecorder.data.SampleRateData;
import com.module.callrecorder.database.CallDatabase;
import com.module.callrecorder.task.RecordingTask;
import com.module.callrecorder.util.AppContext;
import com.module.callrecorder.util.AppUtils;
import com.module.callrecorder.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ServiceCallRecording extends Service
    implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener, ResultCallback {

    /**
     * Non-null only while the MediaRecorder path is running; onError and onDestroy both release it
     * and set it to null.
     */
    private MediaRecorder recorder = null;
    /**
     * Path of the current recording, shared by onDestroy and onError.
     */
    private String outputPath = "";
    /**
     * Non-null while the MP3 task runs; onResult clears it, and onDestroy checks it before
     * recorder.
     */
    private RecordingTask recordTask;

    /**
     * Both values become the first two parts of the file name, which saveRecordingFile later
     * splits on "_".
     */
    private String phoneNumber = "";
    private String callType = "";

    /**
     * Set before either recording path starts and cleared on every failure or finish; it guards
     * against a second start and decides whether onDestroy saves the file.
     */
    private boolean recording = false;

    /**
     * OVERRIDE METHODS
     *
     */
    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // Goes foreground before anything else. A start that arrives while recording is ignored,
        // so only one recording runs, and the service stays in the foreground.
        startForeground(2024, buildForegroundNotification());

        if (recording) {
            return START_STICKY;
        }

        phoneNumber = Preferences.getInfoNumber(this);
        callType = Preferences.getInfoType(this);

        // A stored type of "IDLE" is recorded as an outgoing call.
        if (callType.equals("IDLE")) {
            callType = "outgoing";
        }
        AppUtils.logDebug("[onStartCommand] NUMBER = " + phoneNumber + ", TYPE = " + callType);

        int recorderAudioSource;
        // Preference values 0 to 3 map to the voice sources; any other value is passed to
        // MediaRecorder as a raw source constant.
        int audioSource = Preferences.getAudioSource(this);
        if (audioSource == 0) {
            recorderAudioSource = MediaRecorder.AudioSource.VOICE_UPLINK;
        } else if (audioSource == 1) {
            recorderAudioSource = MediaRecorder.AudioSource.VOICE_DOWNLINK;
        } else if (audioSource == 2) {
            recorderAudioSource = MediaRecorder.AudioSource.VOICE_CALL;
        } else if (audioSource == 3) {
            recorderAudioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        } else {
            recorderAudioSource = audioSource;
        }

        int recorderOutputFormat;
        int encoder;
        String fileExtension = "";
        // Format 0 pairs AMR_NB output with the AMR_NB encoder; 1 and 2 use 3GP and MPEG-4 with
        // the default encoder. Format 3 is MP3, which goes to RecordingTask, so its output format
        // value is never given to a MediaRecorder. Any other value becomes a raw output format
        // with an empty extension.
        int outputFormat = Preferences.getOutputFormat(this);
        if (outputFormat == 0) {
            fileExtension = ".amr";
            recorderOutputFormat = MediaRecorder.OutputFormat.AMR_NB;
            encoder = MediaRecorder.AudioEncoder.AMR_NB;
        } else {
            if (outputFormat == 1) {
                fileExtension = ".3gp";
                recorderOutputFormat = MediaRecorder.OutputFormat.THREE_GPP;
            } else if (outputFormat == 2) {
                fileExtension = ".mp4";
                recorderOutputFormat = MediaRecorder.OutputFormat.MPEG_4;
            } else if (outputFormat == 3) {
                fileExtension = ".mp3";
                recorderOutputFormat = outputFormat;
            } else {
                recorderOutputFormat = outputFormat;
            }
            encoder = MediaRecorder.AudioEncoder.DEFAULT;
        }

        outputPath = createOutputPath(fileExtension);
        // An empty path means the directory could not be made or written, so the service leaves
        // the foreground and records nothing.
        if ((outputPath == null) || (outputPath.length() == 0)) {
            stopForeground(true);
            return START_STICKY;
        }
        Preferences.setRecordingPath(this, outputPath);

        int bitRate;
        // Indexes 0–7 map to fixed rates in kbps. Any other value is used as the rate itself.
        int audioBitrate = Preferences.getAudioBitrate(this);
        if (audioBitrate == 0) {
            bitRate = 320;
        } else if (audioBitrate == 1) {
            bitRate = 256;
        } else if (audioBitrate == 2) {
            bitRate = 192;
        } else if (audioBitrate == 3) {
            bitRate = 160;
        } else if (audioBitrate == 4) {
            bitRate = 128;
        } else if (audioBitrate == 5) {
            bitRate = 96;
        } else if (audioBitrate == 6) {
            bitRate = 64;
        } else if (audioBitrate == 7) {
            bitRate = 32;
        } else {
            bitRate = audioBitrate;
        }

        // At 64 kbps and above the highest stored rate is used; below that the lower middle entry
        // is used. With four rates the index is 4/2 − 1 = 1, and with one rate −1 becomes 0. With
        // no rates, index 0 throws and is caught.
        int sampleRate = 0;
        ArrayList<SampleRateData> listSampleRate = CallDatabase.getInstance().getAllSampleRates();
        if (bitRate >= 64) {
            for (int i = 0, size = listSampleRate.size(); i < size; i++) {
                sampleRate = Math.max(sampleRate, listSampleRate.get(i).getSampleRate());
            }
        } else {
            try {
                int index = (listSampleRate.size() / 2) - 1;
                if (index < 0) {
                    index = (listSampleRate.size() / 2);
                }
                sampleRate = listSampleRate.get(index).getSampleRate();
            } catch (IndexOutOfBoundsException ex) {
                // no sample rate known; the default below applies
            }
        }
        // Also covers an empty list on the high-bitrate branch, where the maximum stays 0.
        if (sampleRate <= 0) {
            sampleRate = 8000;
        }

        // The preference is read again here rather than reusing outputFormat.
        if (Preferences.getOutputFormat(this) == 3) {

            recording = true;
            // The service passes itself as the callback, so the task's outcome arrives in
            // onResult.
            recordTask = new RecordingTask(outputPath, recorderAudioSource, sampleRate, bitRate, this);
            // The thread pool keeps the recording from holding up the serial executor's other tasks.
            recordTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            recording = true;

            recorder = new MediaRecorder();
            // MediaRecorder requires the source before the output format and the format before the
            // encoder; the bitrate is in bits per second, so 128 kbps becomes 128000.
            recorder.reset();
            recorder.setAudioSource(recorderAudioSource);
            recorder.setOutputFormat(recorderOutputFormat);
            recorder.setAudioEncoder(encoder);
            recorder.setOutputFile(outputPath);
            recorder.setOnInfoListener(this);
            recorder.setOnErrorListener(this);
            recorder.setAudioEncodingBitRate(bitRate * 1000);
            recorder.setAudioSamplingRate(sampleRate);

            try {
                recorder.prepare();
            } catch (IOException e1) {
                AppUtils.logError("[IOException] e1 = " + e1);
                recorder.release();
                recorder = null;
                recording = false;
                stopForeground(true);
                return START_STICKY;
            }

            try {
                recorder.start();
            } catch (Exception e1) {
                AppUtils.logDebug("[Exception] e1 = " + e1);
                recorder.release();
                recorder = null;

                // retry once with another audio source
                recorderAudioSource = recorderAudioSource != MediaRecorder.AudioSource.VOICE_COMMUNICATION
                        ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.VOICE_CALL;

                // The second recorder repeats every setting of the first; only the source differs.
                recorder = new MediaRecorder();
                recorder.reset();
                recorder.setAudioSource(recorderAudioSource);
                recorder.setOutputFormat(recorderOutputFormat);
                recorder.setAudioEncoder(encoder);
                recorder.setOutputFile(outputPath);
                recorder.setOnInfoListener(this);
                recorder.setOnErrorListener(this);
                recorder.setAudioEncodingBitRate(bitRate * 1000);
                recorder.setAudioSamplingRate(sampleRate);

                try {
                    recorder.prepare();
                } catch (IOException e2) {
                    AppUtils.logError("[IOException] e2 = " + e2);
                    recorder.release();
                    recorder = null;
                    recording = false;
                    stopForeground(true);
                    return START_STICKY;
                }

                try {
                    recorder.start();
                } catch (Exception e2) {
                    AppUtils.logDebug("[Exception] e2 = " + e2);
                    recorder.release();
                    recorder = null;
                    recording = false;
                    outputPath = "";
                    stopForeground(true);
                }
            }
        }

        // START_STICKY lets the system restart the service after killing it; the intent is never
        // read, so a null restart intent does no harm.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopSelf();
        AppUtils.logDebug("[ServiceCallRecording][onDestroy]");
        super.onDestroy();

        // On the MP3 path, the task finishes the file and reports through onResult, which does the
        // saving. On the MediaRecorder path, stop can throw, for example when no audio was
        // captured yet, so release and save happen in finally.
        if (recordTask != null) {
            AppUtils.logDebug("CALLRECORDING STOP");
            recordTask.stopRecording();
            recording = false;
        } else if (recorder != null) {
            AppUtils.logDebug("MEDIARECORDER RELEASE");
            try {
                recorder.stop();
            } catch (Exception e) {
                // ignored; the recorder is released below
            } finally {
                recorder.release();
                recorder = null;

                // Skipped when onError has already ended the recording.
                if (recording) {
                    saveRecordingFile(outputPath);
                }
                recording = false;
                stopForeground(true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    /**
     * Builds number_type_millis_extension, for example 123_incoming_1000_.amr. The underscore
     * before the extension gives four parts on split, which saveRecordingFile requires.
     */
    private String createOutputPath(String extension) {

        File dirRecord = new File(AppConstants.recordingDir);
        if (!dirRecord.exists()) {
            try {
                dirRecord.mkdirs();
            } catch (Exception e) {
                AppUtils.logError("[ServiceCallRecording] MAKE DIR FAIL =" + e);
                return "";
            }
        } else if (!dirRecord.canWrite()) {
            AppUtils.logDebug("[ServiceCallRecording] NOT WRITE PERMISSION");
            return "";
        }

        return AppConstants.recordingDir + "/"
                + phoneNumber + "_" + callType + "_"
                + System.currentTimeMillis() + "_"
                + extension;
    }

    /**
     * The chronometer starts at the current elapsed time and counts up, so it shows how long the
     * recording has run; the content intent opens MainActivity.
     */
    private Notification buildForegroundNotification() {
        Context context = AppContext.getContext();

        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                2300, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews layout = new RemoteViews(getPackageName(), R.layout.layout_notification_recorder);
        long chronometerBase = SystemClock.elapsedRealtime();
        layout.setChronometer(R.id.cm_time, chronometerBase, null, true);
        layout.setTextViewText(R.id.tv_message, getString(R.string.notification_recording));
        NotificationCompat.DecoratedCustomViewStyle customViewStyle = new NotificationCompat.DecoratedCustomViewStyle();

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "message");
            builder.setOngoing(true).setSmallIcon(R.drawable.ic_notification_logo).setAutoCancel(true).setContentIntent(pendingIntent).setCustomContentView(layout).setStyle(customViewStyle);
            notification = builder.build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setOngoing(true).setSmallIcon(R.drawable.ic_notification_logo).setAutoCancel(true).setContentIntent(pendingIntent).setCustomContentView(layout).setStyle(customViewStyle);
            notification = builder.build();
        }

        return notification;
    }

    /**
     * Static and built from the application context, so RecordingTask's path can call it too. Id
     * 2025 differs from the foreground id 2024, so this notice stays after the foreground
     * notification is removed.
     */
    public static void showSavedNotification() {
        Context context = AppContext.getContext();

        String title = context.getString(R.string.toolbar_title);
        String message = context.getString(R.string.notification_recorded);

        Intent openActivityIntent = new Intent(context, MainActivity.class);
        PendingIntent openActivityPendingIntent = PendingIntent.getActivity(
                context, 2200, openActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "message");
            builder.setOngoing(false).setContentTitle(title).setContentText(message).setSmallIcon(R.drawable.ic_notification_logo)
                    .setAutoCancel(true).setContentIntent(openActivityPendingIntent);
            notification = builder.build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setOngoing(false).setContentTitle(title).setContentText(message).setSmallIcon(R.drawable.ic_notification_logo)
                    .setAutoCancel(true).setContentIntent(openActivityPendingIntent);
            notification = builder.build();
        }
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(2025, notification);
    }

    /**
     * A zero-length file is deleted. Otherwise the file-name parts give number (arr[0]), type
     * (arr[1]) and start millis (arr[2]). With fewer than four parts no row is added, but the
     * saved notification is still shown.
     */
    public void saveRecordingFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            long size = file.length();
            AppUtils.logDebug("[saveRecordingFile] LENGTH = " + size);

            if (size > 0) {
                String []arr = file.getName().split("_");
                if (arr.length >= 4) {
                    CallLogData calllog = new CallLogData();
                    calllog.setCallType(arr[1]);
                    calllog.setPhoneNumber(arr[0]);
                    calllog.setFilePath(path);
                    calllog.setFileSize(size);
                    calllog.setLock(0);
                    calllog.setMemo("");
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(path);
                        // The duration is a string of milliseconds; if reading it fails, the row
                        // is stored without a duration.
                        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        calllog.setDuration(duration);
                    } catch (Exception e) {
                        AppUtils.logError("[onResult] Exception = " + e);
                    }
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        AppUtils.logError("[onResult] IOException = " + e);
                    }

                    long startTime = 0;
                    try {
                        // A name part that is not a number leaves the start time unset; the row is
                        // still added.
                        startTime = Long.parseLong(arr[2]);
                        calllog.setStartTime(startTime);
                    } catch(NumberFormatException e) {
                        AppUtils.logError("[onResult] NumberFormatException = " + e);
                    } catch(Exception e) {
                        AppUtils.logError("[onResult] Exception = " + e);
                    }
                    CallDatabase.getInstance().addCall(calllog);
                    // Lets the media scanner index the new file.
                    FileUtils.scanMediaFile(this, file);
                }
                showSavedNotification();
            } else {
                file.delete();
            }
        }
    }

    /**
     * MEDIA RECORDER LISTENER
     *
     */
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Only logged; info events do not change state.
        AppUtils.logDebug("[MediaRecorder][onInfo] WHAT = " + what + ", EXTRA = " + extra);
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        AppUtils.logDebug("[MediaRecorder][onError] WHAT = " + what + ", EXTRA = " + extra);

        // Ends the recording without calling saveRecordingFile, so a non-empty file stays on disk
        // with no database row; an empty file is deleted.
        mr.release();
        recorder = null;
        recording = false;

        File file = new File(outputPath);
        if (file.exists()) {
            long size = file.length();
            if (size <= 0) {
                file.delete();
            }
        }
        stopForeground(true);
    }

    /**
     * CALLBACK FROM RECORDTASK
     *
     */
    @Override
    public void onResult(int code, String filePath) {
        // Only code 0 saves the file. Any outcome clears recordTask, so a later onDestroy takes
        // the recorder branch, where recorder is null and nothing runs.
        if (code == 0) {
            saveRecordingFile(filePath);
        }
        recordTask = null;
        recording = false;
        stopForeground(true);
    }
}
