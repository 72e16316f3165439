/*
 * Connects native code to Play Asset Delivery. Static entry points post work to the current
 * activity's UI thread and forward it to a lazily created singleton that wraps one
 * AssetPackManager. Results return through static native methods: download progress and fetch
 * results through downloadStateCallback, state queries and fetchPacksList results through
 * assetPackStateCallback, successful removals through assetRemovePackCallback, and
 * AssetPackException failures through assetOnExeptionCallback. setActivity must run before any
 * other call, because the constructor and every entry point dereference the stored activity. The
 * singleton keeps the set of requested pack names, a once-only listener registration and a
 * once-per-fetch Wi-Fi prompt flag.
 */
package com.galreto.assetdelivery;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackException;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class FBNAssetDelivery {
    private AssetPackManager assetPackManager;
    /**
     * Names passed to fetchPack, whether or not they are already installed; fetchPacksList
     * re-fetches the ones that still have no location, and cancel or remove calls drop names from
     * it.
     */
    private Set<String> assetPackList;
    /**
     * Keeps the Wi-Fi confirmation prompt to one showing until fetchPack clears the flag again.
     */
    private boolean waitForWifiConfirmationShown = false;

    private static final String TAG = "five-bn:assets";

    private FBNProgressDialog dialog = null;

    /**
     * Request code sent with the storage permission request in isPermissionGranted.
     */
    public final static int REQUEST_WRITE_PERMISSION = 111;

    /**
     * Static, so it is shared by every call and replaced by each setActivity; a null value makes
     * the constructor throw and each static entry point fail.
     */
    private static Activity mActivity;

    /**
     * Volatile so the unlocked first check in getInstance never sees a partly built instance.
     */
    private static volatile FBNAssetDelivery INSTANCE = null;

    /**
     * Makes sure registerListener runs once per singleton; the listener is never unregistered
     * here, so it receives updates for every pack from the first fetch on.
     */
    private boolean listenerRegistered = false;

    // Listen to and manage state changes.
    AssetPackStateUpdateListener assetPackStateUpdateListener = new AssetPackStateUpdateListener() {
        @Override
        public void onStateUpdate(AssetPackState assetPackState) {
            // The prompt is shown before the state is forwarded, and the flag keeps repeated
            // WAITING_FOR_WIFI updates from reopening it.
            if (assetPackState.status() == AssetPackStatus.WAITING_FOR_WIFI) {
                showWifiConfirmationDialog();
            }

            Log.d(TAG, "download status: " + assetPackState.status() + ", name: " + assetPackState.name() + ", errorCode: " +
                    assetPackState.errorCode() + ", bytesDownloaded: " + assetPackState.bytesDownloaded() + ", totalBytesToDownload: " +
                    assetPackState.totalBytesToDownload() + ", transferProgressPercentage: " + assetPackState.transferProgressPercentage());

            // Every listener update goes to the same native callback as fetchPack's first result,
            // so the native side sees the start of a download and its later progress in one
            // stream.
            downloadStateCallback(
                    assetPackState.status(),
                    assetPackState.errorCode(),
                    assetPackState.bytesDownloaded(),
                    assetPackState.totalBytesToDownload(),
                    assetPackState.transferProgressPercentage(),
                    assetPackState.name());
        }
    };

    private FBNAssetDelivery() {
        // Initializes an AssetPackManager instance using a factory and acquire it.
        if (assetPackManager == null)
            assetPackManager = AssetPackManagerFactory.getInstance(mActivity.getApplicationContext());

        // Gives FbnResultHandlingActivity the same manager instance the singleton uses.
        FbnResultHandlingActivity.SetAssetPackManager(assetPackManager);

        if (dialog == null)
            dialog = new FBNProgressDialog(mActivity);

        // cancelPackToDevice removes from the engine's thread while the UI thread adds and iterates.
        assetPackList = ConcurrentHashMap.newKeySet();
    }

    /**
     * Double-checked locking. If the constructor throws, the trace is printed and null is
     * returned, and the next call tries construction again.
     */
    public static FBNAssetDelivery getInstance() {
        if (INSTANCE == null) {
            synchronized (FBNAssetDelivery.class) {
                if (INSTANCE == null) {
                    try {
                        INSTANCE = new FBNAssetDelivery();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return INSTANCE;
    }

    public static void setActivity(Activity activity) {
        mActivity = activity;
    }

    public static void fetchPack(final String packName) {
        // Cleared on the caller's thread before the work is posted, so a pack still waiting for
        // Wi-Fi can prompt again on this new fetch.
        getInstance().waitForWifiConfirmationShown = false;

        mActivity.runOnUiThread(new Runnable() {
            public void run() {

                // The name is tracked even when the pack is already present, so fetchPacksList can
                // still check it later.
                getInstance().assetPackList.add(packName);

                // An empty path means getPackLocation gave null, so the pack is not on the device
                // yet and is fetched. Packs that are already present are neither fetched nor
                // reported.
                if (getInstance().getAbsoluteAssetPath(packName).isEmpty()) {
                    if (!getInstance().listenerRegistered) {
                        getInstance().assetPackManager.registerListener(getInstance().assetPackStateUpdateListener);
                        getInstance().listenerRegistered = true;
                    }

                    final ArrayList<String> packs_list = new ArrayList<String>();
                    packs_list.add(packName);

                    Task<AssetPackStates> task = getInstance().assetPackManager.fetch(packs_list);
                    if (task != null) {
                        task.addOnCompleteListener(new OnCompleteListener<AssetPackStates>() {
                            @Override
                            public void onComplete(Task<AssetPackStates> task) {

                                // getResult throws when the task failed. The catch only logs that
                                // case, because onFailure also runs and reports the error.
                                try {
                                    AssetPackStates assetPackStates = task.getResult();

                                    for (String name : packs_list) {
                                        AssetPackState assetPackState = assetPackStates.packStates().get(name);
                                        if (assetPackState != null) {

                                            if (assetPackState.status() == AssetPackStatus.WAITING_FOR_WIFI) {
                                                getInstance().showWifiConfirmationDialog();
                                            }

                                            Log.d(TAG, "fetch state status: " + assetPackState.status() + ", name: " + assetPackState.name() + ", errorCode: " +
                                                    assetPackState.errorCode() + ", bytesDownloaded: " + assetPackState.bytesDownloaded() + ", totalBytesToDownload: " +
                                                    assetPackState.totalBytesToDownload() + ", transferProgressPercentage: " + assetPackState.transferProgressPercentage());

                                            downloadStateCallback(
                                                    assetPackState.status(),
                                                    assetPackState.errorCode(),
                                                    assetPackState.bytesDownloaded(),
                                                    assetPackState.totalBytesToDownload(),
                                                    assetPackState.transferProgressPercentage(),
                                                    assetPackState.name());
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, e.getMessage());
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override public void onFailure(Exception e) {
                                try {
                                    // Only AssetPackException carries an error code for the native
                                    // side. Any other failure fails this cast and is dropped
                                    // without a callback.
                                    AssetPackException assetPackError = (AssetPackException) e;

                                    for (String name : packs_list) {
                                        assetOnExeptionCallback(name, "fetch", assetPackError.getErrorCode());
                                    }
                                } catch (ClassCastException ex) {
                                    // Failures that are not asset pack errors are ignored.
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    public static void testFbnResultActivity()
    {
        // Called on the caller's thread, not posted, and it does nothing once the flag is set.
        getInstance().showWifiConfirmationDialog();
    }

    public static void cancelPackToDevice(final String packName) {
        // Removed at once on the calling thread, before the posted cancel runs, so a later
        // fetchPacksList no longer includes it.
        getInstance().assetPackList.remove(packName);

        final FutureTask<Boolean> future = new FutureTask<Boolean>(new Callable<Boolean>(){
            public Boolean call() throws Exception {
                getInstance().cancelPack(packName);
                return true;
            }
        });

        // runOnUiThread runs the task at once when the caller is already on the UI thread, so
        // future.get below returns instead of blocking that thread forever.
        mActivity.runOnUiThread(future);

        try {
            // Blocks until cancelPack finishes. The result is true unless cancelPack threw, in
            // which case get throws ExecutionException and only a log line is written.
            Boolean res = future.get();
            Log.i(TAG, "cancelPackToDevice: finished with result=" + res);
        } catch (InterruptedException | ExecutionException e) {
            Log.e(TAG, "cancelPackToDevice: Interrupted or Execution exception");
        }
    }

    /**
     * Gets the path synchronously by running the lookup on the UI thread and blocking for it. An
     * empty string means either that the pack is absent or that the wait failed, and callers
     * cannot tell these apart.
     */
    public static String getAbsolutePathToAsset(final String packName) {
        final FutureTask<String> future = new FutureTask<String>(new Callable<String>(){
            public String call() throws Exception {
                return getInstance().getAbsoluteAssetPath(packName);
            }
        });

        mActivity.runOnUiThread(future);

        try{
            return future.get();
        }catch(InterruptedException | ExecutionException e){
            Log.e(TAG, "getAbsoluteAssetPath: Interrupted or Execution exception");
        }

        return "";
    }

    /**
     * Returns at once; the state comes back later through assetPackStateCallback or
     * assetOnExeptionCallback.
     */
    public static void getPackState(final String packName) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                getInstance().getPackStates(packName);
            }
        });
    }

    /**
     * Returns at once; success is reported only through assetRemovePackCallback.
     */
    public static void removePackFromDevice(final String packName) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                getInstance().removePack(packName);
            }
        });
    }

    /**
     * Asks for write and read external storage when write access is not yet granted. The grant
     * arrives asynchronously with REQUEST_WRITE_PERMISSION, and this method returns true on both
     * paths.
     */
    private Boolean isPermissionGranted() {
        if (mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            mActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_WRITE_PERMISSION);
            return true;
        }
        return true;
    }

    // Ask the user to confirm a download that is waiting for Wi-Fi; shown once per fetch.
    public void showWifiConfirmationDialog() {
        if (!waitForWifiConfirmationShown) {
            assetPackManager.showConfirmationDialog(mActivity);
            waitForWifiConfirmationShown = true;
        }
    }

    /**
     * Re-fetches every tracked pack that has no location yet. Unlike fetchPack, it runs on the
     * caller's thread and sends the first states to assetPackStateCallback. Later progress still
     * arrives through the listener and downloadStateCallback.
     */
    public void fetchPacksList() {
        final ArrayList<String> packs_list = new ArrayList<String>();
        // The set's order is unspecified, so the order of packs in the request and of the callbacks
        // varies.
        for (String name : assetPackList) {
            if (getAbsoluteAssetPath(name).isEmpty())
                packs_list.add(name);
        }

        // Returning here avoids a fetch with an empty list and an unneeded listener registration
        // when every tracked pack is present.
        if (packs_list.isEmpty()) return;

        // Registered before fetch so that updates raised right after the request reach the
        // listener.
        if (!listenerRegistered) {
            assetPackManager.registerListener(assetPackStateUpdateListener);
            listenerRegistered = true;
        }
        // Use AssetPackManager.fetch() to download packs.

        Task<AssetPackStates> task = assetPackManager.fetch(packs_list);
        if (task != null) {
            task.addOnCompleteListener(new OnCompleteListener<AssetPackStates>() {
                @Override
                public void onComplete(Task<AssetPackStates> task) {

                    try {
                        // A failed task throws here and is only logged; the failure listener below
                        // reports it.
                        AssetPackStates assetPackStates = task.getResult();

                        for (String name : packs_list) {
                            AssetPackState assetPackState = assetPackStates.packStates().get(name);
                            if (assetPackState != null) {

                                if (assetPackState.status() == AssetPackStatus.WAITING_FOR_WIFI) {
                                    showWifiConfirmationDialog();
                                }

                                Log.d(TAG, "get state status: " + assetPackState.status() + ", name: " + assetPackState.name() + ", errorCode: " +
                                        assetPackState.errorCode() + ", bytesDownloaded: " + assetPackState.bytesDownloaded() + ", totalBytesToDownload: " +
                                        assetPackState.totalBytesToDownload() + ", transferProgressPercentage: " + assetPackState.transferProgressPercentage());

                                assetPackStateCallback(
                                        assetPackState.status(),
                                        assetPackState.errorCode(),
                                        assetPackState.bytesDownloaded(),
                                        assetPackState.totalBytesToDownload(),
                                        assetPackState.transferProgressPercentage(),
                                        assetPackState.name());
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override public void onFailure(Exception e) {
                    try {
                        // Errors that are not AssetPackException fail the cast and are ignored;
                        // asset pack errors are reported once for each name in the request, with
                        // the method name "fetch".
                        AssetPackException assetPackError = (AssetPackException) e;

                        for (String name : packs_list) {
                            assetOnExeptionCallback(name, "fetch", assetPackError.getErrorCode());
                        }
                    } catch (ClassCastException ex) {
                        // Failures that are not asset pack errors are ignored.
                    }
                }
            });
        }
    }

    public void removePack(final String packName) {
        // Dropped from tracking before the removal runs, so the pack is not fetched again by
        // fetchPacksList even when the removal fails.
        assetPackList.remove(packName);

        assetPackManager.removePack(packName).addOnCompleteListener(new OnCompleteListener<Void>() {
            // Runs on success and on failure alike; the native side is told the pack was removed
            // only when the task succeeded.
            @Override public void onComplete(Task<Void> task) {
                try {
                    Log.d(TAG, "removePack: " + packName);
                    if (task.isSuccessful()) {
                        assetRemovePackCallback(packName);
                    }
                } catch(Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });
    }

    public void cancelPack(final String packName)
    {
        // cancel takes a list, so the single name is wrapped. Calling it through
        // cancelPackToDevice means the name was already removed, and the second removal from the
        // set does nothing.
        List<String> packNames = new ArrayList<String>();
        packNames.add(packName);
        assetPackManager.cancel(packNames);
        assetPackList.remove(packName);
    }

    public String getAbsoluteAssetPath(String packName) {
        // getPackLocation returns null for a pack that is not on the device. That maps to an empty
        // string, which fetchPack and fetchPacksList treat as needing a download.
        AssetPackLocation assetPackLocation = assetPackManager.getPackLocation(packName);
        if(assetPackLocation == null) return "";
        return assetPackLocation.assetsPath();
    }

    public void getPackStates(final String assetPackName) {

        // Asks about one pack only, so the result map is looked up by that same name below.
        Task<AssetPackStates> task = assetPackManager.getPackStates(Collections.singletonList(assetPackName));
        if (task != null) {
            task.addOnCompleteListener(new OnCompleteListener<AssetPackStates>() {
                @Override
                public void onComplete(Task<AssetPackStates> task) {
                    try {
                        // getResult throws when the task failed, and the catch only logs;
                        // onFailure handles the report. A missing entry for the name produces no
                        // callback.
                        AssetPackState assetPackState = task.getResult().packStates().get(assetPackName);
                        if (assetPackState != null) {

                            if (assetPackState.status() == AssetPackStatus.WAITING_FOR_WIFI) {
                                showWifiConfirmationDialog();
                            }

                            Log.d(TAG, "get state status: " + assetPackState.status() + ", name: " + assetPackState.name() + ", errorCode: " +
                                    assetPackState.errorCode() + ", bytesDownloaded: " + assetPackState.bytesDownloaded() + ", totalBytesToDownload: " +
                                    assetPackState.totalBytesToDownload() + ", transferProgressPercentage: " + assetPackState.transferProgressPercentage());

                            assetPackStateCallback(
                                    assetPackState.status(),
                                    assetPackState.errorCode(),
                                    assetPackState.bytesDownloaded(),
                                    assetPackState.totalBytesToDownload(),
                                    assetPackState.transferProgressPercentage(),
                                    assetPackState.name());
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    try {
                        // Reported with the method name "getPackState" so the native side can tell
                        // this failure from a fetch failure; other exception types are only
                        // logged.
                        AssetPackException assetPackError = (AssetPackException) e;
                        assetOnExeptionCallback(assetPackName, "getPackState", assetPackError.getErrorCode());
                    } catch (ClassCastException ex) {
                        // Not an asset pack error: only logged.
                        Log.e(TAG, e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Implemented in native code and called from the Play task and listener callbacks. The two
     * state callbacks take the same arguments in the same order: status, error code, bytes
     * downloaded, total bytes, percentage, pack name.
     */
    public static native void assetRemovePackCallback(String packName);
    public static native void assetPackStateCallback(int status, int errorCode, long bytesDownloaded, long totalBytesToDownload, int transferProgressPercentage,
                                      String packName);
    public static native void downloadStateCallback(int status, int errorCode, long bytesDownloaded, long totalBytesToDownload, int transferProgressPercentage,
                                                     String packName);

    /**
     * Gets the pack name, a label for the operation ("fetch" or "getPackState"), and the
     * AssetPackException error code.
     */
    public static native void assetOnExeptionCallback(
                String packName,
                String methodName,
                int errorCode);
}
