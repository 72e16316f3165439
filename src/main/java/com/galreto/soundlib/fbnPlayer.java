/*
 * Plays one asset file through a lazily created MediaPlayer, guarded by an FbnPlayerState machine.
 * Init moves EMPTY to INIT and prepares synchronously; Play enters PLAY from INIT or PAUSE; Pause
 * and Stop move on from PLAY; any MediaPlayer exception sets ERROR. The owner must call Update
 * repeatedly: it releases an ERROR player at once and a STOP player after MAX_WAIT further calls.
 * Release frees the MediaPlayer and the asset descriptor and returns to EMPTY, which isDone
 * reports, so the instance can be initialized again. Natural completion releases at once and then
 * notifies the registered callbacks.
 */
package com.galreto.soundlib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class fbnPlayer implements MediaPlayer.OnPreparedListener
                                ,MediaPlayer.OnCompletionListener
{

    final private String LOG_TAG = "fbnPlayer";

    private int         _obbVersion;
    private Context     _context;
    private StoreType   _storeType;
    private String      _fileName;

    private float _volume;
    /**
     * Length in milliseconds as reported by MediaPlayer.getDuration, kept as a float; it is 0
     * until Init prepares.
     */
    private float _duration;
    /**
     * Counts Update calls spent in STOP; Stop and Release reset it.
     */
    private int stopCounter;
    private boolean     _log;
    private boolean     _isLoop;
    private SoundType   _soundType;
    private FbnPlayerState _state;
    private fbnPlayerCallbacks _callbacks;
    /**
     * Held from Init until Release closes it; MediaPlayer reads the asset through its descriptor,
     * start offset and length.
     */
    private AssetFileDescriptor _afd;

    final private int MAX_WAIT = 60;

    public fbnPlayer(StoreType storeType, int obbVersion, Context context, boolean log)
    {
        _context = context;
        _storeType = storeType;
        _obbVersion = obbVersion;
        _volume = 1.0f;
        _log = log;
        _afd = null;
        _state = FbnPlayerState.EMPTY;
        _duration = 0.0f;
        stopCounter = 0;
    }

    private MediaPlayer mediaPlayer;
    public MediaPlayer GetInstance()
    {
        // Created on demand, so the first call after Release, which nulls the field, yields a
        // fresh player.
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();
        return mediaPlayer;
    }

    public void Init(String fileName, SoundType soundType)
    {
        // Ignored in every state but EMPTY, so a player must be released before it can load
        // another file.
        if (_state == FbnPlayerState.EMPTY)
        {
            if (_log) Log.i(LOG_TAG, "Init file=" + fileName);
            _state = FbnPlayerState.INIT;
            _soundType = soundType;
            _fileName = fileName;
            _afd = AssetsManager.getAsfdByName(fileName);
            // When the asset lookup returns null, the state falls back to EMPTY, so isDone stays
            // true and Init can be retried.
            if (_afd != null)
            {
                try
                {
                    GetInstance().setDataSource(_afd.getFileDescriptor(), _afd.getStartOffset(), _afd.getLength());
                    GetInstance().setAudioStreamType(AudioManager.STREAM_MUSIC);
                    GetInstance().setOnPreparedListener(this);
                    GetInstance().setOnCompletionListener(this);

                    GetInstance().prepare();

                    // Read after prepare(), which completes synchronously, so the duration is
                    // known here.
                    _duration = GetInstance().getDuration();
                }
                catch (Exception er)
                {
                    _state = FbnPlayerState.ERROR;
                    er.printStackTrace();
                }
            }
            else
                _state = FbnPlayerState.EMPTY;
        }
    }

    public void Play()
    {
        if (_state == FbnPlayerState.INIT || _state == FbnPlayerState.PAUSE)
        {
            if (_log) Log.i(LOG_TAG, "Play file=" + _fileName);
            // The state changes before start(), so a throw leaves ERROR rather than PLAY.
            _state = FbnPlayerState.PLAY;
            try
            {
                GetInstance().start();
            }
            catch (Exception er)
            {
                _state = FbnPlayerState.ERROR;
                er.printStackTrace();
            }
        }
    }

    public void SetCallbacks(fbnPlayerCallbacks callbacks)
    {
        _callbacks = callbacks;
    }

    public void Pause()
    {
        if (_state == FbnPlayerState.PLAY)
        {
            if (_log) Log.i(LOG_TAG, "Pause file=" + _fileName);
            _state = FbnPlayerState.PAUSE;
            try
            {
                GetInstance().pause();
            }
            catch (Exception er)
            {
                _state = FbnPlayerState.ERROR;
                er.printStackTrace();
            }
        }
    }

    public void Stop()
    {
        if (_state == FbnPlayerState.PLAY || _state == FbnPlayerState.PAUSE)
        {
            if (_log) Log.i(LOG_TAG, "Stop file=" + _fileName);
            _state = FbnPlayerState.STOP;
            // Restarts the grace period that Update counts before releasing.
            stopCounter = 0;
            try
            {
                GetInstance().stop();
            }
            catch (Exception er)
            {
                _state = FbnPlayerState.ERROR;
                er.printStackTrace();
            }
        }
    }

    public boolean isDone()
    {
        return (_state == FbnPlayerState.EMPTY);
    }

    public FbnPlayerState GetState()
    {
        return _state;
    }

    public void SetLoop(boolean loop)
    {
        // Loop and volume changes are accepted only while playing; calls made in INIT or PAUSE are
        // dropped and the stored values stay as they were.
        if (_state == FbnPlayerState.PLAY)
        {
            if (_isLoop != loop)
            {
                if (_log) Log.i(LOG_TAG, "Set loop=true, file=" + _fileName);
                _isLoop = loop;

                GetInstance().setLooping(_isLoop);
            }
        }
    }

    public void SetVolume(float volume)
    {
        if (_state == FbnPlayerState.PLAY)
        {
            try
            {
                _volume = volume;
                // Clamped to [0, 1]: 1.5 becomes 1.0 and -0.2 becomes 0.0, and the result goes to
                // both channels.
                if (_volume > 1.0f) _volume = 1.0f;
                if (_volume < 0.0f) _volume = 0.0f;

                if (_log) Log.i(LOG_TAG, "Change volume=" + _volume + " file=" + _fileName);
                GetInstance().setVolume(_volume, _volume);
            }
            catch (Exception er)
            {
                _state = FbnPlayerState.ERROR;
                er.printStackTrace();
            }
        }
    }

    public float GetVolume()
    {
        return _volume;
    }

    public float GetDuration()
    {
        return _duration;
    }

    public float GetPosition()
    {
        float result = 0.0f;
        // Returns milliseconds from getCurrentPosition; in any other state, or when the query
        // throws, it returns 0 and leaves the state as it is.
        if (_state == FbnPlayerState.PLAY || _state == FbnPlayerState.PAUSE)
        {
            try
            {
                result = GetInstance().getCurrentPosition();
            }
            catch (Exception er)
            {
                er.printStackTrace();
            }
        }

        return result;
    }

    public void Update()
    {
        if(_state == FbnPlayerState.ERROR)
        {
            if(_log) Log.i(LOG_TAG, "Error and release file=" + _fileName);
            // Release sets EMPTY, so the STOP check below does not also fire in the same call.
            Release();
        }

        if(_state == FbnPlayerState.STOP)
        {
            // Counter values 0 through 59 only increment, so the release happens on the 61st
            // Update after Stop.
            if(stopCounter<MAX_WAIT)
            {
                stopCounter++;
                return;
            }
            if(_log) Log.i(LOG_TAG, "Stop and release file=" + _fileName);
            Release();
        }
    }

    public void Release()
    {
        if (_log) Log.i(LOG_TAG, "Release file=" + _fileName);

        // Stops first if the player is in PLAY or PAUSE; in any other state Stop does nothing.
        Stop();

        _state = FbnPlayerState.EMPTY;
        _volume = 1.0f;
        _duration = 0.0f;
        stopCounter = 0;
        _isLoop = false;

        if (mediaPlayer != null)
        {
            try
            {
                mediaPlayer.release();
            }
            catch (Exception er)
            {
                er.printStackTrace();
            }
            finally
            {
                // Cleared in finally so that a failed release still lets GetInstance build a new
                // player; a second Release finds both resources null and only logs.
                mediaPlayer = null;
            }
        }
        if(_afd != null)
        {
            try
            {
                _afd.close();
            }
            catch (IOException er)
            {
                er.printStackTrace();
            }
            finally
            {
                _afd = null;
            }
        }
    }

    //Listeners

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        if(_log) Log.i(LOG_TAG, "onPrepared file=" + _fileName);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if(_log) Log.i(LOG_TAG, "OnCompletion file=" + _fileName);
        // STOP is set first so that the Stop inside Release skips calling stop() on the finished
        // player.
        _state = FbnPlayerState.STOP;
        Release();

        // The callback runs after Release, so the listener already sees isDone true.
        if(_callbacks != null)
            _callbacks.OnComplete();
    }
}
