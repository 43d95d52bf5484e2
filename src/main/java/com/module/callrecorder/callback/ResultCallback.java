package com.module.callrecorder.callback;

/**
 * Single-method callback; what result holds depends on the code passed with it.
 */
public interface ResultCallback {
    /*
     * Requests the action to be performed by the callback class.
     *
     * @param code   - the identifying code that determines actions.
     * @param result - the string result object.
     */
    public void onResult(int code, String result);
}
