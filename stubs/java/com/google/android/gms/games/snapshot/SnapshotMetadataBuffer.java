// Stand-in for Play Games Services v2 (com.google.android.gms.games, not served on Maven Central): called members only.
package com.google.android.gms.games.snapshot;

import java.util.List;

public final class SnapshotMetadataBuffer {
    private final List<SnapshotMetadata> items;

    public SnapshotMetadataBuffer(List<SnapshotMetadata> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public SnapshotMetadata get(int position) {
        return items.get(position);
    }

    public void release() {
        items.clear();
    }
}
