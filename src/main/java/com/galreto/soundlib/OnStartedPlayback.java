package com.galreto.soundlib;

public interface OnStartedPlayback {
    void onStarted(int buffer_id, int buffer_size, int channels, long events_per_chanel);
}
