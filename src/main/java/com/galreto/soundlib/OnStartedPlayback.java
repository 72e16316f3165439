/*
 * Notified when playback starts on a channel, with duration and file hash.
 */
package com.galreto.soundlib;

public interface OnStartedPlayback {
    void onStarted(int channel, int duration, int player_type, long file_hash);
}
