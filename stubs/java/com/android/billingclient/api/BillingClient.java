// Stand-in for Google Play Billing (com.android.billingclient, not served on Maven Central): called members only.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the in-memory store of PlayStore. As with the real client, every answer arrives later
 * on the main looper, and only a connected client is served.
 */
public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
        int CLOSED = 3;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private int connectionState = ConnectionState.DISCONNECTED;
    BillingClientStateListener stateListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored and never checked; Play Billing's build throws when no context was
     * given.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return connectionState == ConnectionState.CONNECTED;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void startConnection(BillingClientStateListener listener) {
        stateListener = listener;
        if (isReady()) {
            post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "Billing setup completed")));
            return;
        }
        connectionState = ConnectionState.CONNECTING;
        post(() -> {
            if (connectionState != ConnectionState.CONNECTING) return;
            int code = PlayStore.setupResponseCode;
            if (code == BillingResponseCode.OK) {
                connectionState = ConnectionState.CONNECTED;
                PlayStore.connected.add(this);
            } else {
                connectionState = ConnectionState.DISCONNECTED;
            }
            listener.onBillingSetupFinished(result(code, code == BillingResponseCode.OK ? "Billing setup completed" : "Billing service unavailable"));
        });
    }

    public void endConnection() {
        connectionState = ConnectionState.CLOSED;
        PlayStore.connected.remove(this);
    }

    /** The store dropped this connection: the state listener hears of it as from the real service. */
    void disconnect() {
        connectionState = ConnectionState.DISCONNECTED;
        post(() -> stateListener.onBillingServiceDisconnected());
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!isReady()) {
            post(() -> listener.onProductDetailsResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = PlayStore.catalogue.get(product.productId);
            // Products of any type other than INAPP are dropped, whereas Play Billing also answers
            // SUBS queries.
            if (details != null && ProductType.INAPP.equals(product.productType)) found.add(details);
        }
        post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!isReady()) {
            post(() -> listener.onQueryPurchasesResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<Purchase> owned = new ArrayList<>(PlayStore.purchases);
        post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), owned));
    }

    /**
     * Pays as PlayStore.payment says: by default the user cancels. An unconsumed purchase of the
     * product answers ITEM_ALREADY_OWNED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) return disconnected();
        if (params.productDetailsParamsList.isEmpty()) return result(BillingResponseCode.DEVELOPER_ERROR, "No product details");
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        if (!PlayStore.catalogue.containsKey(productId)) return result(BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product");

        if (PlayStore.findByProduct(productId) != null) {
            post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned"), null));
        } else if (PlayStore.payment == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled"), null));
        } else {
            Purchase purchase = PlayStore.newPurchase(productId);
            List<Purchase> bought = new ArrayList<>();
            bought.add(purchase);
            post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), bought));
        }
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = isReady() ? PlayStore.findByToken(params.purchaseToken) : null;
        int code = purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        if (code == BillingResponseCode.OK) PlayStore.purchases.remove(purchase);
        post(() -> listener.onConsumeResponse(result(code, ""), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = isReady() ? PlayStore.findByToken(params.purchaseToken) : null;
        if (purchase != null) purchase.acknowledged = true;
        int code = purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        post(() -> listener.onAcknowledgePurchaseResponse(result(code, "")));
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected");
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Only returns this; Play Billing's build throws if this was never called, but this stub's
         * build does not.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }
}
