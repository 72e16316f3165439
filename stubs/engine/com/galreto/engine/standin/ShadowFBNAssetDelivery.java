// Engine stand-in (the C++ engine is not in this repo): test scope only.
package com.galreto.engine.standin;

import com.galreto.assetdelivery.FBNAssetDelivery;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each callback only records its name and arguments in EngineCalls; no engine code runs.
 */
@Implements(value = FBNAssetDelivery.class, isInAndroidSdk = false)
public class ShadowFBNAssetDelivery {
    @Implementation
    public static void assetRemovePackCallback(String packName) {
        EngineCalls.record("assetRemovePackCallback", packName);
    }

    @Implementation
    public static void assetPackStateCallback(int status, int errorCode, long bytesDownloaded, long totalBytesToDownload, int transferProgressPercentage, String packName) {
        EngineCalls.record("assetPackStateCallback", status, errorCode, bytesDownloaded, totalBytesToDownload, transferProgressPercentage, packName);
    }

    @Implementation
    public static void downloadStateCallback(int status, int errorCode, long bytesDownloaded, long totalBytesToDownload, int transferProgressPercentage, String packName) {
        EngineCalls.record("downloadStateCallback", status, errorCode, bytesDownloaded, totalBytesToDownload, transferProgressPercentage, packName);
    }

    @Implementation
    public static void assetOnExeptionCallback(String packName, String methodName, int errorCode) {
        EngineCalls.record("assetOnExeptionCallback", packName, methodName, errorCode);
    }
}
