package com.galreto.android_billing_v3;

/**
 * Implemented by the activity: FBNBillingClient asks it to launch a purchase flow and to connect
 * again when a billing call finds no ready connection.
 */
public interface FBNBillingListener {
    void onStartPurchase(String sku);

    void onConnectToBillingClient();
}
