package com.galreto.android_billing_v3.util;

/**
 * Product details handed to native code, which reads the fields through JNI.
 */
public class Product {
    private String sku;
    private String title;
    private String description;
    private String price;

    public void SetSku(String sku) {
        this.sku = sku;
    }

    public void SetTitle(String title) {
        this.title = title;
    }

    public void SetDescription(String description) {
        this.description = description;
    }

    public void SetPrice(String price) {
        this.price = price;
    }
}
