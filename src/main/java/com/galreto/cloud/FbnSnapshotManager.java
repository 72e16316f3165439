/*
 * Wraps the Play Games sign-in and snapshots clients in one lazily created singleton, so that a
 * set of files can be saved to one cloud snapshot and restored from the cloud. A successful silent
 * or interactive sign-in creates the snapshots client in the shared mSnapshotsClient field.
 * Upload, download and the picker need that client, so a sign-in must succeed first. Upload zips
 * the files, writes the bytes into the snapshot and commits it. Download loads the snapshot list,
 * reads the first snapshot and unpacks its zip into the destination folder. Both paths open and
 * close through SnapshotCoordinator, settle conflicts in processSnapshotOpenResult, and either
 * wait for the result or report it to native code through FbnCloud.
 */
package com.galreto.cloud;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class FbnSnapshotManager {

    /**
     * Created by the first getInstance(). It stays null if the constructor throws, so the next
     * call tries again.
     */
    private static FbnSnapshotManager INSTANCE;

    /**
     * The picker started by showSnapshots is launched with this request code, so its result comes
     * back to the Activity under it.
     */
    private static final int RC_LIST_SAVED_GAMES = 9002;

    private static final String TAG = "FSM";


    public static FbnSnapshotManager getInstance()
    {
        // The class lock creates the instance only once, even when native and UI threads call in
        // together. FbnCloud.SetActivity must already have run, because the constructor reads the
        // Activity.
        synchronized (FbnSnapshotManager.class)
        {
            if (INSTANCE == null)
            {
                try
                {
                    INSTANCE = new FbnSnapshotManager();
                }
                catch (Exception e)
                {
                    Log.e(TAG, Objects.toString(e.getMessage()));
                }
            }
            return INSTANCE;
        }
    }

    private static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 3;

    /**
     * Status values shared with native code. The groups overlap: 2 means canceled for sign-in but
     * success for upload and download. A value is therefore read by the callback it arrives in.
     */
    private static final int E_CLOUD_LOG_IN = 0;
    private static final int E_CLOUD_LOG_OUT = -1;
    private static final int E_CLOUD_LOG_CANCELED = 2;

    private static final int E_CLOUD_UPLOAD_SUCCESS = 2;
    private static final int E_CLOUD_UPLOAD_ERROR = -1;
    private static final int E_CLOUD_UPLOAD_PROCESS = 1;

    /**
     * Reason codes sent alongside the status in onUploadState and onDownloadState; NONE goes with
     * success and with an empty download.
     */
    private static final int E_CLOUD_ERROR_UPLOAD_NONE = 0;
    private static final int E_CLOUD_ERROR_UPLOAD_FILE_TO_CLOUD = -4;

    private static final int E_CLOUD_DOWNLOAD_SUCCESS = 2;
    private static final int E_CLOUD_DOWNLOAD_EMPTY = 0;
    private static final int E_CLOUD_DOWNLOAD_ERROR = -1;
    private static final int E_CLOUD_DOWNLOAD_PROCESS = 1;

    private static final int E_CLOUD_ERROR_DOWNLOAD_NONE = 0;
    private static final int E_CLOUD_ERROR_DOWNLOAD_FILE_FROM_CLOUD = -3;

    /**
     * Created in the constructor and used for both silent and interactive sign-in.
     */
    private GamesSignInClient mGoogleSignInClient = null;
    /**
     * Non-null only after a successful sign-in; a failed sign-in sets it back to null, and uploads
     * and downloads refuse to start while it is null.
     */
    private SnapshotsClient mSnapshotsClient = null;

    /**
     * Appended to the external files directory to hold the zip files built during upload and
     * download, e.g. <files dir>/tmp/GameSave_upload.zip.
     */
    private final String tmpFolder = "/tmp";


    private FbnSnapshotManager()
    {
        // Only the sign-in client is made here; the snapshots client waits for a successful
        // sign-in in onConnected.
        mGoogleSignInClient = PlayGames.getGamesSignInClient(FbnCloud.GetActivity());
    }


    private void onConnected() {
        Log.d(TAG, "Connected");
        // Rebuilt from the current Activity each time a sign-in succeeds.
        mSnapshotsClient =
                PlayGames.getSnapshotsClient(FbnCloud.GetActivity());
    }


    private void onDisconnected() {
        Log.d(TAG, "Disconnected");
        mSnapshotsClient = null;
    }


    private Task<SnapshotsClient.DataOrConflict<Snapshot>> waitForClosedAndOpen(String snapshotName) {
        // continueWithTask runs whatever waitForClosed ends with, so a failed wait is only logged
        // and the open still happens. createIfNotFound lets the first upload create the snapshot.
        return SnapshotCoordinator.getInstance()
                .waitForClosed(snapshotName)
                .addOnFailureListener(
                        e -> Log.w(TAG,
                                "There was a problem waiting for the snapshot "
                                        + snapshotName
                                        + " to close!")
                )
                .continueWithTask(task -> {
                    return SnapshotCoordinator.getInstance()
                            .open(mSnapshotsClient, snapshotName, /* createIfNotFound= */
                                    true);
                });
    }


    public String GetSnapshotName()
    {
        // Every upload writes to this one snapshot, and the upload zip's file name is built from
        // it.
        return "GameSave";
    }

    public int UploadFiles(String[] files, String path, boolean blocking) {
        // No snapshots client means no successful sign-in yet. The error is returned at once and
        // no callback goes to native code.
        if (mSnapshotsClient == null) {
            return E_CLOUD_UPLOAD_ERROR;
        }
        final String archiveFilename = GetSnapshotName();

        Task<SnapshotMetadata> task = waitForClosedAndOpen(archiveFilename)
                .continueWithTask(task1 ->
                {
                    if(task1.isSuccessful() && task1.getResult() != null) {
                        // isGetOperation is false, so a conflict is settled in favour of the
                        // locally written version before the new bytes go in.
                        return processSnapshotOpenResult(task1.getResult(), 0, false);
                    }
                    return null;
                })
                .continueWithTask(task1 ->
                {
                    // Runs only if opening and conflict resolution succeeded. The snapshot they
                    // produced stays open until commitAndClose or discardAndClose.
                    if(task1.isSuccessful()) {

                        try {
                            String tmpDirPath = FbnCloud.GetActivity().getExternalFilesDir(null) + tmpFolder;
                            // For example, the archive path becomes <external files
                            // dir>/tmp/GameSave_upload.zip; an archive left by an earlier upload
                            // is removed first.
                            String archivePath = tmpDirPath + "/" + archiveFilename + "_upload.zip";

                            File tmpDir = new File(tmpDirPath);

                            if (!tmpDir.exists()) {
                                tmpDir.mkdirs();
                            }
                            File archiveFile = new File(archivePath);

                            if (archiveFile.exists()) {
                                archiveFile.delete();
                            }

                            Snapshot snapshot = task1.getResult();
                            // files, archivePath and path are passed through to Zipper, and the
                            // bytes its task yields become the snapshot contents.
                            return Zipper.getInstance().zip(files, archivePath, path)
                                    .continueWithTask(task2 ->
                                    {
                                        if (task2.isSuccessful() && task2.getResult() != null)
                                        {
                                            // The whole zip replaces the snapshot contents in
                                            // memory; nothing is sent until commitAndClose.
                                            snapshot.getSnapshotContents().writeBytes(task2.getResult());

                                            return Tasks.forResult(snapshot);
                                        }
                                        return null;
                                    })
                                    .continueWithTask(task2 ->
                                    {
                                        if (task2.isSuccessful()) {
                                            // The cover image comes from the app's cover drawable
                                            // and the description is the snapshot name, so the
                                            // picker shows both.
                                            Bitmap coverImage = BitmapFactory.decodeResource(FbnCloud.GetActivity().getResources(), R.drawable.cover);

                                            SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                                                    .setCoverImage(coverImage)
                                                    .setDescription(archiveFilename)
                                                    .build();

                                            return SnapshotCoordinator.getInstance()
                                                    .commitAndClose(mSnapshotsClient, task2.getResult(), metadataChange);
                                        }
                                        // A failed zip or write closes the snapshot unchanged.
                                        SnapshotCoordinator.getInstance().discardAndClose(mSnapshotsClient, snapshot);
                                        return null;
                                    })
                                    ;
                        } catch (Exception ex) {
                            // If preparing the folder or starting the zip throws, the open
                            // snapshot is discarded so it is not left open, and the step falls
                            // through to return null.
                            handleException(ex, "Snapshot commit");
                            SnapshotCoordinator.getInstance().discardAndClose(mSnapshotsClient, task1.getResult());
                        }
                    }
                    return null;
                });

        // Blocking mode waits at most 10 seconds. A timeout, a failure, or a call on the main
        // thread (where Tasks.await throws IllegalStateException) ends in the catch and returns
        // the error code.
        if (blocking)
        {
            try
            {
                Tasks.await(task, 10, TimeUnit.SECONDS);

                if(task.isSuccessful()) {
                    return E_CLOUD_UPLOAD_SUCCESS;
                }

                return E_CLOUD_UPLOAD_ERROR;
            }
            catch (Exception ex) {
                handleException(ex, "Snapshot commit - await");
            }

            return E_CLOUD_UPLOAD_ERROR;
        }

        // Non-blocking mode returns PROCESS at once. The listener is added on the UI thread and
        // bound to the Activity, so it is removed if the Activity stops first. Its outcome goes to
        // native code through onUploadState with the matching reason.
        FbnCloud.GetActivity().runOnUiThread(
                () ->
                        task.addOnCompleteListener(FbnCloud.GetActivity(), task1 ->
                        {
                            if (task1.isSuccessful())
                            {
                                Log.d(TAG, "Upload success");
                                FbnCloud.onUploadState(E_CLOUD_UPLOAD_SUCCESS, E_CLOUD_ERROR_UPLOAD_NONE);
                            }
                            else {
                                Log.d(TAG, "Upload failed");
                                FbnCloud.onUploadState(E_CLOUD_UPLOAD_ERROR, E_CLOUD_ERROR_UPLOAD_FILE_TO_CLOUD);

                                if (task1.getException() != null) {
                                    handleException(task1.getException(), "UploadCompleteListener");
                                }
                            }
                        })
        );
        return E_CLOUD_UPLOAD_PROCESS;
    }


    public Task<Set<String>> ExtractFilesFromZipData(String tzipName, byte[] tzipData, String tdestFolder)
    {
        // Writes the downloaded bytes to <external files dir>/tmp/<name>_download.zip, e.g.
        // GameSave_download.zip. It then hands that file and tdestFolder to Zipper.unpackZip,
        // whose task becomes the result.
        String tmpDirPath = FbnCloud.GetActivity().getExternalFilesDir(null) + tmpFolder;
        String archivePath = tmpDirPath + "/" + tzipName + "_download.zip";

        File tmpDir = new File(tmpDirPath);

        if(!tmpDir.exists()) {
            tmpDir.mkdirs();
        }

        File tArchiveFile = new File(archivePath);

        if(tArchiveFile.exists())
            tArchiveFile.delete();

        // A failure to create or write the file is only logged, and null is returned instead of a
        // task.
        try(FileOutputStream fos = new FileOutputStream(archivePath))
        {
            fos.write(tzipData);
            return Zipper.getInstance().unpackZip(tdestFolder, archivePath);
        }
        catch (FileNotFoundException e)
        {
            Log.e(TAG, "Extracting files from " + archivePath + "is failed!");
        }
        catch (IOException e)
        {
            Log.e(TAG, "Extracting files " + archivePath + "is failed!");
        }
        return null;
    }


    private boolean CleanDownloadFolder(String tdestFolder)
    {
        try
        {
            File destDir = new File(tdestFolder);

            // A missing folder is created; otherwise each direct child is deleted. If the path
            // names a file, list() returns null and the loop throws, which is caught and reported
            // as false.
            if(!destDir.exists()) {  destDir.mkdirs(); }
            else
            {
                String[] children = destDir.list();
                for (String child : children)
                {
                    File tFile = new File(destDir, child);
                    tFile.delete();
                }
            }
        }
        catch (Exception ex)
        {
            handleException(ex, "CleanDownloadFolder");
            return  false;
        }
        return true;
    }


    public int DownloadAll(String destFolder, boolean blocking) {

        // The folder is emptied before the client check, so it is cleared even when the download
        // then fails because no sign-in has happened.
        if(!CleanDownloadFolder(destFolder))
        {
            return E_CLOUD_DOWNLOAD_ERROR;
        }

        if (mSnapshotsClient == null) {
            return E_CLOUD_DOWNLOAD_ERROR;
        }

        Task<Set<String>> task =
                SnapshotCoordinator.getInstance().load(mSnapshotsClient, true)
                        .continueWithTask(tGetNames ->
                        {
                            // Only the first entry of the metadata list is used. Its unique name
                            // is read before the buffer is released, because buffer entries must
                            // not be used after release.
                            if (tGetNames.isSuccessful() && tGetNames.getResult() != null) {
                                Log.d(TAG, "tLoad is successful");
                                AnnotatedData<SnapshotMetadataBuffer> annotatedData = tGetNames.getResult();
                                SnapshotMetadataBuffer metadata = annotatedData.get();

                                if (metadata != null && metadata.getCount() > 0) {
                                    String name = metadata.get(0).getUniqueName();
                                    metadata.release();
                                    return Tasks.forResult(name);
                                } else {
                                    if (metadata != null) metadata.release();
                                    Log.d(TAG, "Storage is empty");
                                    // An empty list becomes a canceled task. Each later step
                                    // passes it on through its isCanceled branch, so the caller
                                    // reports EMPTY rather than ERROR.
                                    return Tasks.forCanceled();
                                }
                            }
                            handleException(tGetNames.getException(), "DownloadAll tGetNames");
                            return null;
                        })
                        .continueWithTask(tGetBytes ->
                        {
                            if (tGetBytes.isSuccessful()) {
                                Log.d(TAG, "tGetNames is successful");
                                return waitForClosedAndOpen(tGetBytes.getResult())
                                        .continueWithTask(task1 ->
                                        {
                                            if (task1.isSuccessful() && task1.getResult() != null) {
                                                // isGetOperation is true, so a conflict keeps the
                                                // cloud data this download is meant to read.
                                                return processSnapshotOpenResult(task1.getResult(), 0, true);
                                            }
                                            return null;
                                        })
                                        .continueWithTask(task1 ->
                                        {
                                            if (task1.isSuccessful() && task1.getResult() != null) {
                                                Snapshot tSnapshot = task1.getResult();

                                                // All bytes are read before discardAndClose, which
                                                // closes the snapshot without sending changes. The
                                                // single-entry map then carries the snapshot's
                                                // unique name, e.g. GameSave, as the zip name.
                                                byte[] tData = tSnapshot.getSnapshotContents().readFully();

                                                Map<String, byte[]> tUnpackData = new HashMap<String, byte[]>();
                                                tUnpackData.put(tSnapshot.getMetadata().getUniqueName(), tData);

                                                SnapshotCoordinator.getInstance().discardAndClose(mSnapshotsClient, tSnapshot);

                                                return Tasks.forResult(tUnpackData);
                                            }
                                            return null;
                                        })
                                        ;
                            } else if (tGetBytes.isCanceled())
                            {
                                return Tasks.forCanceled();
                            }

                            handleException(tGetBytes.getException(), "DownloadAll tGetBytes");
                            return null;
                        })
                        .continueWithTask(tUnpack ->
                        {
                            if (tUnpack.isSuccessful() && tUnpack.getResult() != null)
                            {
                                Log.d(TAG, "tGetBytes is successful");
                                Set<Map.Entry<String, byte[]>> elements = tUnpack.getResult().entrySet();
                                Iterator<Map.Entry<String, byte[]>> iter = elements.iterator();
                                // The map holds only the one snapshot read above, so its single
                                // entry is the one unpacked.
                                if(iter.hasNext())
                                {
                                    Map.Entry<String, byte[]> entry = iter.next();
                                    return ExtractFilesFromZipData(entry.getKey(), entry.getValue(), destFolder);
                                }
                            }
                            else if (tUnpack.isCanceled())
                            {
                                return Tasks.forCanceled();
                            }

                            handleException(tUnpack.getException(), "DownloadAll tUnpack");
                            return null;
                        })
                ;


        if (blocking)
        {
            try
            {
                // Waits with no time limit, so the caller blocks until the whole chain ends. The
                // result maps to SUCCESS 2, to EMPTY 0 for the canceled path, or to ERROR -1.
                Tasks.await(task);

                if(task.isSuccessful()) {
                    return E_CLOUD_DOWNLOAD_SUCCESS;
                }
                if(task.isCanceled()) {
                    return E_CLOUD_DOWNLOAD_EMPTY;
                }
                return E_CLOUD_DOWNLOAD_ERROR;
            }
            catch (Exception ex) {
                // Tasks.await throws CancellationException for the cancel that marks an empty storage.
                if (task.isCanceled()) {
                    return E_CLOUD_DOWNLOAD_EMPTY;
                }
                handleException(ex, "DownloadAll - await");

                return E_CLOUD_DOWNLOAD_ERROR;
            }
        }

        // Non-blocking mode returns PROCESS 1 at once and later reports success, empty or error,
        // each with its reason code, to native code from the UI thread.
        FbnCloud.GetActivity().runOnUiThread(
                () ->
                        task.addOnCompleteListener(FbnCloud.GetActivity(), tRes ->
                        {

                            if (tRes.isSuccessful())
                            {
                                Log.d(TAG, "onDownloadState E_CLOUD_DOWNLOAD_SUCCESS");
                                FbnCloud.onDownloadState(E_CLOUD_DOWNLOAD_SUCCESS, E_CLOUD_ERROR_DOWNLOAD_NONE);
                            }
                            else if (tRes.isCanceled())
                            {
                                Log.d(TAG, "onDownloadState E_CLOUD_DOWNLOAD_EMPTY");
                                FbnCloud.onDownloadState(E_CLOUD_DOWNLOAD_EMPTY, E_CLOUD_ERROR_DOWNLOAD_NONE);
                            }
                            else
                            {
                                Log.e(TAG, "onDownloadState E_CLOUD_DOWNLOAD_ERROR");
                                FbnCloud.onDownloadState(E_CLOUD_DOWNLOAD_ERROR, E_CLOUD_ERROR_DOWNLOAD_FILE_FROM_CLOUD);
                            }
                        }
                        )
        );

        return E_CLOUD_DOWNLOAD_PROCESS;
    }


    public boolean SignInSilently() {
        try {
            // Tasks.await blocks until the authentication check ends and throws on the main
            // thread, so this must run on a background thread. Any exception returns false and
            // leaves the snapshots client as it was.
            AuthenticationResult authResult =
                    Tasks.await(mGoogleSignInClient.isAuthenticated());

            // Success creates the snapshots client and failure clears it, so after a failed check
            // uploads and downloads return errors.
            if (authResult.isAuthenticated()) {
                Log.i(TAG, "SignInSilently is successful");

                // Continue with Play Games Services
                onConnected();
                return true;
            }
            else
            {
                Log.i(TAG, "SignInSilently is unsuccessful");

                onDisconnected();
                return false;
            }
        }
        catch( Exception ec ) {
            handleException(ec, "SignInSilently");
            return false;
        }
    }

    public void signOut()
    {
        Log.d(TAG, "signOut()");
        FbnCloud.onSignOut(E_CLOUD_LOG_OUT);
    }

    public void signIn()
    {
        Log.d(TAG, "Start signIn()");
        // Without an Activity or a sign-in client nothing happens and no onSignIn callback is
        // sent.
        if(FbnCloud.GetActivity() != null && mGoogleSignInClient != null)
        {
            mGoogleSignInClient.signIn()
                    .addOnCompleteListener(task1 -> {
                        // getResult is read only after isSuccessful, so a failed task reaches the
                        // else branch instead of throwing. A failure and a not-authenticated
                        // result both report CANCELED 2.
                        if (task1.isSuccessful() && task1.getResult().isAuthenticated()) {

                            Log.i(TAG, "SignIn is successful");

                            onConnected();

                            FbnCloud.onSignIn(E_CLOUD_LOG_IN);
                        }
                        else
                        {
                            Log.i(TAG, "SignIn is unsuccessful");

                            onDisconnected();

                            FbnCloud.onSignIn(E_CLOUD_LOG_CANCELED);
                        }
                    });
        }
    }


    /**
     * Conflict resolution for when Snapshots are opened.
     * Keeps the server snapshot when reading and the local conflicting snapshot when writing,
     * retrying up to MAX_SNAPSHOT_RESOLVE_RETRIES times.
     */
    Task<Snapshot> processSnapshotOpenResult(
            SnapshotsClient.DataOrConflict<Snapshot> result, int retryCount, boolean isGetOperation) {
        // A result without a conflict is wrapped in an already completed task, so both paths
        // return Task<Snapshot>.
        if (!result.isConflict()) {
            TaskCompletionSource<Snapshot> source = new TaskCompletionSource<>();
            source.setResult(result.getData());

            return source.getTask();
        }
        if(isGetOperation)
            Log.w(TAG, "Snapshots were conflicted in getting!" );
        else
            Log.w(TAG, "Snapshots were conflicted in sending!" );

        // There was a conflict. Resolve it.
        SnapshotsClient.SnapshotConflict conflict = result.getConflict();
        Snapshot snapshot = conflict.getSnapshot();
        Snapshot conflictSnapshot = conflict.getConflictingSnapshot();

        // Reading keeps the snapshot, writing keeps the conflicting snapshot.
        Snapshot resolvedSnapshot = snapshot;
        if(!isGetOperation)
            resolvedSnapshot = conflictSnapshot;

        return mSnapshotsClient.resolveConflict(conflict.getConflictId(), resolvedSnapshot)
                .continueWithTask(
                        task -> {
                            // The check runs after each resolveConflict and before its result is
                            // examined. Calls with counts 0, 1 and 2 recurse; the call with count
                            // 3 throws after its own resolution, so at most four resolveConflict
                            // calls are made. If resolveConflict itself fails, task.getResult()
                            // throws and the returned task fails too.
                            if (retryCount >= MAX_SNAPSHOT_RESOLVE_RETRIES) {
                                throw new Exception("Could not resolve snapshot conflicts");
                            }
                            return processSnapshotOpenResult(task.getResult(), retryCount + 1, isGetOperation);
                        });
    }

    /**
     * Opens directly without waiting for a previous close, and keeps the local copy on conflict.
     * With null data nothing is written and the snapshot is discarded. Outcomes are only logged.
     */
    void uploadSnapshot(String snapshotName, byte[] data)
    {
        SnapshotCoordinator.getInstance().open(mSnapshotsClient,  snapshotName, true).addOnCompleteListener(task ->
        {
            if(task.isSuccessful() && task.getResult() != null) {
                processSnapshotOpenResult(task.getResult(), 0, false)
                        .addOnFailureListener(ex -> Log.d(TAG, "uploadSnapshot: Can't resolve snapshot conflict!"))
                        .addOnCompleteListener(t -> {
                            if(t.isSuccessful() && t.getResult() != null) {
                                if(data != null)
                                {
                                    Snapshot snapshot = t.getResult();
                                    snapshot.getSnapshotContents().writeBytes(data);

                                    // Uses the same cover image and description scheme as
                                    // UploadFiles, so snapshots written here look alike in the
                                    // picker.
                                    Bitmap coverImage = BitmapFactory.decodeResource(FbnCloud.GetActivity().getResources(), R.drawable.cover);

                                    SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                                                    .setCoverImage(coverImage)
                                                    .setDescription(snapshotName)
                                                    .build();

                                    SnapshotCoordinator.getInstance().commitAndClose(mSnapshotsClient, snapshot, metadataChange)
                                            .addOnCompleteListener(t1 -> {
                                                if(t1.isSuccessful()){
                                                    Log.d(TAG, "Snapshot " + t1.getResult().getUniqueName() + " saved!");
                                                }
                                                else
                                                {
                                                    handleException(t1.getException(), "Write snapshot error");
                                                }

                                            });
                                }
                                else
                                {
                                    SnapshotCoordinator.getInstance().discardAndClose(mSnapshotsClient, t.getResult());
                                }
                            }
                        });
            }
            else
            {
                Log.d(TAG, "uploadSnapshot: Error opening snapshot!");
            }
        });
    }

    private void handleException(Exception exception, String details) {
        // Callers pass task.getException(), which is null for a canceled task; such calls log
        // nothing.
        if(exception == null || details == null) return;

        String message = exception.getMessage();

        Log.e(TAG, details + " Exception: " + message);
    }

    void showSnapshots()
    {
        if(mSnapshotsClient != null)
        {
            // The title, flags and count are passed through to SnapshotCoordinator. The returned
            // intent is started with RC_LIST_SAVED_GAMES, so the picker's result returns to the
            // Activity under that code.
            SnapshotCoordinator.getInstance()
                    .getSelectSnapshotIntent(
                            mSnapshotsClient,
                            "Saved Games",
                            false,
                            true,
                            5
                    ).addOnCompleteListener(task ->
            {
                if(task.isSuccessful())
                {
                    FbnCloud.GetActivity().startActivityForResult(task.getResult(), RC_LIST_SAVED_GAMES);
                }
                else
                {
                    handleException(task.getException(), "Show snapshots error");
                }
            });
        }
        else
        {
            Log.e(TAG, "snapshot client is null!");
        }
    }

    public void GetActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
