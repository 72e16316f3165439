// Stand-in for Google Play Billing (com.android.billingclient, not served on Maven Central): called members only.
package com.android.billingclient.api;

/**
 * A catalogue entry of the store stand-in (PlayStore.addProduct), one-time products only.
 */
public final class ProductDetails {
    private final String productId;
    private final String title;
    private final String description;
    private final OneTimePurchaseOfferDetails offerDetails;

    ProductDetails(String productId, String title, String description, String formattedPrice, String priceCurrencyCode) {
        this.productId = productId;
        this.title = title;
        this.description = description;
        this.offerDetails = new OneTimePurchaseOfferDetails(formattedPrice, priceCurrencyCode);
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Never null here, as each entry gets one-time offer details; the real class gives null for
     * products without one, such as subscriptions.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offerDetails;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(String formattedPrice, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }
}
