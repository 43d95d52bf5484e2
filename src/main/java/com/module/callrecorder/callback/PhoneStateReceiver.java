package com.module.callrecorder.callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.module.callrecorder.config.Preferences;

/**
 * Declared in the manifest for the phone-state and new-outgoing-call broadcasts. It saves the
 * number of the call starting for CallStateListener and ServiceCallRecording, "xxx" while a call
 * carries none. register() puts CallStateListener in place with the TelephonyManager.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    private static CallStateListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The idle broadcast leaves the number to CallStateListener, which renames an "xxx" file
        // with it and then resets it.
        if (!TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
            String number = Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())
                    ? intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER)
                    : intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            if (number != null && number.length() > 0) {
                Preferences.setInfoNumber(context, number);
            } else if ("NONE".equals(Preferences.getInfoNumber(context))) {
                Preferences.setInfoNumber(context, "xxx");
            }
        }
    }

    /**
     * Registers CallStateListener once, when the app starts: a new listener is told the current
     * state at once, and that idle report resets the saved number, so it must come before any
     * call's number is saved. The static field keeps the listener alive.
     */
    public static void register(Context context) {
        if (listener == null) {
            listener = new CallStateListener(context);
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }
}
