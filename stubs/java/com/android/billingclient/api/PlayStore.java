// Stand-in for Google Play Billing (com.android.billingclient, not served on Maven Central): called members only.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The store side of the billing stand-in: the catalogue its caller fills, the purchases it has
 * recorded, and how the user answers a purchase flow. Unpaid (the user cancels) unless a test's
 * own call to setPayment says otherwise.
 */
public final class PlayStore {
    static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    static final List<Purchase> purchases = new ArrayList<>();
    static final List<BillingClient> connected = new ArrayList<>();
    static int payment = Purchase.PurchaseState.UNSPECIFIED_STATE;
    static int setupResponseCode = BillingClient.BillingResponseCode.OK;
    private static int orders;

    private PlayStore() {
    }

    public static void addProduct(String productId, String title, String description, String formattedPrice, String currencyCode) {
        catalogue.put(productId, new ProductDetails(productId, title, description, formattedPrice, currencyCode));
    }

    /** Purchase.PurchaseState.PURCHASED or PENDING: the user pays; UNSPECIFIED_STATE: the user cancels. */
    public static void setPayment(int purchaseState) {
        payment = purchaseState;
    }

    /** The answer the next connection attempts get. */
    public static void setSetupResponseCode(int responseCode) {
        setupResponseCode = responseCode;
    }

    /** Drops every open connection, as when the Play Store app is updated. */
    public static void disconnectAll() {
        for (BillingClient client : new ArrayList<>(connected)) client.disconnect();
        connected.clear();
    }

    public static List<Purchase> getPurchases() {
        return new ArrayList<>(purchases);
    }

    public static void reset() {
        catalogue.clear();
        purchases.clear();
        connected.clear();
        payment = Purchase.PurchaseState.UNSPECIFIED_STATE;
        setupResponseCode = BillingClient.BillingResponseCode.OK;
    }

    static Purchase newPurchase(String productId) {
        orders++;
        Purchase purchase = new Purchase(productId, "GPA.0000-" + orders, "token-" + productId + "-" + orders, payment);
        purchases.add(purchase);
        return purchase;
    }

    static Purchase findByProduct(String productId) {
        for (Purchase p : purchases) if (p.getProducts().get(0).equals(productId)) return p;
        return null;
    }

    static Purchase findByToken(String token) {
        for (Purchase p : purchases) if (p.getPurchaseToken().equals(token)) return p;
        return null;
    }
}
