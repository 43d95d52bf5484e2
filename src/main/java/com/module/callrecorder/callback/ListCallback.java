/*
 * Callback through which a loader hands back its list of CallLogData entries.
 */
package com.module.callrecorder.callback;

import com.module.callrecorder.data.CallLogData;

import java.util.ArrayList;

public interface ListCallback {
    public void onListLoaded(ArrayList<CallLogData> array);
}
