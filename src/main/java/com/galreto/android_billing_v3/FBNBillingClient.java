/*
 * Bridges the Google Play Billing Library to native code through one process-wide instance. Native
 * code calls the static entry points near the end, which forward to instance methods; results come
 * back through the static native callbacks, which receive plain Product and PurchaseItem copies.
 * ConnectToBillingService builds the client once and schedules startConnection on the main-thread
 * handler with a doubling delay; onBillingSetupFinished and onBillingServiceDisconnected keep
 * billingSetupComplete current. Product details are cached by product id for LaunchBillingFlow,
 * and the latest purchase list is cached for ConsumePurchase. Each public operation first passes
 * the isBillingServiceFailed gate, so ConnectToBillingService and a finished setup must come
 * before any query, purchase or consume.
 */
package com.galreto.android_billing_v3;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.galreto.android_billing_v3.util.Product;
import com.galreto.android_billing_v3.util.PurchaseItem;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Acts as the billing client's purchase, connection-state and product-details listener, so every
 * asynchronous result from those three paths arrives back in this class.
 */
public class FBNBillingClient
        implements PurchasesUpdatedListener, BillingClientStateListener, ProductDetailsResponseListener
{

    private static final String TAG = "five-bn:Billing";

    /**
     * Created lazily by getInstance; the static entry points always go through it, so native
     * callers never hold a reference.
     */
    private static FBNBillingClient _instance = null;

    // Delay before the next attempt to connect to Google Play, in milliseconds
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;

    /**
     * Set true only by a successful onBillingSetupFinished and reset by
     * onBillingServiceDisconnected; together with isReady it decides whether operations may run.
     */
    private boolean billingSetupComplete = false;
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1000L;
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 60000L * 15L;  // 15 minutes

    /**
     * Bound to the main looper, so every delayed reconnection attempt runs on the main thread
     * whatever thread scheduled it.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Replaced wholesale by processPurchases with the last list the library reported, including
     * purchases that are not in the PURCHASED state.
     */
    private List<Purchase> _purchasesList = new ArrayList<>();
    /**
     * Keyed by product id exactly as the library returns it, so lookups in LaunchBillingFlow are
     * case-sensitive.
     */
    private final Map<String, ProductDetails> _productsDetailList = new HashMap<>();
    /**
     * The ids last passed to SetProductsList; reused by LaunchBillingFlow to re-query details and
     * by onProductDetailsResponse for its count check.
     */
    private final List<String> _productsList = new ArrayList<>();
    private BillingClient billingClient;

    /**
     * May stay null; every use is null-checked, so without a listener the reconnect and
     * start-purchase notifications are simply dropped.
     */
    private FBNBillingListener _billingListener;

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private FBNBillingClient()
    {
        _billingListener = null;
        billingClient = null;
    }

    public static FBNBillingClient getInstance()
    {
        // Locking on the class makes concurrent first calls create a single instance.
        synchronized (FBNBillingClient.class) {
            if (_instance == null) {
                try {
                    _instance = new FBNBillingClient();
                } catch (Exception ex) {
                    Log.e(TAG, Objects.requireNonNull(ex.getMessage()));
                }
            }
        }

        return _instance;
    }

    public void SetBillingListener(FBNBillingListener bListener) {
        this._billingListener = bListener;
    }

    /**
     * Must be called before any other operation. The first startConnection is not immediate: it is
     * posted after the current backoff delay, 1000 ms on a fresh instance.
     */
    public void ConnectToBillingService(Context context) {
        // The client is built only once per instance lifetime; Destroy nulls it so the next call
        // builds a fresh one.
        if (billingClient == null) {
            try {
                this.billingClient = BillingClient.newBuilder(context).
                        setListener(this).
                        enablePendingPurchases().
                        build();
            } catch (Exception ex) {
                Log.e(TAG, Objects.requireNonNull(ex.getMessage()));
            }
        }

        // When the builder threw, billingSetupComplete is still false, so the condition
        // short-circuits before isReady on a null client. The scheduled retry then does nothing
        // because its runnable checks for null. Each call that reaches here doubles the next delay
        // again.
        if (!this.billingSetupComplete || !billingClient.isReady())
            retryBillingServiceConnectionWithExponentialBackoff(this);
    }

    /**
     * Besides answering, it has a side effect: whenever the service is not usable it calls
     * onConnectToBillingClient on the listener, so every gated operation that bails out also
     * signals that a reconnect is needed.
     */
    public boolean isBillingServiceFailed()
    {
        if (billingClient != null && billingSetupComplete && billingClient.isReady())
            return false;

        if (_billingListener != null)
            _billingListener.onConnectToBillingClient();

        return true;
    }

    /**
     * Leaves the instance reusable: the client reference and all three caches are emptied, but the
     * listener and the backoff delay are kept.
     */
    public void Destroy()
    {
        if (billingClient != null && billingClient.isReady()) {
            int s = billingClient.getConnectionState();
            if (s == BillingClient.ConnectionState.CONNECTED) {
                Log.i(TAG, "BillingClient can only be used once -- closing connection");
                // BillingClient can only be used once.
                // After calling endConnection(), we must create a new BillingClient.
                billingClient.endConnection();
            }
        }
        billingClient = null;
        _productsList.clear();
        _purchasesList.clear();
        _productsDetailList.clear();
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        Log.i(TAG, "Billing setup finished: " + billingResult.getDebugMessage());
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // The billing client is ready. You can start working with it.
            reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
            this.billingSetupComplete = true;
        }
        else
            retryBillingServiceConnectionWithExponentialBackoff(this);
    }

    /**
     * The delay used is the current value, and only then is it doubled. Starting from 1000 ms the
     * posted delays are 1000, 2000, 4000 and so on up to 512000, after which min caps them at
     * 900000 (15 minutes).
     */
    private void retryBillingServiceConnectionWithExponentialBackoff(BillingClientStateListener currentClientListener) {
        Runnable r = () -> {
            // billingClient is read when the runnable runs, not when it is posted, so retries
            // already queued before Destroy do nothing.
            if (billingClient != null)
                billingClient.startConnection(currentClientListener);
        };
        if (handler != null) {
            handler.postDelayed(r, reconnectMilliseconds);
            reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.i(TAG, "Billing Service Disconnected...");
        this.billingSetupComplete = false;
        retryBillingServiceConnectionWithExponentialBackoff(this);
    }

    /**
     * Returns the internal list itself, not a copy. Duplicates and order are kept exactly as
     * given.
     */
    public List<String> SetProductsList(String[] products) {
        _productsList.clear();
        _productsList.addAll(Arrays.asList(products));
        return _productsList;
    }

    /**
     * Every id is requested as an in-app product type; the answer is delivered asynchronously to
     * onProductDetailsResponse because this instance is passed as the listener.
     */
    public void QueryProductsDetails(List<String> products) {
        if (isBillingServiceFailed()) return;
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String product : products)
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder().
                            setProductId(product).
                            setProductType(BillingClient.ProductType.INAPP).
                            build());
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().
                setProductList(productList).
                build();
        billingClient.queryProductDetailsAsync(params, this);
    }

    /**
     * Returns true for the ASCII space and a fixed set of Unicode space code points, including the
     * whole range 0x2000 to 0x200A.
     */
    public Boolean IsSymbolSpace(char val) {
        return  val == 0x20 || val == 0x1680 ||
                val >= 0x2000 && val <= 0x200a ||
                val == 0x202f || val == 0x205f || val == 0x3000;
    }

    public Boolean IsSymbolPunctuation(char val) {
        return val == ',' || val == '.' ||
                val == '!' || val == '?' ||
                val == ':' || val == ';' ||
                val == 0x00ad || val == 0x2013 || // soft hyphen, en dash
                val == 0x2026 || val == '-' || // ellipsis, hyphen
                val == 0x3001 || val == 0x3002 || // ja punctuation
                val == 0xff1a || val == 0xff1b || // fullwidth punct
                val == 0xff1f || val == 0xff01 || // fullwidth punct
                val == 0x2014 || val == 0x2015 || // other dashes
                val == 0xff0c || val == 0xff0e || // fullwidth punct
                val == 0xff0d || val == 0x300d || // fullwidth hyphen, ja closing bracket
                val == 0xff63; // halfwidth ja closing bracket
    }

    /**
     * Accepts the ASCII digits 0x30 to 0x39 and the range 0xFF11 to 0xFF19.
     */
    public Boolean IsSymbolNumber(char val) {
        return val >= 0x30 && val <= 0x39 ||
                val >= 0xff11 && val <= 0xff19;
    }

    /**
     * Returns true as soon as one character is not a digit, listed punctuation or space. For
     * example, "1,99 €" is true because of the euro sign, while "1.99" and the empty string are
     * false.
     */
    public Boolean IsStringWithCurrency(String str) {
        for (char ch : str.toCharArray()) {
            if (!IsSymbolNumber(ch) &&
                    !IsSymbolPunctuation(ch) &&
                    !IsSymbolSpace(ch))
                return true;
        }

        return false;
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList){
        // The count check compares with _productsList, which is the list queried only when
        // requestPurchasesInfo was the caller; a mismatch is logged but the products that did
        // arrive are still processed.
        if (productDetailsList.size() < _productsList.size()) {
            Log.e(TAG, "onProductDetailsResponse: Expected " + _productsList.size() + ", Found " + productDetailsList.size() + " Products. " + "Check to see if the products you requested are correctly published " + "in the Google Play Console.");
        }
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            List<Product> converted = new ArrayList<>();
            // Each successful response replaces the whole cache, so ids missing from this response
            // can no longer be launched.
            _productsDetailList.clear();
            for (ProductDetails p : productDetailsList) {
                _productsDetailList.put(p.getProductId(), p);
                Product prod = new Product();
                // requireNonNull makes every returned product need one-time offer details; a
                // product without them throws NullPointerException here and aborts the whole
                // callback. For example, a formatted price of "1.99" with currency code "USD"
                // becomes "1.99 USD".
                String pr = Objects.requireNonNull(p.getOneTimePurchaseOfferDetails()).getFormattedPrice();
                String cc = p.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                // Append the currency when the formatted price has no currency sign
                if (!IsStringWithCurrency(pr))
                    if (!cc.isEmpty())
                        pr += " " + cc;
                    else pr += " \u00a4";
                prod.SetPrice(pr);
                prod.SetSku(p.getProductId());
                prod.SetDescription(p.getDescription());
                prod.SetTitle(p.getTitle());
                converted.add(prod);
            }
            // Only reached on an OK response; on any other code the cache and native side are left
            // untouched.
            cppRequestDetailsCallback(converted.toArray(new Product[0]));
        }
    }

    /**
     * Also serves restoreRequest, so restored purchases reach the native side through
     * cppPurchaseCallback. A non-OK response is dropped without logging or callback.
     */
    public void QueryPurchases() {
        if (isBillingServiceFailed()) return;
        Log.i(TAG,"QueryPurchases start");
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().
                setProductType(BillingClient.ProductType.INAPP).
                build();
        billingClient.queryPurchasesAsync(params, (billingResult, list) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                processPurchases(list);
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
        int responseCode = billingResult.getResponseCode();
        switch (responseCode) {
            // The list here holds only the purchases from this flow, and processPurchases replaces
            // the cache with it.
            case BillingClient.BillingResponseCode.OK:
                Log.i(TAG,"onPurchasesUpdated: ResponseCode is OK");
                processPurchases(purchaseList);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG,"onPurchasesUpdated: The user already owns this item");
                // Re-reads owned purchases so the native side receives the already-owned item
                // through processPurchases.
                QueryPurchases();
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG,"onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;

            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG,"onPurchasesUpdated: User canceled the purchase");
                break;
            default:
                Log.i(TAG,"onPurchasesUpdated: Unhandled responseCode: " + responseCode);
        }

    }

    /**
     * Works only on purchases already cached by processPurchases; if none match, nothing happens
     * and no callback is made.
     */
    public void ConsumePurchase(String sku) {
        if (isBillingServiceFailed()) return;
        if (_purchasesList == null) {
            Log.e(TAG, "ConsumePurchase: _purchaseList is null");
            return;
        }

        for (Purchase p : _purchasesList) {
            // Matches on the first product id only, ignoring case, and consumes every cached
            // purchase that matches, not just the first.
            if (p.getProducts().get(0).equalsIgnoreCase(sku)) {
                // A snapshot is taken before the asynchronous consume so the callback reports the
                // purchase as it was at the time of the request.
                final PurchaseItem purchase = new PurchaseItem();

                purchase.setSku(p.getProducts().get(0));
                purchase.setOrderId(p.getOrderId());
                purchase.setOriginalJson(p.getOriginalJson());
                purchase.setToken(p.getPurchaseToken());
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder().
                                setPurchaseToken(p.getPurchaseToken()).
                                build();
                // Only successful consumes are reported to native code; failures produce no
                // callback and no log.
                ConsumeResponseListener listener = (billingResult, s) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        cppConsumeCallback(BillingClient.BillingResponseCode.OK, purchase);
                };
                billingClient.consumeAsync(consumeParams, listener);
            }
        }
    }

    /**
     * Queries owned purchases afresh rather than using the cache, and consumes each one returned
     * whatever its purchase state. The cache itself is not updated.
     */
    public void ConsumeAll() {
        if (isBillingServiceFailed()) return;
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().
                setProductType(BillingClient.ProductType.INAPP).
                build();
        billingClient.queryPurchasesAsync(params, (billingResult, list) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (Purchase p : list) {
                    final PurchaseItem purchase = new PurchaseItem();
                    purchase.setSku(p.getProducts().get(0));
                    purchase.setOrderId(p.getOrderId());
                    purchase.setOriginalJson(p.getOriginalJson());
                    purchase.setToken(p.getPurchaseToken());
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder().
                                    setPurchaseToken(p.getPurchaseToken()).
                                    build();
                    ConsumeResponseListener listenerInner = (consumeResult, s) -> {
                        if (consumeResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                            cppConsumeCallback(BillingClient.BillingResponseCode.OK, purchase);
                    };
                    billingClient.consumeAsync(consumeParams, listenerInner);
                }
            }
            else {
                Log.e(TAG,"consumeAll: BillingResponseCode is "+ billingResult.getResponseCode()+" message:" + billingResult.getDebugMessage());
            }
        });
    }

    /**
     * Clears the previous cache first, so a null list leaves it empty and skips the native
     * callback. An empty list still produces a callback with an empty array.
     */
    private void processPurchases(List<Purchase> purchaseList)
    {
        _purchasesList.clear();
        if (purchaseList != null)
        {

            Log.i(TAG,"processPurchases: " + purchaseList.size() + " purchase(s)");
            _purchasesList = purchaseList;
            List<PurchaseItem> converted = new ArrayList<>();
            for (Purchase p : purchaseList)
            {
                // Skipped purchases stay in _purchasesList and are counted in the acknowledgement
                // log, but are not sent to native code.
                if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    Log.i(TAG,"processPurchases: skipping purchase in state " + p.getPurchaseState());
                    continue;
                }
                PurchaseItem item = new PurchaseItem();
                item.setOrderId(p.getOrderId());
                item.setOriginalJson(p.getOriginalJson());
                item.setSku(p.getProducts().get(0));
                item.setToken(p.getPurchaseToken());
                converted.add(item);
            }
            LogAcknowledgementStatus(purchaseList);
            cppPurchaseCallback(BillingClient.BillingResponseCode.OK,converted.toArray(new PurchaseItem[0]));
        }
        else Log.i(TAG,"processPurchases: purchaseList is null");
    }

    private void LogAcknowledgementStatus(List<Purchase> purchases) {
        int ack_yes = 0, ack_no = 0;
        for (Purchase purchase : purchases) {
            if (purchase.isAcknowledged()) {
                ack_yes++;
            } else {
                ack_no++;
            }
        }
        Log.i(TAG,"LogAcknowledgementStatus: acknowledged=" + ack_yes + " unacknowledged=" + ack_no);
    }

    /**
     * If details have not been loaded yet, this only starts a query and returns, so the caller
     * must invoke it again once cppRequestDetailsCallback has arrived. The purchase outcome comes
     * later through onPurchasesUpdated.
     */
    public void LaunchBillingFlow(String sku, Activity activity) {
        if (isBillingServiceFailed()) return;

        Log.i(TAG,"LaunchBillingFlow: Start launching UI");

        if (_productsDetailList.isEmpty()) {
            Log.i(TAG,"LaunchBillingFlow: productsDetailsList is empty." + "Start queryProductDetailsAsync");
            QueryProductsDetails(_productsList);
            return;
        }
        if (!_productsDetailList.containsKey(sku)) {
            Log.e(TAG,"LaunchBillingFlow: productId "+ sku +" doesn't exist in productsDetailsList");
            return;
        }
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.newBuilder().
                        setProductDetails(Objects.requireNonNull(_productsDetailList.get(sku))).
                        build());
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().
                setProductDetailsParamsList(productDetailsParamsList).
                build();

        BillingResult billingResult = billingClient.launchBillingFlow(activity,billingFlowParams);
        int billingResponseCode = billingResult.getResponseCode();
        // Only the immediate launch result is checked here; a non-OK code is logged and nothing is
        // reported to native code.
        if (billingResponseCode != BillingClient.BillingResponseCode.OK)
        {
            Log.e(TAG,"LaunchBillingFlow: BillingResponseCode is" + billingResponseCode);
        }
    }

    /**
     * Does not launch a flow itself; it only hands the id to the listener, and without a listener
     * the request is dropped.
     */
    public void callStartPurchase(String productId) {
        if (_billingListener != null)
            _billingListener.onStartPurchase(productId);
    }

    public void AcknowledgePurchase(String purchaseToken) {
        if (isBillingServiceFailed()) return;
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder().
                        setPurchaseToken(purchaseToken).
                        build();
        // The outcome is only logged; native code receives no acknowledgement result.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
            int responseCode = billingResult.getResponseCode();
            Log.i(TAG,"AcknowledgePurchase was finished: responseCode=" + responseCode);
        });
    }

    public static void Acknowledge(String purchaseToken) {
        FBNBillingClient.getInstance().AcknowledgePurchase(purchaseToken);
    }

    /**
     * Unlike processPurchases, it always calls back: a null list yields an empty array.
     * Non-PURCHASED entries are filtered out the same way.
     */
    private void restorePurchases(List<Purchase> purchaseList)
    {
        if (purchaseList != null)
        {
            Log.i(TAG,"Restore " + purchaseList.size() + " purchase(s)");
            List<PurchaseItem> converted = new ArrayList<>();
            for (Purchase p : purchaseList)
            {
                if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                    continue;
                PurchaseItem item = new PurchaseItem();
                item.setOrderId(p.getOrderId());
                item.setOriginalJson(p.getOriginalJson());
                item.setSku(p.getProducts().get(0));
                item.setToken(p.getPurchaseToken());
                converted.add(item);
            }
            cppRequestRestoreCallback(converted.toArray(new PurchaseItem[0]));
        }
        else {
            Log.i(TAG,"Restore with no purchases");
            cppRequestRestoreCallback(new PurchaseItem[0]);
        }
    }

    public static void startPurchase(String productId) {
        Log.i(TAG,"startPurchase productId: " + productId);
        FBNBillingClient.getInstance().callStartPurchase(productId);
    }

    public static void consumePurchase(String productSku) {
        Log.i(TAG,"consumePurchase productId: " + productSku);
        FBNBillingClient.getInstance().ConsumePurchase(productSku);
    }

    public static void consumeAll() {
        Log.i(TAG,"consumeAll");
        FBNBillingClient.getInstance().ConsumeAll();
    }

    /**
     * Replaces the stored id list before querying, so a later count check and LaunchBillingFlow
     * re-query use these ids. Exceptions are caught and logged.
     */
    public static void requestPurchasesInfo(String[] products) {
        try
        {
            List<String> p = FBNBillingClient.getInstance().SetProductsList(products);
            FBNBillingClient.getInstance().QueryProductsDetails(p);
        }
        catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
    }

    public static void restoreRequest() {
        FBNBillingClient.getInstance().QueryPurchases();
    }

    /**
     * Implemented in native code. Both purchase and consume callbacks are invoked only with the OK
     * response code, so the code argument is always OK as called here.
     */
    public static native void cppPurchaseCallback(int code, PurchaseItem[] purchaseList);
    public static native void cppConsumeCallback(int code, PurchaseItem purchase);
    public static native void cppRequestDetailsCallback(Product[] productList);
    public static native void cppRequestRestoreCallback(PurchaseItem[] purchaseList);
}
