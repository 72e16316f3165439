package com.galreto.soundlib;

public interface OnStopedPlayback {
    void onStoped(int source_pos, int buffer_count, long events_per_chanel);
}
