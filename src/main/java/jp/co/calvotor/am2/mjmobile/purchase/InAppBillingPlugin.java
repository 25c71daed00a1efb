/*
 * Bridges the Play Billing library to Unity. Unity calls the public methods, and results return as
 * JSON event strings sent through UnitySendMessage to the InAppPurchaseBeh object. connect opens
 * the BillingClient. After a successful setup it queries details for the IDs registered with
 * AddProductID and refreshes the list of owned purchases; if the service drops, it retries every
 * second until OnDestroy. Two caches are shared: products, which maps an ID to its details and
 * holds null until fetched, and ownedProducts. Both are rewritten on the main looper once their
 * async queries return. Order-ID lookups only see purchases from the last finished refresh.
 */
package jp.co.calvotor.am2.mjmobile.purchase;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered through setListener(this) in connectInternal, so the result of every purchase flow
 * started by launchBillingFlow arrives in onPurchasesUpdated.
 */
public class InAppBillingPlugin implements PurchasesUpdatedListener {

    /**
     * This flag gates logDebug only. logError always logs and forwards the message to Unity.
     */
    private static final boolean DEBUG_LOG = true;
    /**
     * Wraps a product ID string so it can serve as a map key. equals and hashCode delegate to the
     * string, so two instances holding the same text match the same entry in products.
     */
    private class ProductID {
        private final String value;

        public ProductID(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ProductID) {
                ProductID productID = (ProductID) obj;
                return value.equals(productID.value);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }
    }

    // 商品IDごとの商品情報を保持している
    private Map<ProductID, ProductDetails> products = new HashMap<ProductID, ProductDetails>();
    // 購入済みの商品をすべて保持している
    private List<Purchase> ownedProducts = new ArrayList<Purchase>();
    // サービス接続用
    private BillingClient billingClient = null;
    /**
     * Set by OnDestroy and cleared by connect. connectInternal and the disconnect callback check
     * it to stop the reconnect loop.
     */
    private boolean isDestroyed = false;
    /**
     * Delay before each reconnect attempt, used both after a failed setup and after a dropped
     * connection.
     */
    private static final long RECONNECT_DELAY_TIME_IN_MS = 1000L;

    // サービス接続、切断
    // 切断時は自動で再接続し、サービス接続状態をキープする
    public void connect() {
        // Clearing the flag lets connect work again after OnDestroy.
        isDestroyed = false;
        // When the client is already ready, setup is skipped and only the product and
        // owned-purchase queries run again. This picks up IDs added since the last query.
        if(isClientReady()) {
            logDebug("connect() : service already connected. call requestProductsInfo()");
            requestProductsInfo();
        }
        else {
            logDebug("connect() : create ServiceConnection");

            connectInternal();
        }
    }

