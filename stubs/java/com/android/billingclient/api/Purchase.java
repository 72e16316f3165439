// Stand-in for Google Play Billing (com.android.billingclient, not served on Maven Central): called members only.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * A purchase as the store stand-in records it; acknowledging and consuming change its record.
 */
public final class Purchase {
    private final String productId;
    private final String orderId;
    private final String purchaseToken;
    private final int purchaseState;
    /**
     * Package-visible and mutable, so acknowledging changes this very object for anyone holding
     * it; a real Purchase only reads the JSON it was built from.
     */
    boolean acknowledged;

    Purchase(String productId, String orderId, String purchaseToken, int purchaseState) {
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getOriginalJson() {
        return "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + productId + "\",\"purchaseToken\":\""
                + purchaseToken + "\",\"purchaseState\":" + (purchaseState == PurchaseState.PURCHASED ? 0 : 4)
                + ",\"acknowledged\":" + acknowledged + "}";
    }

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }
}
