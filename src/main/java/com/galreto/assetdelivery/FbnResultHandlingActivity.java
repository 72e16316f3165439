package com.galreto.assetdelivery;

import com.google.android.play.core.assetpacks.AssetPackManager;

/**
 * Keeps the AssetPackManager that FBNAssetDelivery works with, so both use one instance.
 */
public class FbnResultHandlingActivity {
    private static AssetPackManager assetPackManager;

    public static void SetAssetPackManager(AssetPackManager manager) {
        assetPackManager = manager;
    }
}
