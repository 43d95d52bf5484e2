/*
 * Reacts to telephony call-state changes by tracking the current call's type and number in
 * Preferences and by starting or stopping ServiceCallRecording. Ringing marks the call as
 * incoming. Off-hook stores the number reported by the system, if there is one, and starts the
 * recording service unless the number is excluded by the contact filter or the record-all-calls
 * preference is off. Idle stops the service and resets the stored number and type. The stored
 * number persists between callbacks, so the off-hook branch can reuse a number saved by an earlier
 * event when the current callback gives none.
 */
package com.module.callrecorder.callback;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.module.callrecorder.config.Preferences;
import com.module.callrecorder.service.ServiceCallRecording;
import com.module.callrecorder.task.FileRenameTask;
import com.module.callrecorder.util.AppContext;
import com.module.callrecorder.util.AppUtils;

public class CallStateListener extends PhoneStateListener {
    public CallStateListener(Context context) {
        AppUtils.logDebug("PhoneListener constructor");
    }

    @Override
    public void onCallStateChanged(int callState, String phoneNumber) {
        AppUtils.logDebug("[PhoneListener][onCallStateChanged] state:" + callState + ", number:" + phoneNumber);
        // All Preferences access and service intents below use the application context from
        // AppContext.
        Context context = AppContext.getContext();

        switch (callState) {
            case TelephonyManager.CALL_STATE_RINGING:
                AppUtils.logDebug("[PhoneListener][CALL_STATE_RINGING]");
                Preferences.setInfoType(context,"incoming");
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                AppUtils.logDebug("[CALL_STATE_OFFHOOK] starting recording");
                String filterValue = Preferences.getFilterContacts(context);
                String numberValue = Preferences.getInfoNumber(context);

                // A null or empty number from the callback keeps the previously stored number. A
                // non-empty one replaces it, so the idle branch sees it later.
                if (phoneNumber != null && phoneNumber.length() > 0) {
                    numberValue = phoneNumber;
                    Preferences.setInfoNumber(context, numberValue);
                }
                // Numbers that are one of the filter's comma-separated entries are not recorded.
                if (AppUtils.isFiltered(filterValue, numberValue) && numberValue != null && numberValue.length() > 0) {
                    // For a filtered, non-empty number nothing is started and the call is only
                    // logged.
                    AppUtils.logDebug("[PhoneListener][CALL_STATE_OFFHOOK] FILTER = " + filterValue + ", NUMBER = "+ numberValue);
                } else {
                    // Recording starts only when the record-all-calls preference is on, so with it
                    // off an unfiltered call is also left unrecorded.
                    if (Preferences.getRecordAllCalls(context)) {
                        Intent intentTmp = new Intent(context, ServiceCallRecording.class);
                        // From Android O a service started from the background must be started as
                        // a foreground service, and the service is then expected to call
                        // startForeground promptly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(intentTmp);
                        } else {
                            context.startService(intentTmp);
                        }
                    }
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                AppUtils.logDebug("[PhoneListener][CALL_STATE_IDLE] stoping recording");
                Intent intent = new Intent(context, ServiceCallRecording.class);
                // stopService returns false when the service was not running, for example after a
                // filtered or unrecorded call. The result is only logged.
                boolean serviceStopResponse = context.stopService(intent);
                AppUtils.logDebug("stopService for CallRecordingService returned " + serviceStopResponse);

                // When the stored number is the literal "xxx" and this callback supplies a real
                // number, the path from getRecordingPath is renamed in the background by
                // FileRenameTask, but only if it contains "xxx_". The task receives the number,
                // the path and the contact filter.
                String fileNumber = Preferences.getInfoNumber(context);
                if (fileNumber != null && fileNumber.equals("xxx")) {
                    if (phoneNumber != null && phoneNumber.length() > 0) {
                        String path = Preferences.getRecordingPath(context);
                        AppUtils.logDebug("[PhoneListener] PATH = " + path);
                        if (path != null && path.length() > 0 && path.contains("xxx_")) {
                            FileRenameTask fileRenameTask = new FileRenameTask();
                            fileRenameTask.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                phoneNumber, path, Preferences.getFilterContacts(context));
                        }
                    }
                }
                // Resetting to "NONE" and "IDLE" means the next call starts fresh and the "xxx"
                // rename check cannot match again for this call.
                Preferences.setInfoNumber(context,"NONE");
                Preferences.setInfoType(context,"IDLE");
                break;
        }
    }
}
