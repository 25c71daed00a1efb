/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient): the billing
 * library and Google's billing service are not served here. A client connects to this stand-in's
 * own store, which starts empty: only a test's own calls (addProduct, addPurchase) put products
 * and owned purchases in it. A purchase flow never takes a payment; it always answers unpaid.
 * Answers arrive on the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    // The store, shared by every client. It holds in-app products and purchases only.
    private static final Map<String, ProductDetails> products = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<PurchaseHistoryRecord> history = new ArrayList<>();
    private static final List<BillingClient> connected = new ArrayList<>();
    private static int storeCode = BillingResponseCode.OK;

    public static void addProduct(String productId, String title, String description, String formattedPrice) {
        products.put(productId, new ProductDetails(productId, ProductType.INAPP, title, description, formattedPrice));
    }

    public static void addPurchase(Purchase purchase) {
        owned.add(purchase);
        history.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
    }

    /** The code the store answers setup, queries and consumption with (OK at first). */
    public static void setResponseCode(int responseCode) {
        storeCode = responseCode;
    }

    /** The service goes away: every connected client is told it is disconnected. */
    public static void loseService() {
        for (BillingClient client : new ArrayList<>(connected)) {
            connected.remove(client);
            post(client.stateListener::onBillingServiceDisconnected);
        }
    }

    /** Empties the store and forgets every client. */
    public static void clearStore() {
        products.clear();
        owned.clear();
        history.clear();
        connected.clear();
        storeCode = BillingResponseCode.OK;
    }

    private final PurchasesUpdatedListener purchasesListener;
    private BillingClientStateListener stateListener;
    private boolean ended = false;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public void startConnection(BillingClientStateListener listener) {
        stateListener = listener;
        post(() -> {
            if (ended) {
                return;
            }
            if (storeCode == BillingResponseCode.OK && !connected.contains(this)) {
                connected.add(this);
            }
            listener.onBillingSetupFinished(new BillingResult(storeCode));
        });
    }

    public void endConnection() {
        ended = true;
        connected.remove(this);
    }

    public boolean isReady() {
        return connected.contains(this);
    }

    /** No payment can be made here: the flow ends unpaid, with no purchases. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        post(() -> purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), new ArrayList<>()));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        post(() -> {
            int code = answerCode();
            List<ProductDetails> found = new ArrayList<>();
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                ProductDetails details = products.get(product.getProductId());
                if (code == BillingResponseCode.OK && details != null && details.getProductType().equals(product.getProductType())) {
                    found.add(details);
                }
            }
            listener.onProductDetailsResponse(new BillingResult(code), found);
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        post(() -> {
            int code = answerCode();
            listener.onQueryPurchasesResponse(new BillingResult(code), inApp(code, params.getProductType(), owned));
        });
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        post(() -> {
            int code = answerCode();
            listener.onPurchaseHistoryResponse(new BillingResult(code), inApp(code, params.getProductType(), history));
        });
    }

    /** Consuming takes the owned purchase with the given token out of the store. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        post(() -> {
            int code = answerCode();
            if (code == BillingResponseCode.OK) {
                code = BillingResponseCode.ITEM_NOT_OWNED;
                for (Purchase purchase : owned) {
                    if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                        owned.remove(purchase);
                        code = BillingResponseCode.OK;
                        break;
                    }
                }
            }
            listener.onConsumeResponse(new BillingResult(code), params.getPurchaseToken());
        });
    }

    private int answerCode() {
        return isReady() ? storeCode : BillingResponseCode.SERVICE_DISCONNECTED;
    }

    private static <T> List<T> inApp(int code, String productType, List<T> items) {
        boolean answered = code == BillingResponseCode.OK && ProductType.INAPP.equals(productType);
        return answered ? new ArrayList<>(items) : new ArrayList<>();
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
