package com.galreto.engine.google;

import android.app.Activity;
import android.app.NativeActivity;

/**
 * Base of the game's activity: the NativeActivity that loads the engine, and the running
 * instance that subclasses assign before their onCreate runs.
 */
public class FbnNativeActivity extends NativeActivity {
    protected static Activity mActivity;
}
