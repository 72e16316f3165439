package com.galreto.android_billing_v3.util;

/**
 * One purchase handed to native code, which reads the fields through JNI.
 */
public class PurchaseItem {
    private String sku;
    private String orderId;
    private String originalJson;
    private String token;

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setOriginalJson(String originalJson) {
        this.originalJson = originalJson;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
