/*
 * Routes static audio calls to one FbnAudioManager held by an eagerly created singleton.
 * fbnAudioInit builds the manager and attaches two no-op playback listeners. Every other entry
 * point checks that the manager exists, forwards the call and swallows any exception, so failures
 * show up only as default return values. fbnAudioPlay and fbnAudioCheckDecoder first pass the file
 * name through fbnAudioCorrectFileName, which strips a resource-directory, scheme or .obb prefix
 * to leave a relative asset path.
 */
package com.galreto.soundlib;

import android.content.Context;
import android.util.Log;

import com.galreto.engine.FbnHelper;

public class fbnAndroidSounds
{
    private static Context context;
    private static fbnAndroidSounds Instance = new fbnAndroidSounds();
    /**
     * Stays null until fbnAudioInit succeeds; while it is null, each forwarding method returns its
     * default value without touching audio.
     */
    FbnAudioManager fam;
    /**
     * Registered with the manager at init; both listener bodies are empty, so start and stop
     * events are received and dropped.
     */
    private OnStartedPlayback startedPlayback = new OnStartedPlayback()
    {
        @Override
        public void onStarted(int channel, int duration, int player_type, long file_hash)
        {
        }
    };
    private OnStopedPlayback stopedPlayback = new OnStopedPlayback()
    {
        @Override
        public void onStoped(int channel, int player_type, long file_hash) { }
    };

    public static void SetContext(Context c)
    {
        context = c;
    }

    public static int fbnAudioInit(String main_version, boolean enable_log, int max_short_size)
    {
        Log.d("androidsoundlib", "fbnAudioInit");
        if(Instance.fam == null) {
            try {
                // SetContext must run before this, because the context is captured only here. A
                // non-numeric main_version throws NumberFormatException, which is swallowed and
                // leaves fam null, so a later fbnAudioInit call tries again.
                Instance.fam = new FbnAudioManager(context, Integer.parseInt(main_version), enable_log, max_short_size);
                Instance.fam.AudioSetOnStartedPlayback(Instance.startedPlayback);
                Instance.fam.AudioSetOnStopedPlayback(Instance.stopedPlayback);
            }
            catch(RuntimeException e) {
            }
        }
        // Returns 0 whether or not the manager was created, so a failed init cannot be detected
        // from this value.
        return 0;
    }


    public static int fbnAudioPlay(String file_name, boolean is_loop, int player_type, int source) {
        if(Instance.fam != null) {
            try {
                String correctedFileName = fbnAudioCorrectFileName(file_name);
                return Instance.fam.AudioPlay(correctedFileName, is_loop, player_type, source);
            } catch(Exception e) {
            }
        }

        // 0 comes back when there is no manager or when correction or playback throws; a null
        // file_name also ends here, because the correction throws on it.
        return 0;
    }

    public static int fbnAudioResume()
    {
        if(Instance.fam != null) {
            try {
                Instance.fam.AudioResume();
            }catch(Exception e){}
        }
        return 0;
    }

    public static int fbnAudioPause()
    {
        if(Instance.fam != null) {
            try {
                Instance.fam.AudioPause();
            }catch(Exception e){}
        }
        return 0;
    }

    public static int fbnAudioStop()
    {
        if(Instance.fam != null) {
            try {
                Instance.fam.AudioStop();
            }catch(Exception e){}
        }
        return 0;
    }

    public static boolean fbnAudioCheckDecoder(String file_name, int source) {
        if(file_name == null)
        {
            Log.e("androidsoundlib", "fbnAudioCheckDecoder. File name is null.");
            return false;
        }

        String correctedFileName = fbnAudioCorrectFileName(file_name);
        Log.d("androidsoundlib", "fbnAudioCheckDecoder. file = " + correctedFileName);

        boolean b = false;
        if(Instance.fam != null) {
            // The context stored by SetContext is passed through; with no manager the answer is
            // false.
            b = Instance.fam.AudioChek(context, correctedFileName, source);
        }
        return b;
    }

    public static int fbnAudioSetInt(int opt, int val)
    {
        if(Instance.fam != null) {
            try {
                Instance.fam.AudioSetInt(opt,val);
            }catch(Exception e){}
        }
        return 0;
    }

    public static int fbnAudioGetInt(int opt)
    {
        // Stays -1 when there is no manager or when the read throws.
        int ret = -1;
        if(Instance.fam != null) {
            try {
                ret = Instance.fam.AudioGetInt(opt);
            }catch(Exception e){}
        }
        return ret;
    }

    private static String fbnAudioCorrectFileName(final String input)
    {
        String ret = input;

        if (ret.startsWith(FbnHelper.getResourcesLocationDir()))
        {
            ret = ret.substring(FbnHelper.getResourcesLocationDir().length());
            if (ret.startsWith("/assets/"))
                ret = ret.substring("/assets/".length());
        }
        else
        {
            int index = ret.indexOf(':');
            if (index > 0)
            {
                // Adding 3 assumes the colon is followed by "//", as in a URI scheme.
                ret = ret.substring(index + 3);
            }
            else
            {
                index = ret.lastIndexOf(".obb");
                if (index > 0)
                {
                    ret = ret.substring(index + ".obb/".length());
                }
            }
        }

        return ret;
    }
}
