// Stand-in for Google Play Billing (com.android.billingclient, not served on Maven Central): called members only.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
