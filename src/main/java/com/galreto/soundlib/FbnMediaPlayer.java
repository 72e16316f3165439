/*
 * Plays one channel's audio either through the SoundPool shared by all channels or through the
 * channel's own MediaPlayer. Play picks the engine, stops what was playing and starts a load; the
 * SoundPool load callback or the MediaPlayer prepared callback then starts the sound, sets
 * PLAYBACK and posts spTimer. spTimer runs on the Handler of the constructing thread. It derives
 * position from wall-clock time and ends non-looping SoundPool sounds. Starts and ends are
 * reported through the static listeners with the channel, the player type code and the file's
 * start offset.
 */
package com.galreto.soundlib;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FbnMediaPlayer {
	private static final String LOG_TAG = "androidsoundlib";
	private LoadCompleteListener spLoadListener;
	/**
	 * One pool for all channels, created and replaced by FbnAudioManager; it must exist before any
	 * channel loads into it.
	 */
	public static SoundPool sp;
	/** Loads on the shared pool by sound id, each with the listener of the channel that asked for it. */
	private static final Map<Integer, LoadCompleteListener> spLoads = new ConcurrentHashMap<>();
	private PreparedListener preparedListener;
	private CompletionListener completionListener;
	private ErrorListener errorListener;

	/**
	 * Percent from 0 to 100, scaled to 0.0–1.0 for both engines; for example, 50 becomes 0.5f.
	 */
	private int volume;
	/**
	 * Elapsed milliseconds computed by spTimer from wall-clock time, not read from the engine.
	 */
	private int position;
	private int duration;
	private TypePlayer playerType;
	private int mediaPlayerPausePosition;
	private long pauseTimer;
	private boolean isLoop;
	private boolean showLog;
	private StatePlayer playerState = StatePlayer.STOP;
	private int soundID;
	private int streamID;
	/**
	 * Start offset of the current file inside its container. It serves as the file's identity in
	 * the reuse check, in log lines, in listener calls and in GetFileHash.
	 */
	private long offSet;

	/**
	 * Elapsed milliseconds at which spTimer stops a non-looping SoundPool sound. Stop and
	 * completion reset it to 0, and it grows by the duration when playback starts.
	 */
	private int timeLimit;
	/**
	 * Wall-clock time at which position 0 was, or would have been, reached. Resume and seek shift
	 * it so that position = now - initTimer stays correct.
	 */
	private long initTimer;

	private MediaPlayer mediaPlayer;

	private Handler handler;
	/**
	 * Lock shared by Stop and the completion callback, so their state and counter resets don't
	 * interleave.
	 */
	Object mark = new Object();

	public enum TypePlayer {SOUNDPOOL, MEDIAPLAYER};
	public enum StatePlayer{PREPARE, PLAYBACK, STOP, PAUSE, FAILED};
	/**
	 * Static, so the threshold given to the last channel built applies to all channels.
	 */
	private static int MAX_SHORT_SIZE;
	private int Channel;

	public static OnStopedPlayback stopedPlayback;
	public static OnStartedPlayback startedPlayback;

	public long GetFileHash() {
		return offSet;
	}

	/**
	 * Only a MediaPlayer channel seeks; on SoundPool the call does nothing. For example, seeking
	 * to 4000 at wall time 10000 sets initTimer to 6000, so spTimer reads position 4000.
	 */
	public void SetPosition(int pos) {
		try {
			if (playerType == TypePlayer.MEDIAPLAYER) {
				if (mediaPlayer != null) {
					mediaPlayer.seekTo(pos);
					// The timer counts on from the new point, and a paused player resumes there.
					initTimer = (playerState == StatePlayer.PAUSE ? pauseTimer : System.currentTimeMillis()) - pos;
					mediaPlayerPausePosition = pos;
					position = pos;
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Values out of range or equal to the current one are ignored. On SoundPool only the current
	 * stream changes, and later plays use the stored value.
	 */
	public void SetVolume(int val) {
		if (val <= 100 && val >= 0 && volume != val) {

			if (showLog) {
				Log.i(LOG_TAG,
						"Change volume for Channel:" + Channel + " from " + volume + " to " + val);
			}

			volume = val;
			if (playerType == TypePlayer.MEDIAPLAYER) {
				if (mediaPlayer != null) {
					mediaPlayer.setVolume((float) volume / 100,
							(float) volume / 100);
				}
			} else {
				if (sp != null) {
					sp.setVolume(streamID, (float) volume / 100,
							(float) volume / 100);
				}
			}
		}
	}

	public int GetVolume() {
		return volume;
	}

	public int GetDuration() {
		return duration;
	}

	public int GetPosition() {
		return position;
	}

	/**
	 * Проигрывание аудио
	 * @param afd
	 * @param loop
	 * @param playerType
	 */
	public void Play(AssetFileDescriptor afd, boolean loop, int playerType) {
		if (afd == null) {
			Log.i(LOG_TAG, "File descriptor is Null!");
		}

		isLoop = loop;
		// Stop runs before the engine is chosen, so it acts on the previous engine; on SoundPool
		// it also unloads the previous sound.
		Stop();

		switch (playerType) {
		case 0: // Авто
			if (afd.getLength() > MAX_SHORT_SIZE) {
				this.playerType = TypePlayer.MEDIAPLAYER;
			} else {
				this.playerType = TypePlayer.SOUNDPOOL;
			}
			break;
		case 1: // Короткий
			this.playerType = TypePlayer.SOUNDPOOL;
			break;
		case 2: // Длинный
			this.playerType = TypePlayer.MEDIAPLAYER;
			break;
		}

		// Длинный
		if (this.playerType == TypePlayer.MEDIAPLAYER) {
			offSet = afd.getStartOffset();
			playerState = StatePlayer.PREPARE;

			try {
				// reset returns the player to idle so it accepts a new data source; prepareAsync
				// then ends in PreparedListener, which starts playback.
				mediaPlayer.reset();
				mediaPlayer.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.prepareAsync();
				if (showLog) {
					Log.i(LOG_TAG, "MP load Id: " + offSet	+ ", Channel: " + Channel);
				}
			} catch (Exception e) {
				// A failure here leaves the channel FAILED with no listener call.
				playerState = StatePlayer.FAILED;
			}

			// Короткий
		} else {			
			// A different start offset means a different file, which is measured and loaded;
			// playback then starts in LoadCompleteListener, not here.
			if (afd.getStartOffset() != offSet) {
				offSet = afd.getStartOffset();
				duration = SoundPoolGetDuration(afd);
				LoadToSoundPool(afd);
				return;
			}
			
			// Stop unloads the sound and zeroes soundID, so replaying a sound that was stopped
			// also reloads it.
			if (soundID <= 0) {
				duration = SoundPoolGetDuration(afd);
				LoadToSoundPool(afd);
				return;
			}

			// timeLimit is the elapsed time, in ms, at which spTimer stops a non-looping
			// sound.
			timeLimit += duration;

			// A loop count of -1 repeats until stopped; 0 plays once.
			if (isLoop) {
				streamID = sp.play(soundID, (float) volume / 100,
						(float) volume / 100, 0, -1, 1f);
			} else {
				streamID = sp.play(soundID, (float) volume / 100,
						(float) volume / 100, 0, 0, 1f);
			}

			initTimer = System.currentTimeMillis();
			handler.post(spTimer);
			playerState = StatePlayer.PLAYBACK;

			if (showLog) {
				Log.i(LOG_TAG, "SP play Id: " + offSet + " Channel: "
						+ Channel + " Loop: " + isLoop);
			}
		}
	}

	/**
	 * Общий таймер
	 */
	final Runnable spTimer = new Runnable() {
		// Re-posts itself every millisecond while in PLAYBACK. In PAUSE it stops posting until
		// Resume posts it again; in STOP it clears position and timeLimit. For example, a 1200 ms
		// one-shot sound with timeLimit 1200 is stopped on the first tick at or after 1200 ms.
		public void run() {
			long currentTime = System.currentTimeMillis();
			position = (int) (currentTime - initTimer);

			if (playerType == TypePlayer.SOUNDPOOL) {
				// SP цикл
				if ((position >= timeLimit) && !isLoop) {
					Stop();
				}
			}

			if (playerState == StatePlayer.PLAYBACK) {
				handler.postDelayed(this, 1);
			} else if (playerState == StatePlayer.STOP) {
				position = 0;
				timeLimit = 0;
			}
		}
	};

	/**
	 * Загрузка звука в SoundPool
	 */
	private void LoadToSoundPool(AssetFileDescriptor afd) {		
		sp.setOnLoadCompleteListener(spLoadListener);

		// Сначала отключаем предыдущий звук связанных с этим плеером
		if (this.soundID > 0) {
			sp.unload(soundID);
			this.soundID = 0; 
		}

		// Добавляем звук
		try {
			this.soundID = sp.load(afd, 1);
			spLoads.put(soundID, spLoadListener);
			playerState = StatePlayer.PREPARE;

			if (showLog) {
				Log.i(LOG_TAG, "SP load sound Id: " + offSet + ", Channel: " + Channel);
			}

		} catch (Exception e) {
			this.soundID = 0;
			playerState = StatePlayer.FAILED;

			if (showLog) {
				Log.i(LOG_TAG, "SP is failed Id: " + offSet	+ ", Channel: " + Channel);
			}
		}
	}

	/**
	 * Длительность звука через MediaPlayer, -1 при ошибке
	 */
	private int SoundPoolGetDuration(AssetFileDescriptor afd) {
		MediaPlayer player = new MediaPlayer();
		int duration = -1;

		try {
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());
			player.prepare();
			duration = player.getDuration();
		} catch (Exception e) {

		} finally {
			player.release();
		}
		return duration;
	}

	/**
	 * Остановка произведения аудио
	 */
	public void Stop() {
		synchronized (mark) {
			timeLimit = 0;
			position = 0;

			if (playerType == TypePlayer.MEDIAPLAYER) {
				if (mediaPlayer != null
						&& (playerState == StatePlayer.PLAYBACK || playerState == StatePlayer.PAUSE)) {
					try {
						mediaPlayer.pause();
						mediaPlayer.stop();
					} catch (Exception e) {
						
					}
					stopedPlayback.onStoped(Channel, GetTypePlayer(), offSet);

					playerState = StatePlayer.STOP;
					if (showLog) {
						Log.i(LOG_TAG, "MP stopped Id: " + offSet + " Channel: "+ Channel);
					}
				}
			} else {
				if (sp != null && (playerState == StatePlayer.PLAYBACK || playerState == StatePlayer.PAUSE)) {
					sp.stop(streamID);
					sp.unload(soundID);
					this.soundID = 0;
					stopedPlayback.onStoped(Channel, GetTypePlayer(), offSet);
					playerState = StatePlayer.STOP;
					if (showLog) {
						Log.i(LOG_TAG, "SP stopped Id: " + offSet + " Channel: " + Channel);
					}
				}
			}
		}
	}

	/**
	 * Приостановка произведения аудио
	 */
	public void Pause() {
		if (playerType == TypePlayer.MEDIAPLAYER) {
			if (mediaPlayer != null && playerState == StatePlayer.PLAYBACK) {
				mediaPlayer.pause();
				mediaPlayerPausePosition = mediaPlayer.getCurrentPosition();
				pauseTimer = System.currentTimeMillis();
				playerState = StatePlayer.PAUSE;
				if (showLog) {
					Log.i(LOG_TAG, "MP pause Id: " + offSet	+ " Channel: " + Channel + " Loop: " + isLoop);
				}
			}
		} else {
			if (sp != null && playerState == StatePlayer.PLAYBACK) {
				sp.pause(streamID);
				pauseTimer = System.currentTimeMillis();
				playerState = StatePlayer.PAUSE;
				if (showLog) {
					Log.i(LOG_TAG, "SP pause Id: " + offSet + " Channel: "
							+ Channel + " Loop: " + isLoop);
				}
			}
		}

	}

	/**
	 * Продолжение произведения аудио
	 */
	public void Resume() {
		if (playerType == TypePlayer.MEDIAPLAYER) {
			if (mediaPlayer != null && playerState == StatePlayer.PAUSE) {
				mediaPlayer.seekTo(mediaPlayerPausePosition);
				mediaPlayer.start();
				long currentTime = System.currentTimeMillis();
				initTimer = (initTimer + (currentTime - pauseTimer));
				handler.post(spTimer);
				playerState = StatePlayer.PLAYBACK;
				if (showLog) {
					Log.i(LOG_TAG, "MP resume Id: " + offSet	+ " Channel: " + Channel + " Loop: " + isLoop);
				}
			}
		} else {
			if (sp != null && playerState == StatePlayer.PAUSE) {
				sp.resume(streamID);
				long currentTime = System.currentTimeMillis();
				initTimer = (initTimer + (currentTime - pauseTimer));
				handler.post(spTimer);
				playerState = StatePlayer.PLAYBACK;
				if (showLog) {
					Log.i(LOG_TAG, "SP resume Id: " + offSet + " Channel: " + Channel + " Loop: " + isLoop);
				}
			}
		}
	}

	// Получение типа плеера
	public int GetTypePlayer() {
		if (playerType == TypePlayer.SOUNDPOOL) {
			return 1;
		} else if (playerType == TypePlayer.MEDIAPLAYER) {
			return 2;
		}
		return -1;
	}

	/**
	 * Codes: 0 stopped, 1 playing, 2 paused, 3 failed, 4 preparing.
	 */
	public int GetStatus() {
		if (playerState == StatePlayer.PLAYBACK) {
			return 1;
		} else if (playerState == StatePlayer.PAUSE) {
			return 2;
		} else if (playerState == StatePlayer.STOP) {
			return 0;
		} else if (playerState == StatePlayer.FAILED) {
			return 3;
		} else if (playerState == StatePlayer.PREPARE) {
			return 4;
		}
		return 0;
	}

	/**
	 * Конструктор класса
	 * 
	 * @param log
	 *            - Вывод сообщений
	 * @param channel
	 *            - Канал
	 * @param maxFileSize
	 *            - Размер коротких файлов
	 */
	public FbnMediaPlayer(boolean log, int maxFileSize, int channel) {
		Channel = channel;
		showLog = log;
		
		position = 0;
		offSet = 0;
		mediaPlayer = new MediaPlayer();
		volume = 100;

		MAX_SHORT_SIZE = maxFileSize;

		spLoadListener = new LoadCompleteListener();
		preparedListener = new PreparedListener();
		completionListener = new CompletionListener();
		errorListener = new ErrorListener();
		handler = new Handler();

		mediaPlayer.setOnPreparedListener(preparedListener);
		mediaPlayer.setOnCompletionListener(completionListener);
		mediaPlayer.setOnErrorListener(errorListener);

		if (showLog)
			Log.i(LOG_TAG, "Create FbnMediaPlayer for channel: " + Channel);

	}

	private class PreparedListener implements MediaPlayer.OnPreparedListener {
		@Override
		public void onPrepared(MediaPlayer player) {
			if (player != null) {
				try {
					playerState = StatePlayer.PLAYBACK;
					duration = player.getDuration();
					timeLimit += duration;

					player.seekTo(0);

					if (isLoop) {
						player.setLooping(isLoop);
					}

					player.setVolume((float) volume / 100,
							(float) volume / 100);

					player.start();

					initTimer = System.currentTimeMillis();
					handler.post(spTimer);

					startedPlayback.onStarted(Channel, duration,
							GetTypePlayer(), offSet);

					if (showLog) {
						Log.i(LOG_TAG, "MP play sound Id: " + offSet
								+ " Channel: " + Channel + " Loop: " + isLoop);
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
					Log.e("five-bn soundlib", "IllegalStateException:"
							+ offSet + " Channel: " + Channel + " Loop: "
							+ isLoop);
				}
			}
		}
	}

	/**
	 * Класс листнера SoundPool
	 */
	private class LoadCompleteListener implements
			SoundPool.OnLoadCompleteListener {
		@Override
		public void onLoadComplete(SoundPool player, int id, int status) {
			// The shared pool keeps only the last listener set, so a load that another channel
			// asked for is handed on to it, and a sound unloaded meanwhile is left alone.
			LoadCompleteListener owner = spLoads.remove(id);
			if (id != soundID) {
				if (owner != null && owner != this) {
					owner.onLoadComplete(player, id, status);
				}
				return;
			}
			// A sound that failed to load is not played.
			if (status != 0) {
				playerState = StatePlayer.FAILED;
				return;
			}
			// The timer's stop point grows by the duration measured in Play, which is -1 if it
			// could not be read.
			timeLimit += duration;

			if (isLoop) {
				streamID = sp.play(soundID, (float) volume / 100,
						(float) volume / 100, 0, -1, 1f);
			} else {
				streamID = sp.play(soundID, (float) volume / 100,
						(float) volume / 100, 0, 0, 1f);
			}

			initTimer = System.currentTimeMillis();
			handler.post(spTimer);

			startedPlayback
					.onStarted(Channel, duration, GetTypePlayer(), offSet);
			playerState = StatePlayer.PLAYBACK;

			if (showLog) {
				Log.i(LOG_TAG, "SP play sound Id: " + offSet + " Channel: "
						+ Channel + " Loop: " + isLoop);
			}
		}
	}

	/**
	 * Класс листнера MediaPlayer
	 */
	private class ErrorListener implements MediaPlayer.OnErrorListener {
		/**
		 * Returning false makes MediaPlayer go on to call the completion listener, which moves the
		 * channel from FAILED to STOP and reports the stop.
		 */
		public boolean onError(MediaPlayer player, int what, int extra) {
			if (showLog) {
				Log.i(LOG_TAG, "MP is failed Id: " + offSet + " Channel: "
						+ Channel);
			}

			playerState = StatePlayer.FAILED;
			return false;
		}
	}

	/**
	 * Класс листнера MediaPlayer
	 */
	private class CompletionListener implements MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer player) {

			synchronized (mark) {
				playerState = StatePlayer.STOP;
				stopedPlayback.onStoped(Channel, GetTypePlayer(), offSet);

				timeLimit = 0;
				position = 0;
				if (showLog) {
					Log.i(LOG_TAG, "MP stop Id: " + offSet + " Channel: "
							+ Channel);
				}
			}

		}
	}

}
