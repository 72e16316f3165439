package com.galreto.soundlib;

/**
 * Where the player's files are stored.
 */
public enum StoreType {
    APK,
    OBB
}
