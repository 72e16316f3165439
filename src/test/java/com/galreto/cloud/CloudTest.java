/*
 * Exercises the cloud-save bridge under Robolectric: sign-in state, uploads that zip the save
 * files into the "GameSave" snapshot, downloads that unpack it into a folder, the snapshot picker,
 * conflict resolution and waiting for a snapshot to close. Before each test, two save files are
 * written into a temporary folder and the game activity is started. Most steps call FbnCloud,
 * drain the main looper with GameHost.idle, and then read the callbacks that EngineCalls recorded.
 * Blocking variants go through GameHost.onEngineThread, because the main thread cannot wait for
 * the asynchronous work.
 */
package com.galreto.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.galreto.GameHost;
import com.galreto.engine.standin.EngineCalls;
import com.galreto.lt3.f2p.MainActivity;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.tasks.Task;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    @Rule
    public TemporaryFolder folders = new TemporaryFolder();

    /**
     * The upload sends these names, and the zip check compares them as a set, so the order of the
     * entries inside the archive does not matter.
     */
    private static final String[] FILES = {"profile.sav", "progress.sav"};
    private static final byte[] PROFILE = "name=Ada;level=12".getBytes(StandardCharsets.UTF_8);
    private static final byte[] PROGRESS = new byte[4096];

    private MainActivity activity;
    private File saves;

    @Before
    public void startGame() throws Exception {
        // Fills PROGRESS with a repeating pattern so the download round trip checks real content
        // rather than zeros. For example, index 9 gives 279, which is stored as byte 23. The array
        // is static, so every test refills it with the same values.
        for (int i = 0; i < PROGRESS.length; i++) PROGRESS[i] = (byte) (i * 31);
        saves = folders.newFolder("saves");
        Files.write(new File(saves, FILES[0]).toPath(), PROFILE);
        Files.write(new File(saves, FILES[1]).toPath(), PROGRESS);
        // The activity is started only after both save files exist on disk.
        activity = GameHost.start();
    }

    /**
     * Sign-in completes asynchronously, and idling lets its result reach the engine callback
     * before a test asserts on it.
     */
    private static void signIn() {
        FbnCloud.SignIn();
        GameHost.idle();
    }

    /**
     * The non-blocking path only starts the upload and then idles so it can finish before
     * returning. The blocking path runs on the engine thread and returns the final code, which is
     * 2 for a successful upload.
     */
    private int upload(boolean blocking) throws Exception {
        if (blocking) return GameHost.onEngineThread(() -> FbnCloud.StartUploadFilesToCloud(FILES, saves.getPath(), true));
        int result = FbnCloud.StartUploadFilesToCloud(FILES, saves.getPath(), false);
        GameHost.idle();
        return result;
    }

    @Test
    public void signInSignInSilentlyAndSignOut() throws Exception {
        // With no account signed in, the silent check answers false even on the engine thread.
        assertFalse(GameHost.onEngineThread(FbnCloud::SignInSilently));
        signIn();
        // A successful sign-in is reported to the engine as 0.
        assertEquals("onSignIn(0)", EngineCalls.of("onSignIn").get(0).toString());
        assertTrue(GameHost.onEngineThread(FbnCloud::SignInSilently));
        // On the main thread the blocking check cannot wait and ends as false.
        assertFalse(FbnCloud.SignInSilently());

        FbnCloud.SignOut();
        GameHost.idle();
        // Sign-out is reported with -1.
        assertEquals("onSignOut(-1)", EngineCalls.of("onSignOut").get(0).toString());
    }

    @Test
    public void failedSignInIsReportedAsCanceled() {
        PlayGames.setSignInFails(true);
        signIn();
        // A failing sign-in reaches the engine as 2, and with no account the upload is still
        // refused with -1.
        assertEquals("onSignIn(2)", EngineCalls.of("onSignIn").get(0).toString());
        assertEquals(-1, FbnCloud.StartUploadFilesToCloud(FILES, saves.getPath(), false));
    }

    @Test
    public void uploadZipsTheFilesIntoGameSaveWithCoverAndDescription() throws Exception {
        // Without sign-in, the upload is refused with -1 and no snapshot is written.
        assertEquals(-1, upload(false));
        assertNull(SnapshotsClient.getSaved("GameSave"));

        signIn();
        // Once signed in, the non-blocking call returns 1 when the upload has started, and the
        // finished upload is reported as onUploadState(2, 0).
        assertEquals(1, upload(false));
        assertEquals("onUploadState(2, 0)", EngineCalls.of("onUploadState").get(0).toString());

        Snapshot saved = SnapshotsClient.getSaved("GameSave");
        assertEquals("GameSave", saved.getMetadata().getDescription());
        // The cover aspect ratio is 64/36, about 1.78, checked within 0.01.
        assertEquals(64f / 36f, saved.getMetadata().getCoverImageAspectRatio(), 0.01f);
        Set<String> names = new HashSet<>();
        // The snapshot contents are read whole and walked as a zip archive, and only the entry
        // names are collected.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(saved.getSnapshotContents().readFully()))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) names.add(e.getName());
        }
        assertEquals(new HashSet<>(Arrays.asList(FILES)), names);

        // A file that can't be read fails the zip; the snapshot is closed all the same.
        assertEquals(1, FbnCloud.StartUploadFilesToCloud(new String[]{"missing.sav"}, saves.getPath(), false));
        GameHost.idle();
        // The failed zip produces the second upload callback, with -1 and -4.
        assertEquals("onUploadState(-1, -4)", EngineCalls.of("onUploadState").get(1).toString());
        // A blocking upload can return 2 right after the failure only because the failed upload
        // released GameSave.
        assertEquals(2, upload(true));
    }

    @Test
    public void downloadReplacesTheFolderWithTheUploadedFiles() throws Exception {
        File dest = folders.newFolder("dest");
        File stale = new File(dest, "stale.sav");
        Files.write(stale.toPath(), new byte[]{1});

        // Without sign-in the download is refused with -1, yet the destination has already been
        // emptied, which is why the stale file is gone.
        assertEquals(-1, FbnCloud.StartDownloadFilesFromCloud(dest.getPath(), false));
        assertFalse(stale.exists());

        signIn();
        // Signed in but before any upload, the download starts (returning 1) and reports
        // onDownloadState(0, 0). The blocking call returns 0 directly.
        assertEquals(1, FbnCloud.StartDownloadFilesFromCloud(dest.getPath(), false));
        GameHost.idle();
        assertEquals("onDownloadState(0, 0)", EngineCalls.of("onDownloadState").get(0).toString());
        assertEquals(0, (int) GameHost.onEngineThread(() -> FbnCloud.StartDownloadFilesFromCloud(dest.getPath(), true)));

        upload(false);
        // The stale file is written again so the test can show that a real download also clears
        // the folder.
        Files.write(stale.toPath(), new byte[]{1});
        assertEquals(1, FbnCloud.StartDownloadFilesFromCloud(dest.getPath(), false));
        GameHost.idle();
        // After the upload, the download reports 2, and both files come back byte for byte.
        assertEquals("onDownloadState(2, 0)", EngineCalls.of("onDownloadState").get(1).toString());
        assertFalse(stale.exists());
        assertArrayEquals(PROFILE, Files.readAllBytes(new File(dest, FILES[0]).toPath()));
        assertArrayEquals(PROGRESS, Files.readAllBytes(new File(dest, FILES[1]).toPath()));

        File missing = new File(folders.getRoot(), "new/dest");
        // A blocking download into a folder that does not exist yet returns 2 and creates the
        // folder with the files.
        assertEquals(2, (int) GameHost.onEngineThread(() -> FbnCloud.StartDownloadFilesFromCloud(missing.getPath(), true)));
        assertArrayEquals(PROFILE, Files.readAllBytes(new File(missing, FILES[0]).toPath()));
    }

    @Test
    public void showSnapshotsStartsThePickerForResultOnlyWhenSignedIn() {
        // Without sign-in, ShowSnapshots starts no activity.
        FbnCloud.ShowSnapshots();
        GameHost.idle();
        ShadowActivity shadow = shadowOf(activity);
        assertNull(shadow.getNextStartedActivityForResult());

        signIn();
        FbnCloud.ShowSnapshots();
        GameHost.idle();
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // The picker is started for a result with request code 9002, the select-snapshot action
        // and a limit of five snapshots.
        assertEquals(9002, started.requestCode);
        assertEquals(SnapshotsClient.ACTION_SELECT_SNAPSHOT, started.intent.getAction());
        assertEquals(5, started.intent.getIntExtra("maxSnapshots", 0));
    }

    @Test
    public void conflictsKeepTheServerCopyOnReadAndTheLocalOneOnWriteAndFailAfterTheRetries() throws Exception {
        signIn();
        upload(false);
        FbnSnapshotManager manager = FbnSnapshotManager.getInstance();
        SnapshotsClient client = PlayGames.getSnapshotsClient(activity);
        // The server copy is the zip uploaded above, and the local copy is a different payload, so
        // the assertions can tell which one a resolution kept.
        byte[] server = SnapshotsClient.getSaved("GameSave").getSnapshotContents().readFully();
        byte[] local = "local copy".getBytes(StandardCharsets.UTF_8);

        // With one conflict on open, resolving for a read (last argument true) keeps the server
        // copy.
        SnapshotsClient.conflictOnOpen(local, 1);
        Task<Snapshot> read = manager.processSnapshotOpenResult(opened(client), 0, true);
        GameHost.idle();
        assertArrayEquals(server, read.getResult().getSnapshotContents().readFully());

        SnapshotsClient.conflictOnOpen(local, 1);
        // The same single conflict resolved for a write keeps the local copy.
        Task<Snapshot> write = manager.processSnapshotOpenResult(opened(client), 0, false);
        GameHost.idle();
        assertArrayEquals(local, write.getResult().getSnapshotContents().readFully());

        // Five conflicts in a row exceed the retries, and the task fails with this message.
        SnapshotsClient.conflictOnOpen(local, 5);
        Task<Snapshot> failed = manager.processSnapshotOpenResult(opened(client), 0, true);
        GameHost.idle();
        assertEquals("Could not resolve snapshot conflicts", failed.getException().getMessage());
    }

    /**
     * Opens GameSave without creating it and requires a conflict, so each
     * processSnapshotOpenResult call starts from the conflict set up just before it.
     */
    private static SnapshotsClient.DataOrConflict<Snapshot> opened(SnapshotsClient client) {
        Task<SnapshotsClient.DataOrConflict<Snapshot>> open = client.open("GameSave", false);
        GameHost.idle();
        assertTrue(open.getResult().isConflict());
        return open.getResult();
    }

    @Test
    public void waitForClosedCompletesOnlyOnceTheNameIsClosed() {
        signIn();
        SnapshotCoordinator coordinator = SnapshotCoordinator.getInstance();
        SnapshotsClient client = PlayGames.getSnapshotsClient(activity);
        // Opening through the coordinator leaves GameSave open. Waiting on that name stays
        // pending, while a name that was never opened completes at once.
        Task<SnapshotsClient.DataOrConflict<Snapshot>> open = coordinator.open(client, "GameSave", true);
        GameHost.idle();
        Task<Void> closed = coordinator.waitForClosed("GameSave");
        GameHost.idle();
        assertFalse(closed.isComplete());
        assertTrue(coordinator.waitForClosed("Other").isComplete());

        // Discarding and closing the open snapshot completes the waiter successfully.
        coordinator.discardAndClose(client, open.getResult().getData());
        GameHost.idle();
        assertTrue(closed.isSuccessful());
    }
}
