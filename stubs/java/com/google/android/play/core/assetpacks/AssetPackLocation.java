// Stand-in for Play Asset Delivery (com.google.android.play.core.assetpacks, not served on Maven Central): called members only.
package com.google.android.play.core.assetpacks;

public final class AssetPackLocation {
    private final String assetsPath;

    AssetPackLocation(String assetsPath) {
        this.assetsPath = assetsPath;
    }

    public String assetsPath() {
        return assetsPath;
    }
}
