// Stand-in for Play Games Services v2 (com.google.android.gms.games, not served on Maven Central): called members only.
package com.google.android.gms.games.snapshot;

public final class Snapshot {
    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;

    public Snapshot(SnapshotMetadata metadata, byte[] data) {
        this.metadata = metadata;
        this.contents = new SnapshotContents(data);
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }

    /** An independent copy, as each open hands out. */
    public Snapshot copy() {
        Snapshot copy = new Snapshot(new SnapshotMetadata(metadata.getUniqueName()), contents.readFully());
        copy.metadata.copyFrom(metadata);
        return copy;
    }
}
