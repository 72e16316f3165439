/*
 * Notified when playback stops on a channel, with its file hash.
 */
package com.galreto.soundlib;

public interface OnStopedPlayback {
    void onStoped(int channel, int player_type, long file_hash);
}
