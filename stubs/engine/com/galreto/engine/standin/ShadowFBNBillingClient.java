// Engine stand-in (the C++ engine is not in this repo): test scope only.
package com.galreto.engine.standin;

import com.galreto.android_billing_v3.FBNBillingClient;
import com.galreto.android_billing_v3.util.Product;
import com.galreto.android_billing_v3.util.PurchaseItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Billing callbacks only go into EngineCalls; no engine code ever receives them.
 */
@Implements(value = FBNBillingClient.class, isInAndroidSdk = false)
public class ShadowFBNBillingClient {
    @Implementation
    public static void cppPurchaseCallback(int code, PurchaseItem[] purchaseList) {
        EngineCalls.record("cppPurchaseCallback", code, purchaseList);
    }

    @Implementation
    public static void cppConsumeCallback(int code, PurchaseItem purchase) {
        EngineCalls.record("cppConsumeCallback", code, purchase);
    }

    @Implementation
    public static void cppRequestDetailsCallback(Product[] productList) {
        EngineCalls.record("cppRequestDetailsCallback", (Object) productList);
    }

    @Implementation
    public static void cppRequestRestoreCallback(PurchaseItem[] purchaseList) {
        EngineCalls.record("cppRequestRestoreCallback", (Object) purchaseList);
    }
}
