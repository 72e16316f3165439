/*
 * Player lifecycle states; the enum itself imposes no order of transitions.
 */
package com.galreto.soundlib;

public enum FbnPlayerState {
    EMPTY,
    INIT,
    PLAY,
    PAUSE,
    STOP,
    ERROR
}
