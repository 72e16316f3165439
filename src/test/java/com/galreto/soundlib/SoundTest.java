/*
 * Tests the sound bridge fbnAndroidSounds and the player fbnPlayer under Robolectric.
 * fbnAndroidSounds is driven through integer keys: key 4 selects a channel, and later calls act on
 * that channel. Key 10 reads 1 for a sound played through SoundPool and 2 for one played through
 * MediaPlayer. A custom SoundPool shadow numbers streams apart from sounds and delivers
 * load-complete events later, so tests idle the main looper before checking playback.
 * ShadowMediaPlayer reports every file as 1000 ms long and ready after 10 ms.
 */
package com.galreto.soundlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.SoundPool;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.galreto.GameHost;
import com.galreto.engine.FbnHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundTest.StreamsApartSoundPool.class)
public class SoundTest {

    /**
     * This is the length in ms that ShadowMediaPlayer reports, and both key 8 and GetDuration read
     * it back.
     */
    private static final int DURATION = 1000;

    @Before
    public void mediaInfo() {
        // The recorded calls live in a static list, so each test starts with it empty.
        StreamsApartSoundPool.calls.clear();
        // The MediaInfo holds a 1000 ms duration and a 10 ms preparation delay, which is why
        // idling 20 ms is enough for a player to become prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 10));
    }

    /**
     * The host's SoundPool as a device numbers it: sound IDs from load, stream IDs from play apart
     * from them, and the load-complete event posted once a load is done. It records which stream
     * pause, resume, stop and setVolume act on.
     */
    @Implements(SoundPool.class)
    public static class StreamsApartSoundPool {
        static final List<String> calls = new ArrayList<>();
        /**
         * The real SoundPool is needed so the load event can be posted back through it to its
         * listener.
         */
        @RealObject private SoundPool pool;
        private int sounds;
        /**
         * Streams start at 101 while sounds start at 1. If code passes a sound ID where a stream
         * ID belongs, the wrong number shows up in calls.
         */
        private int streams = 100;

        @Implementation
        protected int _load(FileDescriptor fd, long offset, long length, int priority) {
            int sound = ++sounds;
            // The decoder finishes later, as on a device.
            new Handler(Looper.getMainLooper()).post(() -> ReflectionHelpers.callInstanceMethod(pool, "postEventFromNative",
                    ClassParameter.from(int.class, ReflectionHelpers.getStaticField(SoundPool.class, "SAMPLE_LOADED")),
                    ClassParameter.from(int.class, sound),
                    ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null)));
            return sound;
        }

        @Implementation
        protected int _play(int soundID, float left, float right, int priority, int loop, float rate, int playerIId) {
            // Each play returns a new stream ID: 101, then 102, and so on.
            return ++streams;
        }

        @Implementation
        protected void pause(int streamID) { calls.add("pause " + streamID); }

        @Implementation
        protected void resume(int streamID) { calls.add("resume " + streamID); }

        @Implementation
        protected void stop(int streamID) { calls.add("stop " + streamID); }

