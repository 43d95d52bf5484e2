/*
 * Runs the call recorder under Robolectric. A test feeds in TelephonyManager call states and
 * phone-state broadcasts, then starts the recording service by hand the way Android would after
 * the app asks for it. It then checks the output file, the database row, the notifications and the
 * list row. Microphone supplies the audio input as a tone of set length, and Mp3Frames parses the
 * MP3 the app writes. Order matters in most tests: set the call state, send the broadcast, then
 * take the started service, and wait with TestHost.waitFor before reading results that background
 * work produces.
 */
package com.module.callrecorder;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.module.callrecorder.activity.MainActivity;
import com.module.callrecorder.config.Preferences;
import com.module.callrecorder.data.SampleRateData;
import com.module.callrecorder.database.CallDatabase;
import com.module.callrecorder.service.ServiceCallRecording;
import com.module.callrecorder.service.ServiceListen;
import com.module.callrecorder.task.RecordingTask;
import com.module.callrecorder.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2, 16, 17, 18 and 19: probing, the phone-state wiring, the recording service and MP3. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private Application application;
    private ShadowTelephonyManager telephony;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        application = TestHost.phone();
        // The shadow lets tests set the call state and number and reach the listener the app
        // registered.
        telephony = shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE));
        notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The system's phone-state broadcast; number null when it carries none. */
    private void broadcast(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) {
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        }
        application.sendBroadcast(intent);
        // The condition already holds, so this is only a wait after each broadcast before the test
        // changes the call state again.
        TestHost.waitFor(() -> true);
    }

    /** Android's part of startForegroundService: creates and starts the service asked for. */
    private ServiceController<ServiceCallRecording> startedRecorder() {
        // Takes the oldest recorded start request, so tests clear earlier starts first when
        // startMain may have made some.
        Intent started = shadowOf(application).getNextStartedService();
        assertNotNull("no service started", started);
        assertEquals(ServiceCallRecording.class.getName(), started.getComponent().getClassName());
        // Creating the service and then delivering a start command with start ID 1 matches the
        // order Android uses.
        return Robolectric.buildService(ServiceCallRecording.class, started).create().startCommand(0, 1);
    }

    /** Android's part of stopService after the call: the service was asked to stop and is destroyed. */
    private void stopped(ServiceController<ServiceCallRecording> recorder) {
        // Checks that the app itself asked the recording service to stop; destroy then runs the
        // service's teardown, which ends and saves the recording.
        Intent stopped = shadowOf(application).getNextStoppedService();
        assertEquals(ServiceCallRecording.class.getName(), stopped.getComponent().getClassName());
        recorder.destroy();
    }

    @Test
    public void supportedSampleRatesAreProbedOnceOnFirstStart() {
        TestHost.startMain(application, 0);
        ArrayList<SampleRateData> rates = CallDatabase.getInstance().getAllSampleRates();
        // The first start probes the supported sample rates and stores six rows, from 8000 first
        // to 44100 last, each with a timestamp.
        assertEquals(6, rates.size());
        assertEquals(8000, rates.get(0).getSampleRate());
        assertEquals(44100, rates.get(5).getSampleRate());
        assertTrue(rates.get(0).getTimestamp() > 0);

        // A second start must not probe again or add rows.
        TestHost.startMain(application, 0);
        assertEquals(6, CallDatabase.getInstance().getAllSampleRates().size());
    }

    @Test
    public void incomingCallIsRecordedToMp3SavedNotifiedAndListed() throws Exception {
        TestHost.startMain(application, 0);
        // Drops services started by opening the app, so startedRecorder sees only the one the call
        // starts.
        shadowOf(application).clearStartedServices();
        Microphone microphone = new Microphone(3);
        ShadowAudioRecord.setSourceProvider(microphone);

        // Ringing before off-hook marks the call as incoming, and the ringing broadcast carries
        // the number used in the file name.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "01012345678");
        broadcast(TelephonyManager.EXTRA_STATE_RINGING, "01012345678");
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "01012345678");
        ServiceController<ServiceCallRecording> recorder = startedRecorder();
        Notification recording = shadowOf(recorder.get()).getLastForegroundNotification();
        assertNotNull(recording);
        // The foreground notification's content intent must open MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(recording.contentIntent).getSavedIntent().getComponent().getClassName());

        File file = new File(Preferences.getRecordingPath(application));
        // Names follow number_incoming_time_.mp3, where the time is digits only.
        assertTrue(file.getName(), file.getName().matches("01012345678_incoming_\\d+_\\.mp3"));
        // Robolectric's retriever returns only registered metadata, so the 3000 ms duration is set
        // for this path before the save step reads it.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        // Waits until all 3 seconds of tone have been read, so the file holds the whole call
        // before it stops.
        TestHost.waitFor(microphone::done);

        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, "01012345678");
        stopped(recorder);
        // The row is written after the service stops, so the test waits for it before checking the
        // file.
        TestHost.waitFor(() -> CallDatabase.getInstance().findCall(file.getPath()) != null);

        assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, microphone.audioSource);
        Mp3Frames mp3 = Mp3Frames.read(file);
        assertEquals(128, mp3.bitRate);
        assertEquals(44100, mp3.sampleRate);
        // 3 s at 44100 Hz is 132300 samples, about 115 frames of 1152, so the length comes out
        // near 3.0 within the 0.1 tolerance.
        assertEquals(3.0, mp3.seconds(), 0.1);
        assertNotNull(shadowOf(notifications).getNotification(2025));
        // After the call the stored number is reset to NONE.
        assertEquals("NONE", Preferences.getInfoNumber(application));

        MainActivity main = TestHost.startMain(application, 1);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        android.view.View row = list.getChildAt(0);
        // With no matching contact, the name shows as "no name(number)", and 3000 ms shows as
        // 0:03.
        assertEquals("no name(01012345678)", ((TextView) row.findViewById(R.id.item_tv_name)).getText().toString());
        assertEquals("0:03", ((TextView) row.findViewById(R.id.item_tv_duration)).getText().toString());
        assertEquals(AppUtils.formatSize(file.length()), ((TextView) row.findViewById(R.id.item_tv_size)).getText().toString());
    }

    /** Runs the service as a call would, with a microphone of that length, and returns the file. */
    private File record(Microphone microphone) {
        ShadowAudioRecord.setSourceProvider(microphone);
        // A stored number lets the service start as an outgoing call with no phone-state
        // broadcast.
        Preferences.setInfoNumber(application, "0105550000");
        application.startService(new Intent(application, ServiceCallRecording.class));
        ServiceController<ServiceCallRecording> recorder = startedRecorder();
        File file = new File(Preferences.getRecordingPath(application));
        TestHost.waitFor(microphone::done);
        recorder.destroy();
        // Waits for either result: a saved row, or a deleted file when nothing was recorded.
        TestHost.waitFor(() -> CallDatabase.getInstance().findCall(file.getPath()) != null || !file.exists());
        return file;
    }

    /** Bitrate indexes give the kbps in the frame headers; below 64 kbps a middle sample rate is used. */
    @Test
    public void bitrateAndSampleRateChoices() throws Exception {
        TestHost.startMain(application, 0);
        shadowOf(application).clearStartedServices();
        Preferences.setAudioBitrate(application, 0);
        Mp3Frames high = Mp3Frames.read(record(new Microphone(1)));
        // Bitrate index 0 gives 320 kbps at 44100 Hz.
        assertEquals(320, high.bitRate);
        assertEquals(44100, high.sampleRate);

        Preferences.setAudioBitrate(application, 7);
        Microphone microphone = new Microphone(1);
        Mp3Frames low = Mp3Frames.read(record(microphone));
        // Index 7 gives 32 kbps, so both the microphone and the MP3 run at 16000 Hz; 1 s is 16000
        // samples, about 28 frames of 576, or 1.008 s.
        assertEquals(32, low.bitRate);
        assertEquals(16000, low.sampleRate);
        assertEquals(16000, microphone.sampleRate);
        assertEquals(1.0, low.seconds(), 0.1);
    }

    @Test
    public void anEmptyRecordingIsDeletedAndNotSaved() {
        // A zero-length microphone is done at its first read, so the service stops with an empty
        // file.
        File file = record(new Microphone(0));
        assertFalse(file.exists());
        assertNull(CallDatabase.getInstance().findCall(file.getPath()));
        // No save means no saved-call notification either.
        assertNull(shadowOf(notifications).getNotification(2025));
    }

    @Test
    public void otherFormatsRecordThroughMediaRecorder() throws Exception {
        // Format 0 records an .amr file through MediaRecorder, not through the MP3 path.
        Preferences.setOutputFormat(application, 0);
        Preferences.setInfoNumber(application, "0105550000");
        application.startService(new Intent(application, ServiceCallRecording.class));
        ServiceController<ServiceCallRecording> recorder = startedRecorder();
        File file = new File(Preferences.getRecordingPath(application));
        assertTrue(file.getName(), file.getName().matches("0105550000_outgoing_\\d+_\\.amr"));
        // Reads the service's private recorder field to check the encoding bitrate the service set
        // on it.
        MediaRecorder mediaRecorder = ReflectionHelpers.getField(recorder.get(), "recorder");
        assertEquals(128000, shadowOf(mediaRecorder).getAudioEncodingBitRate());
        // A second start during the call keeps the recording and its foreground state.
        recorder.startCommand(0, 2);
        assertFalse(shadowOf(recorder.get()).isForegroundStopped());
        // Robolectric's MediaRecorder writes no audio, so the test writes 1600 bytes itself to
        // make the saved size checkable.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1600]);
        }
        recorder.destroy();
        // Destroying the service saves the row with the file's size as it stands on disk.
        assertEquals(1600, CallDatabase.getInstance().findCall(file.getPath()).getFileSize());
        assertNotNull(shadowOf(notifications).getNotification(2025));
    }

    /** A phone that rejects both sources, or an output file that can't be opened: the task ends and holds no microphone. */
    @Test
    @Config(shadows = AudioInput.class)
    public void recordingTaskThatCannotRecordEndsAndHoldsNoMicrophone() {
        // A one-element array lets the callback lambda store the result code.
        int[] result = {1};
        // The directory is never created, so the second task cannot open its output file.
        File dir = new File(application.getExternalFilesDir(null), "missing");
        AudioInput.held.set(0);
        // With both audio sources refused, the task must report -9.
        AudioInput.refusing = true;
        new RecordingTask(new File(dir, "a.mp3").getPath(), MediaRecorder.AudioSource.VOICE_CALL, 8000, 32,
                (code, path) -> result[0] = code).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        TestHost.waitFor(() -> result[0] == -9);

        AudioInput.refusing = false;
        new RecordingTask(new File(dir, "b.mp3").getPath(), MediaRecorder.AudioSource.VOICE_CALL, 8000, 32,
                (code, path) -> result[0] = code).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // With the sources accepted but the file unopenable, the task reports -3 and must have
        // released every input it opened, so held returns to 0.
        TestHost.waitFor(() -> result[0] == -3);
        assertEquals(0, AudioInput.held.get());
    }

    @Test
    public void filteredNumbersNotTheirPartsAndRecordAllOffStartNothing() {
        Preferences.setFilterContacts(application, "01011112222,01033334444");
        // 3333 is only part of a filtered number, so the call is still recorded.
        broadcast(TelephonyManager.EXTRA_STATE_OFFHOOK, "3333");
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "3333");
        assertNotNull(shadowOf(application).getNextStartedService());
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, "3333");

        broadcast(TelephonyManager.EXTRA_STATE_OFFHOOK, "01033334444");
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "01033334444");
        // An exact match with a filtered number starts no recording.
        assertNull(shadowOf(application).getNextStartedService());
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, "01033334444");

        // With record-all off, an unlisted number starts nothing either.
        Preferences.setRecordAllCalls(application, false);
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "01099990000");
        broadcast(TelephonyManager.EXTRA_STATE_RINGING, "01099990000");
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "01099990000");
        assertNull(shadowOf(application).getNextStartedService());
    }

    /** An outgoing call that starts without a number: recorded as xxx_ and renamed at idle. */
    private File unknownNumberCall(String numberAtIdle) {
        ShadowAudioRecord.setSourceProvider(new Microphone(0.5));
        // An off-hook state with an empty number and a broadcast without one make an outgoing call
        // with an unknown number, which is saved under the xxx_ prefix.
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "");
        broadcast(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        ServiceController<ServiceCallRecording> recorder = startedRecorder();
        File file = new File(Preferences.getRecordingPath(application));
        assertTrue(file.getName(), file.getName().startsWith("xxx_outgoing_"));
        // Waits until some audio is written, so the rename at idle acts on a real file.
        TestHost.waitFor(() -> file.length() > 0);
        // This phone tells the number at idle; Robolectric's setCallState passes one only when ringing.
        telephony.getListener().onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, numberAtIdle);
        stopped(recorder);
        return file;
    }

    @Test
    public void unknownNumberIsRenamedAtIdle() {
        // The filter entry only contains the number and does not equal it, so the number is not
        // filtered and the file is kept.
        Preferences.setFilterContacts(application, "9901077778888");
        File file = unknownNumberCall("01077778888");
        // The rename swaps only the xxx_ prefix and keeps the rest of the name.
        File renamed = new File(file.getParent(), file.getName().replace("xxx_", "01077778888_"));
        TestHost.waitFor(() -> renamed.exists() && !file.exists());

        MainActivity main = TestHost.startMain(application, 1);
        android.view.View row = ((RecyclerView) main.findViewById(R.id.recycler_view)).getChildAt(0);
        assertEquals("no name(01077778888)", ((TextView) row.findViewById(R.id.item_tv_name)).getText().toString());
    }

    @Test
    public void unknownNumberThatIsFilteredIsDeletedAtIdle() {
        Preferences.setFilterContacts(application, "01077778888");
        File file = unknownNumberCall("01077778888");
        TestHost.waitFor(() -> !file.exists());
        // No file is left in the folder, neither the original nor a renamed copy.
        assertEquals(0, new File(file.getParent()).list().length);
    }

    /** The app was just started and its first call is outgoing: the number comes before off-hook. */
    @Test
    public void firstCallOfAFreshStartIsSavedUnderItsOutgoingNumber() {
        ShadowAudioRecord.setSourceProvider(new Microphone(0.5));
        // The outgoing-call broadcast comes before off-hook and gives the number that the first
        // call's file is named after.
        application.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "01024681357"));
        TestHost.waitFor(() -> true);
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "");
        broadcast(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        ServiceController<ServiceCallRecording> recorder = startedRecorder();
        File file = new File(Preferences.getRecordingPath(application));
        assertTrue(file.getName(), file.getName().startsWith("01024681357_outgoing_"));
        TestHost.waitFor(() -> file.length() > 0);
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        stopped(recorder);
        TestHost.waitFor(() -> CallDatabase.getInstance().findCall(file.getPath()) != null);
    }

    /** Opening the app during a call lists the recordings at once, not after the call. */
    @Test
    public void theListLoadsWhileACallIsRecorded() throws Exception {
        // An earlier recording from a day before gives the list a row to load.
        TestHost.recording("0101_outgoing_" + (System.currentTimeMillis() - TestHost.DAY) + "_.mp3", 65000, 2048);
        ShadowAudioRecord.setSourceProvider(new Microphone(0));
        Preferences.setInfoNumber(application, "0105550000");
        application.startService(new Intent(application, ServiceCallRecording.class));
        ServiceController<ServiceCallRecording> recorder = startedRecorder();
        // Opening the app while the service is recording must finish; the test has no assertion
        // and fails only if this call or destroy fails.
        TestHost.startMain(application, 1);
        recorder.destroy();
    }

    @Test
    public void listeningServiceKeepsANotificationThatOpensTheApp() {
        ServiceListen listen = Robolectric.buildService(ServiceListen.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(listen).getLastForegroundNotification();
        // The listening service stays in the foreground under notification ID 2026 on the
        // DEFAULT_ONGOING channel, and tapping it opens MainActivity.
        assertEquals(2026, shadowOf(listen).getLastForegroundNotificationId());
        assertEquals("DEFAULT_ONGOING", notification.getChannelId());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }
}
