/*
 * Runs FBNAssetDelivery against AssetPackManagerFactory serving packs from a temporary folder,
 * where each subfolder is a pack whose files are installed on fetch and a missing one is
 * unavailable. Engine callbacks are read from EngineCalls; in state callbacks args[0] is the
 * status and args[5] the pack name. A fetch walks its states on the main looper over time, so
 * tests idle for a second to let it finish and compare the full sequence of statuses the engine
 * saw.
 */
package com.galreto.assetdelivery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galreto.GameHost;
import com.galreto.engine.standin.EngineCalls;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.model.AssetPackErrorCode;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AssetDeliveryTest {

    @Rule
    public TemporaryFolder packs = new TemporaryFolder();

    /**
     * The sizes make byte counts checkable: MAP is 21 bytes and TILES 3000, so level_pack totals
     * 3021.
     */
    private static final byte[] MAP = "map data of level one".getBytes(StandardCharsets.UTF_8);
    private static final byte[] TILES = new byte[3000];
    private static final byte[] SONG = new byte[1200];

    @Before
    public void startGame() throws Exception {
        // Filling with a non-zero value means a written file of zeros would not match.
        Arrays.fill(TILES, (byte) 7);
        write(new File(packs.getRoot(), "level_pack/maps/level1.map"), MAP);
        write(new File(packs.getRoot(), "level_pack/tiles.bin"), TILES);
        write(new File(packs.getRoot(), "music_pack/song.ogg"), SONG);
        GameHost.start();
        // Set after start, because start resets the factory and would drop the pack source.
        AssetPackManagerFactory.setPackSource(packs.getRoot());
    }

    private static void write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    /**
     * Keeps, in call order, the status of each call whose pack name matches.
     */
    private static List<Integer> statuses(String callback, String pack) {
        List<Integer> found = new ArrayList<>();
        for (EngineCalls.Call call : EngineCalls.of(callback)) {
            if (pack.equals(call.args[5])) found.add((Integer) call.args[0]);
        }
        return found;
    }

    private static void fetched(String pack) {
        FBNAssetDelivery.fetchPack(pack);
        // One second of looper time is enough for a fetch here to reach its final state.
        GameHost.idle(1000);
    }

    @Test
    public void fetchReportsEveryStateUpToCompletedAndInstallsTheFiles() throws Exception {
        fetched("level_pack");

        // PENDING and DOWNLOADING are each reported twice before TRANSFERRING and COMPLETED.
        assertEquals(Arrays.asList(AssetPackStatus.PENDING, AssetPackStatus.PENDING, AssetPackStatus.DOWNLOADING,
                AssetPackStatus.DOWNLOADING, AssetPackStatus.TRANSFERRING, AssetPackStatus.COMPLETED), statuses("downloadStateCallback", "level_pack"));
        long total = MAP.length + TILES.length;
        List<EngineCalls.Call> calls = EngineCalls.of("downloadStateCallback");
        // Args are status, error code, bytes downloaded, total bytes, a percentage and the pack
        // name. Example: total is 21 + 3000 = 3021, so the third call reports 1510 of 3021 at 0
        // and the last 3021 of 3021 at 100.
        assertEquals(Arrays.asList(AssetPackStatus.DOWNLOADING, AssetPackErrorCode.NO_ERROR, total / 2, total, 0, "level_pack"), Arrays.asList(calls.get(2).args));
        assertEquals(Arrays.asList(AssetPackStatus.COMPLETED, AssetPackErrorCode.NO_ERROR, total, total, 100, "level_pack"), Arrays.asList(calls.get(5).args));

        // The installed files hold exactly the bytes written into the source folder.
        String assets = FBNAssetDelivery.getAbsolutePathToAsset("level_pack");
        assertArrayEquals(MAP, Files.readAllBytes(new File(assets, "maps/level1.map").toPath()));
        assertArrayEquals(TILES, Files.readAllBytes(new File(assets, "tiles.bin").toPath()));

        // Installed: a second fetch asks for nothing.
        EngineCalls.clear();
        fetched("level_pack");
        assertTrue(EngineCalls.all().isEmpty());
    }

    @Test
    public void unknownPackReportsTheStandInsErrorCode() {
        fetched("ghost_pack");
        // The unavailable code comes through with the operation name "fetch", and an unknown pack
        // has no path, so the empty string is returned.
        assertEquals("assetOnExeptionCallback(\"ghost_pack\", \"fetch\", " + AssetPackErrorCode.PACK_UNAVAILABLE + ")",
                EngineCalls.of("assetOnExeptionCallback").get(0).toString());
        assertEquals("", FBNAssetDelivery.getAbsolutePathToAsset("ghost_pack"));
    }

    @Test
    public void stateListenerIsRegisteredOnceForManyFetches() {
        fetched("level_pack");
        fetched("music_pack");
        // music_pack's sequence matches a lone fetch; a second registered listener would deliver
        // every state twice.
        assertEquals(Arrays.asList(AssetPackStatus.PENDING, AssetPackStatus.PENDING, AssetPackStatus.DOWNLOADING,
                AssetPackStatus.DOWNLOADING, AssetPackStatus.TRANSFERRING, AssetPackStatus.COMPLETED), statuses("downloadStateCallback", "music_pack"));
    }

    @Test
    public void waitingForWifiAsksForTheDialogOncePerFetch() {
        // With Wi-Fi waiting switched on, the fetch stops in WAITING_FOR_WIFI and asks for the
        // confirmation dialog, yet still ends COMPLETED.
        AssetPackManagerFactory.setWaitForWifi(true);
        fetched("level_pack");
        assertEquals(1, AssetPackManagerFactory.confirmationDialogsShown());
        List<Integer> states = statuses("downloadStateCallback", "level_pack");
        assertTrue(states.contains(AssetPackStatus.WAITING_FOR_WIFI));
        assertEquals(Integer.valueOf(AssetPackStatus.COMPLETED), states.get(states.size() - 1));

        // Within the same fetch the dialog is not asked for again; a new fetch asks again.
        FBNAssetDelivery.testFbnResultActivity();
        assertEquals(1, AssetPackManagerFactory.confirmationDialogsShown());
        fetched("music_pack");
        assertEquals(2, AssetPackManagerFactory.confirmationDialogsShown());
    }

    @Test
    public void testFbnResultActivityAsksForTheDialog() {
        FBNAssetDelivery.testFbnResultActivity();
        assertEquals(1, AssetPackManagerFactory.confirmationDialogsShown());
    }

    @Test
    public void packStateRemoveAndFetchPacksList() {
        fetched("level_pack");
        EngineCalls.clear();
        // With level_pack installed, its state query reports COMPLETED once.
        FBNAssetDelivery.getPackState("level_pack");
        GameHost.idle();
        assertEquals(Collections.singletonList(AssetPackStatus.COMPLETED), statuses("assetPackStateCallback", "level_pack"));

        // music_pack is tracked and still downloading; level_pack has its location: only music_pack is fetched.
        FBNAssetDelivery.fetchPack("music_pack");
        // 200 ms lets music_pack start downloading without finishing.
        GameHost.idle(200);
        EngineCalls.clear();
        FBNAssetDelivery.getInstance().fetchPacksList();
        GameHost.idle();
        assertEquals(Collections.singletonList(AssetPackStatus.DOWNLOADING), statuses("assetPackStateCallback", "music_pack"));
        assertTrue(statuses("assetPackStateCallback", "level_pack").isEmpty());

        String assets = FBNAssetDelivery.getAbsolutePathToAsset("level_pack");
        // Removing deletes the pack's folder, empties its path and tells the engine the pack name
        // once.
        FBNAssetDelivery.removePackFromDevice("level_pack");
        GameHost.idle();
        assertFalse(new File(assets).exists());
        assertEquals("", FBNAssetDelivery.getAbsolutePathToAsset("level_pack"));
        assertEquals(1, EngineCalls.of("assetRemovePackCallback").size());
        assertEquals("level_pack", EngineCalls.of("assetRemovePackCallback").get(0).args[0]);

        // A state query for an unknown pack fails with the same code, labelled "getPackState".
        FBNAssetDelivery.getPackState("ghost_pack");
        GameHost.idle();
        assertEquals("assetOnExeptionCallback(\"ghost_pack\", \"getPackState\", " + AssetPackErrorCode.PACK_UNAVAILABLE + ")",
                EngineCalls.of("assetOnExeptionCallback").get(0).toString());
    }

    @Test
    public void cancelDuringAFetchEndsItCanceledAndUntracksThePack() {
        FBNAssetDelivery.fetchPack("music_pack");
        GameHost.idle(200);
        // Cancelling mid-download ends the sequence with CANCELED and never installs the pack.
        FBNAssetDelivery.cancelPackToDevice("music_pack");
        GameHost.idle(1000);
        List<Integer> states = statuses("downloadStateCallback", "music_pack");
        assertEquals(Integer.valueOf(AssetPackStatus.CANCELED), states.get(states.size() - 1));
        assertFalse(states.contains(AssetPackStatus.COMPLETED));
        assertEquals("", FBNAssetDelivery.getAbsolutePathToAsset("music_pack"));

        EngineCalls.clear();
        // A canceled pack is no longer tracked, so fetchPacksList reports nothing.
        FBNAssetDelivery.getInstance().fetchPacksList();
        GameHost.idle(1000);
        assertTrue(EngineCalls.all().isEmpty());
    }

    @Test
    public void failureThatIsNotAnAssetPackErrorGivesNoCallback() {
        // Every task this manager returns fails with an exception that is not an asset pack error.
        AssetPackManager failing = new AssetPackManager() {
            public void registerListener(AssetPackStateUpdateListener listener) { }
            public Task<AssetPackStates> fetch(List<String> packNames) { return Tasks.forException(new IllegalStateException("binder died")); }
            public Task<AssetPackStates> getPackStates(List<String> packNames) { return Tasks.forException(new IllegalStateException("binder died")); }
            public AssetPackStates cancel(List<String> packNames) { return null; }
            public Task<Void> removePack(String packName) { return Tasks.forResult(null); }
            public AssetPackLocation getPackLocation(String packName) { return null; }
            public Task<Integer> showConfirmationDialog(Activity activity) { return Tasks.forResult(0); }
        };
        // Swapped into the live instance's field so fetchPack and getPackState use it.
        ReflectionHelpers.setField(FBNAssetDelivery.getInstance(), "assetPackManager", failing);

        fetched("level_pack");
        FBNAssetDelivery.getPackState("level_pack");
        GameHost.idle();
        // Such failures send neither a state nor an exception callback to the engine.
        assertTrue(EngineCalls.all().isEmpty());
    }
}
