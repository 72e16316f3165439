/*
 * Gives native code a static entry point to cloud saves and passes each call to the
 * FbnSnapshotManager singleton. SetActivity must run first, since the manager builds its clients
 * from GetActivity(). Sign-in, sign-out and the saved-games picker are posted to the UI thread and
 * answer through the native callbacks. Silent sign-in, upload and download run on the caller's
 * thread and return a status code; non-blocking transfers answer later through onUploadState or
 * onDownloadState.
 */
package com.galreto.cloud;

import android.app.Activity;
import android.util.Log;

public class FbnCloud {

    private static final String TAG = "FbnCloud";
    /**
     * Held for the whole process; the manager reads it to build its Play Games clients, to find
     * the external files directory and to scope its completion listeners.
     */
    private static Activity mActivity;

    public static void SetActivity(Activity activity)
    {
        mActivity = activity;
    }

    public static Activity GetActivity()
    {
        return mActivity;
    }


    public static void SignIn()
    {
        try
        {
            // With no Activity set this call throws NullPointerException, which the catch below
            // prints instead of passing it to native code; SignOut and ShowSnapshots follow the
            // same pattern.
            mActivity.runOnUiThread(

                    new Runnable()
                    {
                        public void run()
                        {
                            FbnSnapshotManager.getInstance().signIn();
                        }
                    });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static boolean SignInSilently()
    {
        // Not posted to the UI thread, because the manager waits on the authentication check: this
        // blocks the caller and returns whether a snapshots client is now available.
        return FbnSnapshotManager.getInstance().SignInSilently();
    }

    public static void SignOut()
    {
        Log.d(TAG, "SignOut start");

        try
        {
            mActivity.runOnUiThread(

                    new Runnable()
                    {
                        public void run()
                        {
                            FbnSnapshotManager.getInstance().signOut();
                        }
                    });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void ShowSnapshots()
    {
        Log.d(TAG, "Show snapshots");

        try
        {
            mActivity.runOnUiThread(

                    new Runnable()
                    {
                        public void run()
                        {
                            FbnSnapshotManager.getInstance().showSnapshots();
                        }
                    });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static int StartDownloadFilesFromCloud(String destinationFolder, boolean blocking)
    {
        Log.d(TAG, destinationFolder);

        // Returns 2, 0 or -1 when blocking; otherwise it returns 1 at once and the outcome arrives
        // later through onDownloadState.
        return FbnSnapshotManager.getInstance().DownloadAll(destinationFolder, blocking);
    }


    public static int StartUploadFilesToCloud(String[] files, String path, boolean blocking)
    {
        for(String file : files)
        {
            Log.d(TAG, file);
        }
        Log.d(TAG,  path);

        // Same pattern as downloads: 2 or -1 when blocking, otherwise 1 at once and a later
        // onUploadState.
        return FbnSnapshotManager.getInstance().UploadFiles(files, path, blocking);
    }

    public static void DeleteFilesFromCloudPr(String[] files_list)
    {
        Log.i(TAG, "Delete files");
    }

    /** Reports the sign-out state to native code.
     *
     * @param status 0 - E_CLOUD_LOG_IN, -1 - E_CLOUD_LOG_OUT, 2 - E_CLOUD_LOG_CANCELED
     */
    public static native void onSignOut (int status);

    /** Reports the sign-in state to native code.
     * @param status 0 - E_CLOUD_LOG_IN, -1 - E_CLOUD_LOG_OUT, 2 - E_CLOUD_LOG_CANCELED
     */
    public static native void onSignIn (int status);

    /** Reports the upload state to native code.
     * @param status 2 - E_CLOUD_UPLOAD_SUCCESS, -1 - E_CLOUD_UPLOAD_ERROR
     */
    public static native void onUploadState (int status, int reason);

    /** Reports the download state to native code.
     *
     * @param status 2 - E_CLOUD_DOWNLOAD_SUCCESS, 0 - E_CLOUD_DOWNLOAD_EMPTY, -1 - E_CLOUD_DOWNLOAD_ERROR
     */
    public static native void onDownloadState (int status, int reason);

}
