// Stand-in for Play Games Services v2 (com.google.android.gms.games, not served on Maven Central): called members only.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the account's saved games in memory. A test can make opens report a conflict between the
 * stored copy and a conflicting one (conflictOnOpen); each resolveConflict stores the chosen copy.
 */
public class SnapshotsClient {
    public static final String ACTION_SELECT_SNAPSHOT = "com.google.android.gms.games.SHOW_SELECT_SNAPSHOT";

    private static final Map<String, Snapshot> saved = new LinkedHashMap<>();
    private static byte[] conflictingData;
    private static int conflictsLeft;
    private static int conflictIds;

    SnapshotsClient() {
    }

    /** The next times opens and resolves of an existing snapshot conflict with a copy holding conflictingData. */
    public static void conflictOnOpen(byte[] conflictingData, int times) {
        SnapshotsClient.conflictingData = conflictingData;
        conflictsLeft = times;
    }

    /** The stored copy of a saved game, or null. */
    public static Snapshot getSaved(String uniqueName) {
        return saved.get(uniqueName);
    }

    static void reset() {
        saved.clear();
        conflictsLeft = 0;
    }

    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound) {
        Snapshot stored = saved.get(fileName);
        // The task fails with IllegalStateException here, where the real client fails with an
        // ApiException carrying a status code.
        if (stored == null && !createIfNotFound) return Tasks.forException(new IllegalStateException("Snapshot not found: " + fileName));
        if (stored == null) return Tasks.forResult(new DataOrConflict<>(new Snapshot(new SnapshotMetadata(fileName), new byte[0]), null));
        return Tasks.forResult(openExisting(stored));
    }

    /**
     * conflictId is ignored here, while the real client uses it to tell which conflict is being
     * resolved; any id stores the given copy at once.
     */
    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        String name = snapshot.getMetadata().getUniqueName();
        saved.put(name, snapshot.copy());
        return Tasks.forResult(openExisting(saved.get(name)));
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        Snapshot committed = snapshot.copy();
        committed.getMetadata().apply(metadataChange);
        saved.put(committed.getMetadata().getUniqueName(), committed);
        return Tasks.forResult(committed.getMetadata());
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Tasks.forResult(null);
    }

    /**
     * forceReload is ignored: the list is always built from the in-memory store, with no cached
     * answer such as the real client may give when not forced.
     */
    public Task<AnnotatedData<SnapshotMetadataBuffer>> load(boolean forceReload) {
        List<SnapshotMetadata> list = new ArrayList<>();
        for (Snapshot s : saved.values()) list.add(s.getMetadata());
        return Tasks.forResult(new AnnotatedData<>(new SnapshotMetadataBuffer(list)));
    }

    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        Intent intent = new Intent(ACTION_SELECT_SNAPSHOT)
                .putExtra("title", title)
                .putExtra("allowCreate", allowAddButton)
                .putExtra("allowDelete", allowDelete)
                .putExtra("maxSnapshots", maxSnapshots);
        return Tasks.forResult(intent);
    }

    private static DataOrConflict<Snapshot> openExisting(Snapshot stored) {
        if (conflictsLeft <= 0) return new DataOrConflict<>(stored.copy(), null);
        conflictsLeft--;
        Snapshot other = new Snapshot(new SnapshotMetadata(stored.getMetadata().getUniqueName()), conflictingData);
        return new DataOrConflict<>(null, new SnapshotConflict("conflict-" + (++conflictIds), stored.copy(), other));
    }

    public static final class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    public static final class SnapshotConflict {
        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public String getConflictId() {
            return conflictId;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }
}
