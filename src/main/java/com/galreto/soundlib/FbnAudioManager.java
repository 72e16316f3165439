/*
 * Runs a fixed bank of playback channels, each an FbnMediaPlayer, and sends every play, pause,
 * resume, stop and get/set call to the channel chosen by currentChannel. The constructor tries to
 * mount the main expansion file, then builds a new shared SoundPool and one player per channel.
 * Audio is then read from that OBB or from the APK's assets under fbndata/. The channel choice
 * persists between calls, so select a channel through AudioSetInt before acting on it.
 */
package com.galreto.soundlib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.IOException;

public class FbnAudioManager {
	private Context _context;

	/**
	 * Indexed by channel number; its length is fixed to MAX_CHANELS when the manager is built.
	 */
	private FbnMediaPlayer fbnPlayers[];
	/**
	 * Every per-channel call acts on this channel; it stays 0 until AudioSetInt changes it, and
	 * that method keeps it inside the array.
	 */
	int currentChannel = 0;
	/**
	 * Null when no main expansion file could be mounted; DEFAULT_SOURCE then falls back to APK
	 * assets.
	 */
	private ZipResourceFile expansionFile = null;

	private static final String LOG_TAG = "androidsoundlib";

	// Константы определения источника аудио-файла
	static final int DEFAULT_SOURCE = 0;
	static final int FROM_OBB = 1;
	static final int FROM_APK = 2;
	static int MAX_CHANELS = 20;
	static final int DEFAULT_FILE_SIZE = 50000;

	private boolean showLog;