        @Implementation
        protected void _setVolume(int streamID, float left, float right) { calls.add("volume " + streamID); }
    }

    @Test
    public void shortSoundPlaysThroughSoundPoolAndLongOneThroughMediaPlayer() throws Exception {
        GameHost.start();
        assertEquals(20, fbnAndroidSounds.fbnAudioGetInt(5));

        // A file under the resources directory starts with 0. After the load event, key 1 reads 1
        // and key 10 reads 1, meaning SoundPool.
        assertEquals(0, fbnAndroidSounds.fbnAudioPlay(FbnHelper.getResourcesLocationDir() + "/assets/click.wav", false, 0, 0));
        GameHost.idle();
        assertEquals(1, fbnAndroidSounds.fbnAudioGetInt(1));
        assertEquals(1, fbnAndroidSounds.fbnAudioGetInt(10));

        // Channel 1 plays the looped theme through MediaPlayer, and key 10 reads 2. The 20 ms idle
        // covers the 10 ms preparation, and key 8 then reports 1000.
        fbnAndroidSounds.fbnAudioSetInt(4, 1);
        assertEquals(0, fbnAndroidSounds.fbnAudioPlay("apk://theme.wav", true, 0, 0));
        GameHost.idle(20);
        assertEquals(1, fbnAndroidSounds.fbnAudioGetInt(1));
        assertEquals(2, fbnAndroidSounds.fbnAudioGetInt(10));
        assertEquals(DURATION, fbnAndroidSounds.fbnAudioGetInt(8));
        fbnAndroidSounds.fbnAudioSetInt(0, 40);
        assertEquals(40, fbnAndroidSounds.fbnAudioGetInt(0));

        // Key 1 reads 2 while paused, 1 after resume and 0 after stop.
        fbnAndroidSounds.fbnAudioPause();
        assertEquals(2, fbnAndroidSounds.fbnAudioGetInt(1));
        fbnAndroidSounds.fbnAudioResume();
        assertEquals(1, fbnAndroidSounds.fbnAudioGetInt(1));
        fbnAndroidSounds.fbnAudioStop();
        assertEquals(0, fbnAndroidSounds.fbnAudioGetInt(1));

        // Channel 0 plays on, untouched by the calls on channel 1.
        fbnAndroidSounds.fbnAudioSetInt(4, 0);
        assertEquals(1, fbnAndroidSounds.fbnAudioGetInt(1));

        // An unknown asset returns -1. The decoder check rejects a null path and accepts an
        // existing fbndata path.
        assertEquals(-1, fbnAndroidSounds.fbnAudioPlay("apk://missing.wav", false, 0, 0));
        assertFalse(fbnAndroidSounds.fbnAudioCheckDecoder(null, 0));
        assertTrue(fbnAndroidSounds.fbnAudioCheckDecoder("apk://fbndata/theme.wav", 0));
    }

    @Test
    public void channelCallsReachTheStreamThatPlays() {
        GameHost.start();
        // The looped click on channel 0 gets stream 101 from the shadow, so every later channel
        // call has to name 101, not sound 1.
        fbnAndroidSounds.fbnAudioPlay("apk://click.wav", true, 0, 0);
        GameHost.idle();
        fbnAndroidSounds.fbnAudioPause();
        fbnAndroidSounds.fbnAudioSetInt(0, 40);
        fbnAndroidSounds.fbnAudioResume();
        fbnAndroidSounds.fbnAudioStop();
        // Setting key 0 reaches the stream as a setVolume call as well.
        assertEquals(Arrays.asList("pause 101", "volume 101", "resume 101", "stop 101"), StreamsApartSoundPool.calls);
    }

    @Test
    public void channelsLoadingTogetherEachStartTheirOwnSound() {
        GameHost.start();
        // Both channels ask for click.wav before any load event is delivered. After idling, both
        // report playing, so each completed load started its own channel.
        fbnAndroidSounds.fbnAudioPlay("apk://click.wav", true, 0, 0);
        fbnAndroidSounds.fbnAudioSetInt(4, 1);
        fbnAndroidSounds.fbnAudioPlay("apk://click.wav", true, 0, 0);
        GameHost.idle();
        assertEquals(1, fbnAndroidSounds.fbnAudioGetInt(1));
        fbnAndroidSounds.fbnAudioSetInt(4, 0);
        assertEquals(1, fbnAndroidSounds.fbnAudioGetInt(1));
    }

    @Test
    public void fileInTheMainObbPlaysFromIt() throws Exception {
        byte[] jingle = new byte[20000];
        // This is where the main OBB for the package lives, named with version 10001.
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.galreto.lt3.f2p");
        obbDir.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(obbDir, "main.10001.com.galreto.lt3.f2p.obb")))) {
            ZipEntry entry = new ZipEntry("jingle.wav");
            CRC32 crc = new CRC32();
            crc.update(jingle);
            // A STORED entry must have its size and CRC set before putNextEntry, or
            // ZipOutputStream throws. Storing also keeps the bytes uncompressed at a fixed offset
            // in the file.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(jingle.length);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(jingle);
        }
        GameHost.start();

        // A path under main.obb resolves into the OBB entry and plays through MediaPlayer. A name
        // that is not in the OBB returns -1.
        assertEquals(0, fbnAndroidSounds.fbnAudioPlay("/sdcard/Android/obb/main.obb/jingle.wav", false, 0, 0));
        GameHost.idle(20);
        assertEquals(1, fbnAndroidSounds.fbnAudioGetInt(1));
        assertEquals(2, fbnAndroidSounds.fbnAudioGetInt(10));
        assertEquals(-1, fbnAndroidSounds.fbnAudioPlay("/sdcard/Android/obb/main.obb/click.wav", false, 0, 0));
    }

    @Test
    public void channelKeyAcceptsOnlyExistingChannels() {
        GameHost.start();
        // Channel 19 is accepted, so the value 30 goes to it. Channels 20 and -1 are rejected and
        // 19 stays selected, which is why key 0 reads 30, while channel 0 keeps its default of
        // 100.
        fbnAndroidSounds.fbnAudioSetInt(4, 19);
        fbnAndroidSounds.fbnAudioSetInt(0, 30);
        fbnAndroidSounds.fbnAudioSetInt(4, 20);
        fbnAndroidSounds.fbnAudioSetInt(4, -1);
        assertEquals(30, fbnAndroidSounds.fbnAudioGetInt(0));
        fbnAndroidSounds.fbnAudioSetInt(4, 0);
        assertEquals(100, fbnAndroidSounds.fbnAudioGetInt(0));
    }

    @Test
    public void pausedTimeIsLeftOutOfThePosition() throws Exception {
        GameHost.start();
        fbnAndroidSounds.fbnAudioPlay("apk://theme.wav", false, 0, 0);
        GameHost.idle(20);
        // The test uses real sleeps: about 200 ms playing and 300 ms paused. If the paused time
        // were counted, the position would be at least 500, and the 450 bound leaves slack for
        // scheduling.
        Thread.sleep(200);
        fbnAndroidSounds.fbnAudioPause();
        Thread.sleep(300);
        fbnAndroidSounds.fbnAudioResume();
        GameHost.idle();
        int position = fbnAndroidSounds.fbnAudioGetInt(2);
        assertTrue("position " + position, position >= 200 && position < 450);
    }

    @Test
    public void musicPlayerFollowsItsStateMachineAndReportsTheEnd() {
        GameHost.start();
        fbnPlayer player = new fbnPlayer(StoreType.APK, 10001, RuntimeEnvironment.getApplication(), true);
        boolean[] releasedAtEnd = {false};
        // The callback records isDone at the moment it runs, which shows the player is already
        // done when the end is reported.
        player.SetCallbacks(() -> releasedAtEnd[0] = player.isDone());

        player.Init("theme.wav", SoundType.MUSIC);
        assertEquals(FbnPlayerState.INIT, player.GetState());
        assertEquals(DURATION, player.GetDuration(), 0f);
        // Only an EMPTY player takes a file: a name with no asset would otherwise empty it.
        player.Init("missing.wav", SoundType.MUSIC);
        assertEquals(FbnPlayerState.INIT, player.GetState());

        player.Play();
        // Volume is clamped into 0 to 1, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        player.SetVolume(1.5f);
        assertEquals(1.0f, player.GetVolume(), 0f);
        player.SetVolume(-0.2f);
        assertEquals(0.0f, player.GetVolume(), 0f);
        player.SetLoop(false);
        GameHost.idle(300);
        // After 300 ms of idling the position is about 300, within 20.
        assertEquals(300f, player.GetPosition(), 20f);
        player.Pause();
        assertEquals(FbnPlayerState.PAUSE, player.GetState());
        player.Play();
        // The remaining ~700 ms fit inside the 1000 ms idle, so playback reaches its end.
        GameHost.idle(DURATION);
        assertTrue(releasedAtEnd[0]);
        assertTrue(player.isDone());

        // Once the end has released the player, a missing asset leaves it EMPTY rather than INIT.
        player.Init("missing.wav", SoundType.SOUND);
        assertEquals(FbnPlayerState.EMPTY, player.GetState());
    }

    @Test
    public void updateReleasesAStoppedPlayerOnThe61stCallAndAFailedOneAtOnce() {
        GameHost.start();
        fbnPlayer player = new fbnPlayer(StoreType.APK, 10001, RuntimeEnvironment.getApplication(), false);
        player.Init("click.wav", SoundType.SOUND);
        player.Play();
        player.SetLoop(true);
        player.Stop();
        // A stopped player survives 60 Update calls in STOP, and the 61st releases it to EMPTY.
        for (int i = 0; i < 60; i++) player.Update();
        assertEquals(FbnPlayerState.STOP, player.GetState());
        player.Update();
        assertEquals(FbnPlayerState.EMPTY, player.GetState());

        // The released player takes the next file unlooped, so it can be looped again.
        player.Init("theme.wav", SoundType.MUSIC);
        player.Play();
        player.SetLoop(true);
        // GetInstance exposes the underlying MediaPlayer, whose looping flag shows SetLoop took
        // effect.
        assertTrue(player.GetInstance().isLooping());
        player.Release();

        // A file the decoder cannot read.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        player.Init("click.wav", SoundType.SOUND);
        assertEquals(FbnPlayerState.ERROR, player.GetState());
        player.Update();
        assertEquals(FbnPlayerState.EMPTY, player.GetState());
    }
}
