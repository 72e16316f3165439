/*
 * Callback with one hook, OnComplete, for when a player finishes.
 */
package com.galreto.soundlib;

public interface fbnPlayerCallbacks {
    void OnComplete();
}