	/**
	 * Opens the named file and plays it on the selected channel, returning 0 on success and -1 on
	 * any exception. resourceType is passed through unchanged: 0 picks the engine by file size, 1
	 * means SoundPool, 2 means MediaPlayer.
	 */
	public int AudioPlay(String fileName, boolean isLoop, int resourceType,
			int resourceFrom) {
		AssetFileDescriptor afd = null;
		try {
			if (resourceFrom == DEFAULT_SOURCE) {
				if (expansionFile != null) {
					afd = expansionFile.getAssetFileDescriptor(fileName);
				} else {
					afd = _context.getAssets().openFd("fbndata/" + fileName);
				}

			} else if (resourceFrom == FROM_OBB) {
				afd = expansionFile.getAssetFileDescriptor(fileName);
				Log.i(LOG_TAG, "AudioPlay from OBB: " + fileName);
			} else if (resourceFrom == FROM_APK) {
				Log.i(LOG_TAG, "AudioPlay from APK: " + fileName);
				afd = _context.getAssets().openFd("fbndata/" + fileName);
			}

			// An unknown resourceFrom leaves afd null, so Play stops the channel and then throws.
			// FROM_OBB with no mounted OBB throws here. Both return -1.
			fbnPlayers[currentChannel].Play(afd, isLoop, resourceType);
		} catch (Exception e) {
			Log.i(LOG_TAG, "AudioPlay is failed!");
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	/**
	 * Tests whether a file can be opened, decoded and started by a throwaway MediaPlayer, which is
	 * released on every path after its creation. Returns true only when setDataSource, prepare,
	 * start and stop all succeed.
	 */
	public boolean AudioChek(Context context, String fileName,
			int resourceFrom) {
		Log.i(LOG_TAG, "AudioChek start");

		AssetFileDescriptor afd = null;
		try {
			if (resourceFrom == DEFAULT_SOURCE) {
				if (expansionFile != null) {
					afd = expansionFile.getAssetFileDescriptor(fileName);
				} else {
					afd = _context.getAssets().openFd(fileName);
				}

			} else if (resourceFrom == FROM_OBB) {
				afd = expansionFile.getAssetFileDescriptor(fileName);

			} else if (resourceFrom == FROM_APK) {
				afd = context.getAssets().openFd(fileName);
			}

		} catch (Exception e) {
			Log.i(LOG_TAG, "AudioChek Error open file!");
			e.printStackTrace();
			return false;
		}

		if (afd == null) {
			Log.i("AudioCheck", "Not find  test audio file!");
			return false;
		}

		MediaPlayer player = new MediaPlayer();
		Log.i(LOG_TAG, "AudioChek Create mediaplayer");
		try {
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());

		} catch (IllegalArgumentException e) {
			Log.i(LOG_TAG, "AudioChek Can't decode audio file!");
			e.printStackTrace();
			player.release();
			return false;

		} catch (IllegalStateException e) {
			Log.i(LOG_TAG, "AudioChek Can't decode audio file!");
			e.printStackTrace();
			player.release();
			return false;

		} catch (IOException e) {
			Log.i(LOG_TAG, "AudioChek Can't decode audio file!");
			e.printStackTrace();
			player.release();
			return false;
		} finally {
			// The player keeps its own copy of the descriptor.
			try {
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The synchronous prepare is what proves the data decodes; start followed at once by stop
		// checks that playback can begin.
		try {
			player.prepare();
			player.start();
			player.stop();
		} catch (IllegalStateException e) {
			Log.i(LOG_TAG, "AudioChek Can't play audio file!");
			e.printStackTrace();
			return false;

		} catch (IOException e) {
			Log.i(LOG_TAG, "AudioChek Can't play audio file!");
			e.printStackTrace();
			return false;
		} finally {
			player.release();
		}

		return true;

	}

	public void AudioResume() {
		fbnPlayers[currentChannel].Resume();
	}

	public void AudioStop() {
		fbnPlayers[currentChannel].Stop();
	}

	public void AudioPause() {
		fbnPlayers[currentChannel].Pause();
	}

	/**
	 * Stores the listener in a static field, so it serves every channel of every manager; set both
	 * listeners before any channel starts or stops.
	 */
	public void AudioSetOnStopedPlayback(OnStopedPlayback listener) {
		FbnMediaPlayer.stopedPlayback = listener;
	}

	public void AudioSetOnStartedPlayback(OnStartedPlayback listener) {
		FbnMediaPlayer.startedPlayback = listener;
	}

	/**
	 * Unknown keys are ignored, and so is a channel number outside 0..MAX_CHANELS-1. For example,
	 * with 20 channels a value of 20 leaves the selection unchanged.
	 */
	public void AudioSetInt(int key, int data) {
		switch (key) {
		case 0: // METHOD_SETVOLUME
			fbnPlayers[currentChannel].SetVolume(data);
			break;
		case 2: // METHOD_SETPOSITION
			fbnPlayers[currentChannel].SetPosition(data);
			break;
		case 4: // METHOD_SETCHANNEL
			if (data < MAX_CHANELS && data >= 0) {
				currentChannel = data;
			}
			break;
		}
	}

	/**
	 * Codes not listed return -1; code 5 reports the channel count instead of reading the selected
	 * player.
	 */
	public int AudioGetInt(int method) {
		switch (method) {
		case 0: // METHOD_GETVOLUME
			return fbnPlayers[currentChannel].GetVolume();
		case 1: // METHOD_GETSTATE
			return fbnPlayers[currentChannel].GetStatus();
		case 2: // METHOD_GETPOSITION
			return fbnPlayers[currentChannel].GetPosition();
		case 5: // METHOD_GETCAHNNELS
			return MAX_CHANELS;
		case 8: // METHOD_GETDUR
			return fbnPlayers[currentChannel].GetDuration();
		case 10: // METHOD_GETPLAYERTYPE
			return fbnPlayers[currentChannel].GetTypePlayer();
		default:
			return -1;
		}
	}

	/**
	 * Logging is on and the threshold is 50000 bytes: in auto mode a file longer than that goes to
	 * MediaPlayer.
	 */
	public FbnAudioManager(Context context, int mainVersion) {
		this(context, mainVersion, true, DEFAULT_FILE_SIZE);
	}

	/**
	 * A failed or absent OBB mount is only logged, and playback from APK assets still works.
	 */
	public FbnAudioManager(Context context, int mainVersion,
			boolean enableLoging, int maxShortSize) {
		showLog = enableLoging;
		currentChannel = 0;
		try {
			// Main expansion file of version mainVersion, with patch version 0.
			expansionFile = APKExpansionSupport.getAPKExpansionZipFile(context,
					mainVersion, 0);
		} catch (Exception e) {
			Log.i(LOG_TAG, "Mount obb file error!");
			e.printStackTrace();
		}

		if (expansionFile == null) {
			Log.i(LOG_TAG, "OBB file can't find. expansionFile=null");
		}

		Log.i(LOG_TAG, "FbnAudioManger FbnAudioManager(" + context.getPackageName() + ", " + mainVersion + ", " + enableLoging + ")");
		
		_context = context;
		// The pool is static, so building a second manager also moves the first one's players to
		// the new pool, and the old pool is released.
		if (FbnMediaPlayer.sp != null) {
			FbnMediaPlayer.sp.release();
		}
		FbnMediaPlayer.sp = new SoundPool(MAX_CHANELS, AudioManager.STREAM_MUSIC, 0);
		fbnPlayers = new FbnMediaPlayer[MAX_CHANELS];
		for (int x = 0; x < MAX_CHANELS; x++) {
			fbnPlayers[x] = new FbnMediaPlayer(showLog, maxShortSize, x);
		}
	}

}
