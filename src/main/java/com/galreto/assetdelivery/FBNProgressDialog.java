package com.galreto.assetdelivery;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Progress dialog for asset pack downloads, made from the game's activity. The engine's first call
 * may come from its own thread, which has no Looper, so the dialog is made on the UI thread.
 */
public class FBNProgressDialog {
    private ProgressDialog dialog;

    public FBNProgressDialog(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                dialog = new ProgressDialog(activity);
            }
        });
    }
}
