package com.module.callrecorder.callback;

/**
 * Playback events for the list owner: item selection, rename, and play state with the selected
 * item's duration and position.
 */
public interface PlaybackCallback {
    /*
     * Reports a play state change of the selected item.
     *
     * @param stateCode - 2000 playing, 2001 paused, 2002 stopped.
     */
    public void onPlayStateChanged(int stateCode);

    /*
     * Requests updating recording name.
     *
     * @param name - the new recording name.
     */
    public void onNameChanged(String name);

    /*
     * Requests updating new state.
     *
     * @param state    - true if playing, false otherwise.
     * @param duration - duration of the current selected recording
     * @param position - position of the selected recording
     */
    public void onStateChanged(boolean state, int duration, int position);
}