    private void connectInternal() {
        if (isDestroyed) {
            return;
        }
        // The client is built once and reused. It is rebuilt only after OnDestroy, or after a
        // disconnect following OnDestroy, has set it to null. It is bound to the Unity activity
        // current at creation time.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(UnityPlayer.currentActivity)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
        }
        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        // It also starts to report all the new purchases through onPurchasesUpdated() callback.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                logDebug("onBillingSetupFinished: " + billingResult.getResponseCode());
                // Any setup result other than OK schedules another attempt in one second. This
                // repeats until setup succeeds or isDestroyed is set.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    logError("onBillingSetupFinished: Connect failed, responseCode: " + billingResult.getResponseCode());
                    reconnect();
                }
                else {
                    requestProductsInfo();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                logDebug("onBillingServiceDisconnected");
                // After OnDestroy the client is dropped instead of reconnecting, so a later
                // connect builds a new one.
                if (isDestroyed) {
                    billingClient = null;
                }
                else {
                    reconnect();
                }
            }
        });
    }

    private void reconnect() {
        final InAppBillingPlugin plugin = this;
        // The retry is posted to the main looper, whatever thread the callback came on.
        Handler timerHandler = new Handler(Looper.getMainLooper());
        timerHandler.postDelayed(() -> {
            // connectInternal checks isDestroyed when it runs, so an OnDestroy during the
            // one-second delay cancels the retry.
            plugin.connectInternal();
        }, RECONNECT_DELAY_TIME_IN_MS);
    }

    // 念のため、切断処理をいれておく
    public void OnDestroy() {
        // isDestroyed is set after this, so a retry that is already pending will return without
        // reconnecting.
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
        isDestroyed = true;
    }

    // 事前に商品情報を登録する
    public void AddProductID(String productId) {
        // The ID is stored with null details until the next requestProductsInfo. If the ID is
        // already present, its entry is kept, so registering a duplicate does not erase details
        // that were already fetched.
        ProductID id = new ProductID(productId);
        if (!products.containsKey(id)) {
            // 新規商品の場合
            products.put(id, null);
        }
    }

    // 商品情報をクリアする
    public void ClearProductID() {
        // Also removes details that were already loaded, so the getters return null until IDs are
        // added and fetched again.
        products.clear();
    }

    // 商品情報を取得する
    public String GetProductPrice(String productId)
    {
        // getProductInfo returns null both for unregistered IDs and for IDs whose details have not
        // been fetched yet, and either case returns null here.
        ProductDetails product = getProductInfo(productId);
        if(product != null) {
            // Products are queried as INAPP, so the price comes from the one-time purchase offer.
            return product.getOneTimePurchaseOfferDetails().getFormattedPrice();
        }
        else {
            return null;
        }
    }
    public String GetProductTitle(String productId)
    {
        ProductDetails product = getProductInfo(productId);
        if(product != null) {
            return product.getTitle();
        }
        else {
            return null;
        }
    }
    public String GetProductContent(String productId)
    {
        ProductDetails product = getProductInfo(productId);
        if(product != null) {
            return product.getDescription();
        }
        else {
            return null;
        }
    }

    /**
     * Returns the first entry in the order the last queryPurchasesAsync refresh gave. Once a
     * ConsumePurchase succeeds it removes that entry, so calling this after each consume moves
     * through the owned purchases one at a time.
     */
    public String GetOwnedProductOrderID() {
        if(ownedProducts.size() > 0) {
            return ownedProducts.get(0).getOrderId();
        }
        else {
            return null;
        }
    }

    // 商品を購入する
    public void BuyProduct(String productId, String payload) {
        // If details for this ID have not been fetched, Unity gets PaymentTransactionFailed at
        // once, with the product ID as the transaction_id.
        final ProductDetails productInfo = getProductInfo(productId);

        if (productInfo == null) {
            logError("BuyProduct: Product is not found. Product ID: " + productId);
            UnityPlayer.UnitySendMessage("InAppPurchaseBeh", "OnDelegateHandler", "{\"event_name\":\"PaymentTransactionFailed\", \"transaction_id\":\"" + productId + "\"}");
            return;
        }

        // 購入フローはUnityスレッドではなくMainスレッドで起動する
        final InAppBillingPlugin plugin = this;
        // The flow is launched on the main looper. Readiness is checked again inside the post,
        // because the connection may drop between this call and the time the post runs.
        final Handler timerHandler = new Handler(Looper.getMainLooper());
        timerHandler.post(() -> {
            if (!plugin.isClientReady()) {
                logError("BuyProduct: billingClient is lost.");
                UnityPlayer.UnitySendMessage("InAppPurchaseBeh", "OnDelegateHandler", "{\"event_name\":\"BillingClientIsLost\"}");
                return;
            }
            ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamList = new ArrayList<>();
            // Each flow carries exactly one product.
            productDetailsParamList.add(BillingFlowParams.ProductDetailsParams.newBuilder().
                                        setProductDetails(productInfo).build());
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().
                    setProductDetailsParamsList(productDetailsParamList).
                    build();
            // The outcome of the purchase arrives later in onPurchasesUpdated, not here.
            plugin.billingClient.launchBillingFlow(UnityPlayer.currentActivity, billingFlowParams);
        });
    }


    // 商品購入完了通知 (PurchasesUpdatedListener)
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        logDebug("onPurchasesUpdated resultCode : " + billingResult);
        // A null list is treated as a failure whatever the response code, and the event's
        // transaction_id is empty.
        if (purchases == null) {
            logError("onPurchasesUpdated: data is null, responseCode: " + billingResult.getResponseCode());
            UnityPlayer.UnitySendMessage("InAppPurchaseBeh", "OnDelegateHandler", "{\"event_name\":\"PaymentTransactionFailed\", \"transaction_id\":\"\"}");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        // Signatures are only logged here. The owned-list refresh runs async, and the Purchased
        // event is sent right away, before the refresh reaches ownedProducts. Order-ID lookups
        // made immediately may not yet see the new purchase.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            for (Purchase purchase : purchases) {
                logDebug("OnBuyProductResult dataSignature : " + purchase.getSignature());
            }
            // 購入済み情報を更新する
            updateOwnedProductInfo(this, new Handler(Looper.getMainLooper()));
            UnityPlayer.UnitySendMessage("InAppPurchaseBeh", "OnDelegateHandler", "{\"event_name\":\"PaymentTransactionPurchased\"}");
        } else {
            logError("OnBuyProductResult responseCode NG(" + responseCode + ")");
            UnityPlayer.UnitySendMessage("InAppPurchaseBeh", "OnDelegateHandler", "{\"event_name\":\"PaymentTransactionFailed\", \"transaction_id\":\"\"}");
        }
    }

    // 購入フローの結果 (ExtendedUnityPlayerActivity.onActivityResult から呼ばれる)
    // 購入結果は onPurchasesUpdated で届くため、ここでは購入済み情報の更新のみ行う
    public void OnBuyProductResult(int resultCode, Intent data) {
        // resultCode and data are only logged; the purchase result itself arrives through
        // onPurchasesUpdated.
        logDebug("OnBuyProductResult resultCode : " + resultCode);
        updateOwnedProductInfo(this, new Handler(Looper.getMainLooper()));
    }

    // 商品購入後に購入完了を通知(消費)する
    public void ConsumePurchase(final String orderID) {
        // Needs a connected client and an order ID present in the last owned-purchase refresh.
        // Either failure only logs an error, and no OnDelegateHandler event is sent.
        if(!isClientReady()) {
            // 切断されていた
            logError("consumePurchase failed. orderID : " + orderID);
            return;
        }
        final Purchase productInfo = getOwnedProductInfo(orderID);
        if (productInfo == null) {
            logError("consumePurchase unknown orderID : " + orderID);
            return;
        }
        logDebug("ConsumePurchase start. orderID : " + orderID);
        // この関数では、アイテムを消費する旨をGoogleに通知する処理を行う。
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                      .setPurchaseToken(productInfo.getPurchaseToken())
                                      .build();
        // The consume call is async. On OK the purchase is dropped from ownedProducts. On failure
        // only logError runs, which also reaches Unity through OnErrorLogHandler.
        billingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
            int responseCode = billingResult.getResponseCode();
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                // 失敗処理
                logError("consumePurchase failed. orderID : " + orderID);
            }
            else {
                // 成功処理
                removeOwnedProductInfo(productInfo);
                logDebug("consumePurchase done. orderID : " + orderID);
            }
        });
    }

    // 注文IDから購入済み商品の情報を取得する
    public String GetProductID(String orderID) {
        // This and the getters below return null for an order ID missing from the cached owned
        // list.
        final Purchase productInfo = getOwnedProductInfo(orderID);
        if (productInfo == null) {
            logError("GetProductID unknown orderID : " + orderID);
            return null;
        }
        logDebug("GetProductID found productID : " + productInfo.getProducts().get(0));
        // A purchase can list several products, but only the first is returned.
        return productInfo.getProducts().get(0);
    }
    public String GetPurchaseToken(String orderID) {
        final Purchase productInfo = getOwnedProductInfo(orderID);
        if (productInfo == null) {
            logError("GetPurchaseToken unknown orderID : " + orderID);
            return null;
        }
        logDebug("GetPurchaseToken found purchaseToken : " + productInfo.getPurchaseToken());
        return productInfo.getPurchaseToken();
    }
    public String GetInAppPurchaseData(String orderID) {
        final Purchase productInfo = getOwnedProductInfo(orderID);
        if (productInfo == null) {
            logError("GetInAppPurchaseData unknown orderID : " + orderID);
            return null;
        }
        logDebug("GetInAppPurchaseData found InAppPurchaseData : " + productInfo.getOriginalJson());
        // The purchase's raw JSON as the library received it, returned unchanged.
        return productInfo.getOriginalJson();
    }
    public String GetSignature(String orderID) {
        final Purchase productInfo = getOwnedProductInfo(orderID);
        if (productInfo == null) {
            logError("GetPurchaseToken unknown orderID : " + orderID);
            return null;
        }
        logDebug("GetSignature found Signature : " + productInfo.getSignature());
        return productInfo.getSignature();
    }
    public String GetDeveloperPayload(String orderID) {
        final Purchase productInfo = getOwnedProductInfo(orderID);
        if (productInfo == null) {
            logError("GetPurchaseToken unknown orderID : " + orderID);
            return null;
        }
        logDebug("GetDeveloperPayload found : " + productInfo.getDeveloperPayload());
        return productInfo.getDeveloperPayload();
    }


    // 商品情報を取得する(既存のproductsにある情報を返す)
    private ProductDetails getProductInfo(String productId) {
        // A temporary key is enough, because equality by string finds the entry stored by
        // AddProductID or by the query callback.
        ProductID id = new ProductID(productId);
        if (products.containsKey(id)) {
            return products.get(id);
        }
        return null;
    }

    // 購入済み商品リストから、該当する商品情報を取得する(無ければnullが返る)
    private Purchase getOwnedProductInfo(String orderID) {
        // A linear search that returns the first purchase whose order ID equals the argument.
        for (Purchase owned : ownedProducts)
        {
            if(owned.getOrderId().equals(orderID)) {
                return owned;
            }
        }
        return null;
    }

    // 購入済み商品リストから該当する商品情報を削除する
    private void removeOwnedProductInfo(Purchase purchase) {
        for (int index = 0; index < ownedProducts.size(); index++) {
            // Matches by order ID rather than by object, because a refresh may have replaced the
            // list with new Purchase objects while the consume was running. Only the first match
            // is removed.
            if (ownedProducts.get(index).getOrderId().equals(purchase.getOrderId())) {
                ownedProducts.remove(index);
                logDebug("removeOwnedProductInfo : remove orderID " + purchase.getOrderId());
                return;
            }
        }
    }

    // 商品情報を再問い合わせする
    private void requestProductsInfo() {
        final InAppBillingPlugin plugin = this;
        logDebug("requestProductsInfo() called.");
        final Handler timerHandler = new Handler(Looper.getMainLooper());

        logDebug("requestProductsInfo(): Thread start.");
        // Every registered ID is sent as an INAPP product, whether or not its details are already
        // known.
        QueryProductDetailsParams.Builder paramsbuilder =  QueryProductDetailsParams.newBuilder();
        ArrayList<QueryProductDetailsParams.Product> productIdList = new ArrayList<QueryProductDetailsParams.Product>();
        for (Map.Entry<ProductID, ProductDetails> pair : products.entrySet())
        {
            logDebug("request product info : " + pair.getKey());
            QueryProductDetailsParams.Product product =
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(pair.getKey().value)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();
            productIdList.add(product);
        }
        QueryProductDetailsParams queryProductDetailsParams = paramsbuilder.setProductList(productIdList).build();

        // Readiness is checked only after the parameters are built, and the owned-list refresh
        // below runs only on this ready path.
        if(plugin.isClientReady()) {
            plugin.billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                    (billingResult, productDetailsList) -> {
                int responseCode = billingResult.getResponseCode();
                logDebug("getSkuDetails returns " + responseCode);
                // On a failed query the products map is left as it was, and Unity gets
                // ProductsRequestInvalid.
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    logError("requestProductsInfo: queryProductDetailsAsync responseCode NG(" + responseCode + ")");
                    UnityPlayer.UnitySendMessage("InAppPurchaseBeh", "OnDelegateHandler", "{\"event_name\":\"ProductsRequestInvalid\"}");
                    return;
                }

                // Results are applied on the main looper. Clearing and then refilling drops any
                // IDs the store did not return. For example, if {a, b} are registered and only a
                // comes back, the map becomes {a}, and b must be added again with AddProductID.
                timerHandler.post(() -> {
                    // 一旦内部の商品情報をすべてクリアする...
                    plugin.products.clear();

                    // 一通り結果を受け取って内部で保持しておく
                    for (ProductDetails details : productDetailsList) {
                        ProductID id = new ProductID(details.getProductId());
                        plugin.products.put(id, details);
                        logDebug("res ID : " + details.getProductId());
                        logDebug("res Title : " + details.getTitle());
                        logDebug("res Price : " + details.getOneTimePurchaseOfferDetails().getFormattedPrice());
                        logDebug("res Type : " + details.getProductType());
                        logDebug("res Description : " + details.getDescription());
                    }

                    // Sent only after the map holds the new details, so getters called on this
                    // event see them.
                    UnityPlayer.UnitySendMessage("InAppPurchaseBeh", "OnDelegateHandler", "{\"event_name\":\"ProductsRequestCompleted\"}");
                });
            });
            // 念の為、となるが、詳細情報とは別に、購入済み商品リストも更新しておく
            updateOwnedProductInfo(plugin, timerHandler);
        }
        else {
            logError("requestProductsInfo: billingClient is lost.");
            UnityPlayer.UnitySendMessage("InAppPurchaseBeh", "OnDelegateHandler", "{\"event_name\":\"BillingClientIsLost\"}");
        }
    }

    // 購入済み商品リストを更新する
    private static void updateOwnedProductInfo(final InAppBillingPlugin plugin, final Handler timerHandler) {
        if(!plugin.isClientReady()) {
            logError("updateOwnedProductInfo billingClient is lost.");
            // A missing client is reported with the same event used when the purchase query fails.
            UnityPlayer.UnitySendMessage("InAppPurchaseBeh", "OnDelegateHandler", "{\"event_name\":\"ProductsRequestInvalid\"}");
            return;
        }

        QueryPurchasesParams inAppQueryPurchaseParams =  QueryPurchasesParams.newBuilder()
                                                         .setProductType(BillingClient.ProductType.INAPP)
                                                         .build();
        plugin.billingClient.queryPurchasesAsync(inAppQueryPurchaseParams, (billingResult, purchases) -> {
            int responseCode = billingResult.getResponseCode();
            logDebug("getPurchases returns " + responseCode);
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                logError("updateOwnedProductInfo: queryPurchasesAsync responseCode NG(" + responseCode + ")");
                UnityPlayer.UnitySendMessage("InAppPurchaseBeh", "OnDelegateHandler", "{\"event_name\":\"ProductsRequestInvalid\"}");
                return;
            }
            // The whole list is replaced on the handler's thread. Every returned purchase is kept,
            // whatever its purchase state.
            timerHandler.post(() -> {
                // 一旦内部の購入済みリストをすべてクリアする...
                plugin.ownedProducts.clear();
                for (int i=0; i<purchases.size(); i++){
                    final Purchase ownedProduct = purchases.get(i);
                    plugin.ownedProducts.add(ownedProduct);

                    logDebug("owned orderId : " + ownedProduct.getOrderId());
                    // Only the purchase's first product ID is logged.
                    logDebug("owned productID : " + ownedProduct.getProducts().get(0));
                    logDebug("owned purchaseTime : " + ownedProduct.getPurchaseTime());
                    logDebug("owned purchaseState : " + ownedProduct.getPurchaseState());
                    logDebug("owned developerPayload : " + ownedProduct.getDeveloperPayload());
                    logDebug("owned purchaseToken : " + ownedProduct.getPurchaseToken());
                    logDebug("owned signature : " + ownedProduct.getSignature());
                }
                logDebug("updateOwnedProductInfo done.");
            });
        });
    }

    // 指定商品の購入状態を問い合わせる
    public void getPurchaseStatusByProduct(String productId) {
        // Queries purchases fresh each time and leaves ownedProducts untouched. The reply is sent
        // from the library callback rather than posted to the main looper.
        final InAppBillingPlugin plugin = this;

        if(!plugin.isClientReady()) {
            logError("updateOwnedProductInfo billingClient is lost.");
            UnityPlayer.UnitySendMessage("InAppPurchaseBeh", "OnDelegateHandler", "{\"event_name\":\"PurchaseStatusRequest\", \"status\": 0}");// Error
            return;
        }

        QueryPurchasesParams inAppQueryPurchaseParams =  QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        plugin.billingClient.queryPurchasesAsync(inAppQueryPurchaseParams, (billingResult, purchases) -> {
            int responseCode = billingResult.getResponseCode();
            logDebug("getPurchases returns " + responseCode);
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                logError("getPurchaseStatusByProduct: queryPurchasesAsync response NG(" + responseCode + ")");
                UnityPlayer.UnitySendMessage("InAppPurchaseBeh", "OnDelegateHandler", "{\"event_name\":\"PurchaseStatusRequest\", \"status\": 0}");
                return;
            }
            logDebug("getPurchases target productID " + productId);
            // Status 0 is sent both on error and when no purchase matches. Otherwise the value is
            // the library's purchase state; for example, a completed purchase of productId gives 1
            // and a pending one gives 2. If several purchases match, the last one in the list
            // wins.
            int status = 0;
            for (int i = 0; i < purchases.size(); ++i) {
                final Purchase ownedProduct = purchases.get(i);
                final String id = ownedProduct.getProducts().get(0);
                final int stateValue = ownedProduct.getPurchaseState();
                logDebug("getPurchaseStatusByProduct [" + id + "](" + stateValue + ")");
                // 商品IDが合致するかチェック
                if (productId.equals(id)) {
                    status = stateValue;
                    logDebug("getPurchases target matching " + id);
                }
            }
            UnityPlayer.UnitySendMessage("InAppPurchaseBeh", "OnDelegateHandler",
                      "{\"event_name\":\"PurchaseStatusRequest\", \"status\": " + status + "}");
        });
    }


    // ログ出力まわり
    private static void logDebug(String msg) {
        if (DEBUG_LOG) {
            // Both log helpers use the tag "IAB".
            Log.i("IAB", msg);
        }
    }
    private static void logError(String msg) {
        Log.e("IAB", msg);
        // Every error message also goes to Unity's OnErrorLogHandler, so Unity sees errors even
        // when they have no OnDelegateHandler event.
        UnityPlayer.UnitySendMessage("InAppPurchaseBeh", "OnErrorLogHandler", msg);
    }
    private static void logWarn(String msg) {
        Log.w("IAB", msg);
    }

    // 購入履歴を取得する
    public void requestPurchaseHistory() {
        // History records are only logged and not stored. Unity receives HistoryRequestCompleted
        // or HistoryRequestInvalid, but gets no event when the client is not ready.
        logDebug("requestPurchaseHistory() called.");
        if(!isClientReady()) {
            logError("requestPurchaseHistory() billingClient is lost.");
            return;
        }

        final InAppBillingPlugin plugin = this;
        final Handler timerHandler = new Handler(Looper.getMainLooper());

        logDebug("PurchaseHistory(): Thread start.");
        QueryPurchaseHistoryParams inAppQueryPurchaseHistoryParams =  QueryPurchaseHistoryParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        plugin.billingClient.queryPurchaseHistoryAsync(inAppQueryPurchaseHistoryParams, (billingResult, purchaseHistoryList) -> {
            int responseCode = billingResult.getResponseCode();
            logDebug("getPurchaseHistory returns " + responseCode);
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                logError("requestPurchaseHistory: queryPurchaseHistoryAsync responseCode NG(" + responseCode + ")");
                UnityPlayer.UnitySendMessage("InAppPurchaseBeh", "OnDelegateHandler", "{\"event_name\":\"HistoryRequestInvalid\"}");
                return;
            }
            // The completion event is sent from the main looper after the records have been
            // logged.
            timerHandler.post(() -> {
                // 結果を受け取ってトレースログ出力するのみ
                for (PurchaseHistoryRecord purchase : purchaseHistoryList) {
                    logDebug("purchase : " + purchase.toString());
                }
                UnityPlayer.UnitySendMessage("InAppPurchaseBeh", "OnDelegateHandler", "{\"event_name\":\"HistoryRequestCompleted\"}");
            });
        });
    }



    private boolean isClientReady() {
        // Both checks are needed: billingClient is null before the first connect and after
        // OnDestroy, and isReady is false while it is connecting or disconnected.
        return (billingClient != null) && (billingClient.isReady());
    }

    // 常に true を返す
    public static boolean IsBillingAvailable() {
        return true;
    }
}
