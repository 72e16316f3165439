// Stand-in for Play Games Services v2 (com.google.android.gms.games, not served on Maven Central): called members only.
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

public final class SnapshotMetadata {
    private final String uniqueName;
    private String description;
    private Bitmap coverImage;

    public SnapshotMetadata(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getDescription() {
        return description;
    }

    /** Width over height of the cover image, 0 without one. */
    public float getCoverImageAspectRatio() {
        return coverImage == null ? 0f : (float) coverImage.getWidth() / coverImage.getHeight();
    }

    public void apply(SnapshotMetadataChange change) {
        if (change.description != null) description = change.description;
        if (change.coverImage != null) coverImage = change.coverImage;
    }

    void copyFrom(SnapshotMetadata other) {
        description = other.description;
        coverImage = other.coverImage;
    }
}
