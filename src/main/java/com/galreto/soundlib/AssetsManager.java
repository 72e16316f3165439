package com.galreto.soundlib;

import android.content.res.AssetFileDescriptor;
import android.util.Log;

import com.galreto.engine.FbnHelper;

/**
 * Opens the game's sound files from the APK assets under fbndata/, as FbnAudioManager does.
 */
public class AssetsManager {
    private static final String LOG_TAG = "androidsoundlib";

    public static AssetFileDescriptor getAsfdByName(String name) {
        try {
            return FbnHelper.getActivity().getAssets().openFd("fbndata/" + name);
        } catch (Exception e) {
            Log.i(LOG_TAG, "getAsfdByName: no asset " + name);
            return null;
        }
    }
}
