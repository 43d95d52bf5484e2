/*
 * Periodic ticker that sleeps interval milliseconds in a loop and, after each sleep, posts the
 * empty message code to the handler unless paused. It runs until requestStop sets the volatile
 * stop flag or the sleep is interrupted.
 */
package com.module.callrecorder.thread;

import android.os.Handler;

import com.module.callrecorder.util.AppUtils;

public class ProgressTimerThread extends Thread {
    protected volatile boolean stopped = false;
    protected boolean paused = false;
    protected int interval = -1;
    protected int message = -1;
    protected Handler handler = null;

    public ProgressTimerThread(Handler handler, int interval, int message) {
        this.handler = handler;
        this.interval = interval;
        this.message = message;
    }

    public void run() {
        while (!stopped) {
            try {
                // An interrupt during sleep ends the loop at once. requestStop only takes effect
                // after the current sleep ends, so one more message may still be sent.
                sleep(interval);
            } catch (Exception ex) {
                AppUtils.logError("[ThreadPlayingHandler][Exception] = " + ex);
                break;
            }
            if (!paused) {
                handler.sendEmptyMessage(message);
            }
        }
    }

    public synchronized void requestStop() {
        stopped = true;
    }
}
