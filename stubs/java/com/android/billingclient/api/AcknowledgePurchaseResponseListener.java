// Stand-in for Google Play Billing (com.android.billingclient, not served on Maven Central): called members only.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
