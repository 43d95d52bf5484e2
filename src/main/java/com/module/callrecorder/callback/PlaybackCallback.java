package com.module.callrecorder.callback;

/**
 * Playback events for the list owner: item selection, rename, and play state with the selected
 * item's duration and position.
 */
public interface PlaybackCallback {
    /*
     * Requests actions with the selected item.
     *
     * @param position - the selected item position.
     */
    public void onSelected(int position);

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
