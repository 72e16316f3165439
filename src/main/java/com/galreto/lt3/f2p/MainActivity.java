/*
 * Starts the game's native activity and connects the engine's platform services to it: the helper,
 * asset delivery, Firebase, video and other ads, sounds, billing and cloud each receive this
 * activity or its context in onCreate. Billing connects on every onStart and is torn down in
 * onDestroy. Purchase and reconnection requests come back through this class as the billing
 * listener. Permission answers are passed on to asset delivery and local notifications.
 */
package com.galreto.lt3.f2p;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.galreto.android_billing_v3.FBNBillingClient;
import com.galreto.android_billing_v3.FBNBillingListener;
import com.galreto.assetdelivery.FBNAssetDelivery;
import com.galreto.assetdelivery.Utils;
import com.galreto.cloud.FbnCloud;
import com.galreto.engine.FbnHelper;
import com.galreto.engine.google.FbnFirebase;
import com.galreto.engine.google.FbnNativeActivity;
import com.galreto.facebookads.FbnFacebookAds;
import com.galreto.notifications.FBNLocalPush;
import com.galreto.soundlib.fbnAndroidSounds;
import com.galreto.videoads.FbnVideoAds;

public class MainActivity extends FbnNativeActivity implements FBNBillingListener {

    private static final String LOG_TAG = "acme:java";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mActivity is set before super.onCreate, so it already points to this activity while the
        // base class's onCreate runs.
        mActivity = this;
        super.onCreate(savedInstanceState);

        FbnHelper.init(this);

        FBNAssetDelivery.setActivity(this);

        FbnFirebase.Init(this);

        FbnVideoAds.setActivity(this);

        FbnFacebookAds.initialize(this, getResources().getString(R.string.facebookAds_id));

        // Init sounds
        fbnAndroidSounds.SetContext(this.getApplicationContext());
        fbnAndroidSounds.fbnAudioInit("10001", true, 15000);

        // Registering this activity as the listener is what routes onStartPurchase and
        // onConnectToBillingClient here.
        FBNBillingClient.getInstance().SetBillingListener(this);

        FbnCloud.SetActivity(this);

        Log.v(LOG_TAG, "INFO: MainActivity->onCreate");
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The write permission request only adds a toast on denial. The result still goes to super
        // below.
        if (requestCode == FBNAssetDelivery.REQUEST_WRITE_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            Utils.showToast(this, "Please provide the Permission for app to work");
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any result other than a first entry of granted is reported as 2, including an empty
        // array from an interrupted dialog, and FBNLocalPush stores 2 as a lasting refusal.
        if (requestCode == FBNLocalPush.RC_NOTIFICATIONS_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                FBNLocalPush.SetPermissionDialogResult(1);
            }
            else {
                FBNLocalPush.SetPermissionDialogResult(2);
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting here rather than in onCreate repeats the connection each time the activity
        // returns to the foreground.
        FBNBillingClient.getInstance().ConnectToBillingService(this.getApplicationContext());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroy acts on the shared billing instance after the base class has finished; a later
        // onStart connects it again.
        FBNBillingClient.getInstance().Destroy();

        Log.d(LOG_TAG, "MainActivity: onDestroy()");

    }

    @Override
    public void onStartPurchase(String sku) {
        FBNBillingClient.getInstance().LaunchBillingFlow(sku, this);
    }

    @Override
    public void onConnectToBillingClient() {

        // The billing client can ask for a reconnection through this callback, which uses the
        // application context just as onStart does.
        FBNBillingClient.getInstance().ConnectToBillingService(this.getApplicationContext());

    }

}
