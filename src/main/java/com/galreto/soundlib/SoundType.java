/*
 * The two audio categories a player can be given: sound or music.
 */
package com.galreto.soundlib;

public enum SoundType {
    SOUND,
    MUSIC
}
