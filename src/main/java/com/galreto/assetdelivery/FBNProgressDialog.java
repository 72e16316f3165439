package com.galreto.assetdelivery;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Progress dialog for asset pack downloads, made from the game's activity.
 */
public class FBNProgressDialog extends ProgressDialog {
    public FBNProgressDialog(Activity activity) {
        super(activity);
    }
}
