/*
 * Wraps SnapshotsClient calls and records each snapshot name from open until close as a completion
 * source in a map. open marks the name before asking the client and unmarks it only if the open
 * fails. commitAndClose and discardAndClose unmark it when their task completes, whether it
 * succeeded or failed. waitForClosed returns the pending source's task, or an already finished
 * task when the name is not open. load and getSelectSnapshotIntent pass straight through and touch
 * no state. Every access to the map goes through a synchronized method.
 */
package com.galreto.cloud;

import android.content.Intent;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Passes snapshot calls on to the SnapshotsClient and tracks which snapshot names are open, so a
 * caller can wait until a name is closed before opening it again.
 */
public class SnapshotCoordinator {

    /**
     * A single shared instance, so every caller tracks open names in the same map.
     */
    private static final SnapshotCoordinator INSTANCE = new SnapshotCoordinator();

    /** One source per open name, completed when that name is closed. */
    private final Map<String, TaskCompletionSource<Void>> openSnapshots = new HashMap<>();

    public static SnapshotCoordinator getInstance() {
        return INSTANCE;
    }

    /**
     * Example: after open of "slot1", waitForClosed("slot1") stays pending until a commitAndClose
     * or discardAndClose of that snapshot completes; for a name never opened it is already done.
     */
    public synchronized Task<Void> waitForClosed(String snapshotName) {
        TaskCompletionSource<Void> closed = openSnapshots.get(snapshotName);
        return closed == null ? Tasks.forResult(null) : closed.getTask();
    }

    public Task<SnapshotsClient.DataOrConflict<Snapshot>> open(SnapshotsClient client, String snapshotName, boolean createIfNotFound) {
        // The name is marked before the client call, so a waitForClosed made right after sees it;
        // a successful open leaves it marked until the snapshot is committed or discarded.
        setOpen(snapshotName);
        return client.open(snapshotName, createIfNotFound).addOnFailureListener(e -> setClosed(snapshotName));
    }

    public Task<SnapshotMetadata> commitAndClose(SnapshotsClient client, Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        // The unique name is the map key, so it has to equal the name given to open for waiters to
        // be released; the listener fires on failure too, so a failed commit still frees them.
        String snapshotName = snapshot.getMetadata().getUniqueName();
        return client.commitAndClose(snapshot, metadataChange).addOnCompleteListener(task -> setClosed(snapshotName));
    }

    public Task<Void> discardAndClose(SnapshotsClient client, Snapshot snapshot) {
        String snapshotName = snapshot.getMetadata().getUniqueName();
        return client.discardAndClose(snapshot).addOnCompleteListener(task -> setClosed(snapshotName));
    }

    public Task<AnnotatedData<SnapshotMetadataBuffer>> load(SnapshotsClient client, boolean forceReload) {
        return client.load(forceReload);
    }

    public Task<Intent> getSelectSnapshotIntent(SnapshotsClient client, String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        return client.getSelectSnapshotIntent(title, allowAddButton, allowDelete, maxSnapshots);
    }

    private synchronized void setOpen(String snapshotName) {
        // An existing source is kept when a name is opened again, so earlier and later waiters
        // share one task that completes on the next close.
        if (!openSnapshots.containsKey(snapshotName)) {
            openSnapshots.put(snapshotName, new TaskCompletionSource<>());
        }
    }

    private synchronized void setClosed(String snapshotName) {
        // Removing before completing means a later waitForClosed gets a finished task; closing a
        // name never opened does nothing, and trySetResult does not throw on an already completed
        // source.
        TaskCompletionSource<Void> closed = openSnapshots.remove(snapshotName);
        if (closed != null) {
            closed.trySetResult(null);
        }
    }
}
