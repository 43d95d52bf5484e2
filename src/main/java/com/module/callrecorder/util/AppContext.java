package com.module.callrecorder.util;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for code that has no context of its own (tasks, listeners,
 * notifications). CallRecorderApplication sets it in onCreate.
 */
public class AppContext {
    private static Context context;

    public static void init(Application application) {
        context = application.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
