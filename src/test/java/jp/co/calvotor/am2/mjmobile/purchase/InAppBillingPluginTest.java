/*
 * Tests InAppBillingPlugin as created by ExtendedUnityPlayerActivity, controlling BillingClient
 * through its static store of products, purchases, response code and service loss, and reading
 * Unity's side from the log. run drains the main looper for a given time and returns only the
 * messages sent since the previous call, so each assertion sees just the effect of the calls
 * before it. connected registers "coin" and connects, and own puts a purchase into the store
 * before or after connecting. Delays and retries are tested by advancing the looper clock in
 * milliseconds.
 */
package jp.co.calvotor.am2.mjmobile.purchase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import java.time.Duration;
import jp.co.calvotor.am2.mjmobile.ExtendedUnityPlayerActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Billing through the plug-in that the older launch activity creates; Unity's side read from the log. */
@RunWith(RobolectricTestRunner.class)
public class InAppBillingPluginTest {
    /**
     * Start of every delegate event: the JSON object is left open, and each event adds its name
     * and any fields after it.
     */
    private static final String EV = "InAppPurchaseBeh.OnDelegateHandler: {\"event_name\":";
    private static final String ERR = "InAppPurchaseBeh.OnErrorLogHandler: ";
    private static final String COMPLETED = EV + "\"ProductsRequestCompleted\"}";
    private ActivityController<ExtendedUnityPlayerActivity> ctl;
    private InAppBillingPlugin iab;

    @Before
    public void setUp() {
        // The store is static and shared across tests, so it is emptied before each one; "coin" is
        // the only product the store knows.
        BillingClient.clearStore();
        BillingClient.addProduct("coin", "Coin", "100 coins", "¥120");
        ctl = Robolectric.buildActivity(ExtendedUnityPlayerActivity.class).setup();
        iab = ctl.get().GetInAppBillingPlugin();
        // Drains the messages sent during launch so that the first run in a test returns only what
        // the test caused.
        run(0);
    }

    /** Runs the work due on the main looper after ms; returns what Unity received since the last call. */
    private String run(long ms) {
        // idleFor advances the looper clock, so work posted with a delay runs only once that much
        // time has passed, for example a retry due at 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        StringBuilder sent = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) sent.append(item.msg).append('\n');
        // Clearing the log makes the next call return only newer messages.
        ShadowLog.clear();
        return sent.toString();
    }

    private String connected() {
        iab.AddProductID("coin");
        iab.connect();
        return run(0);
    }

    /**
     * Derives every field from the order ID: for "GPA.1" the token is "t-GPA.1", the payload
     * "p-GPA.1" and the signature "s-GPA.1". The state value is placed as given.
     */
    private static void own(String order, String product, int state) throws Exception {
        BillingClient.addPurchase(new Purchase("{\"orderId\":\"" + order + "\",\"productId\":\"" + product
                + "\",\"purchaseToken\":\"t-" + order + "\",\"purchaseState\":" + state
                + ",\"developerPayload\":\"p-" + order + "\"}", "s-" + order));
    }

    @Test
    public void a3_olderActivityPassesFlowResultAndEndsBillingOnDestroy() throws Exception {
        connected();
        own("GPA.1", "coin", 1);
        ExtendedUnityPlayerActivity act = ctl.get();
        Intent flow = new Intent("purchase.flow");
        // The result comes back through the activity with request code 10001, RESULT_OK and no
        // data, and afterwards the purchase added just before it must be readable by its order ID.
        act.startActivityForResult(flow, 10001);
        shadowOf(act).receiveResult(flow, Activity.RESULT_OK, null);
        run(0);
        assertEquals("GPA.1", iab.GetOwnedProductOrderID());
        // The first cookie expires in the future and is kept; the second is already expired and
        // dropped, so only "k=v" remains.
        act.GetWebViewPlugin().SetCookie("k", "v", "example.com", "Fri, 31 Dec 2100 23:59:59 GMT");
        act.GetWebViewPlugin().SetCookie("old", "v", "example.com", "Thu, 01 Jan 1970 00:00:00 GMT");
        assertEquals("k=v", CookieManager.getInstance().getCookie("example.com"));
        // After the activity is destroyed, a status request for the owned coin answers status 0,
        // just as when no purchase matches.
        ctl.destroy();
        iab.getPurchaseStatusByProduct("coin");
        assertTrue(run(0).endsWith(EV + "\"PurchaseStatusRequest\", \"status\": 0}\n"));
    }

    @Test
    public void b1_connectFetchesDetailsOfStoreProductsOnly() {
        // "ghost" is not in the store, so connecting still sends ProductsRequestCompleted exactly
        // once but gives it no details; ClearProductID then removes the details fetched for
        // "coin".
        iab.AddProductID("ghost");
        assertEquals(COMPLETED + "\n", connected());
        assertEquals("¥120", iab.GetProductPrice("coin"));
        assertEquals("Coin", iab.GetProductTitle("coin"));
        assertEquals("100 coins", iab.GetProductContent("coin"));
        assertNull(iab.GetProductTitle("ghost"));
        iab.ClearProductID();
        assertNull(iab.GetProductPrice("coin"));
    }

    @Test
    public void b2_buyUnknownOrUnfetchedFailsAtOnceKnownEndsUnpaid() {
        connected();
        // "late" is registered after details were fetched, and "nope" was never registered; both
        // fail at once, each with its own ID as transaction_id.
        iab.AddProductID("late");
        iab.BuyProduct("late", "");
        iab.BuyProduct("nope", "");
        String sent = run(0);
        assertTrue(sent.contains(EV + "\"PaymentTransactionFailed\", \"transaction_id\":\"late\"}"));
        assertTrue(sent.contains(EV + "\"PaymentTransactionFailed\", \"transaction_id\":\"nope\"}"));
        iab.BuyProduct("coin", "payload");
        // Buying a known product goes through the purchase flow, which ends with response code 1
        // here; Unity gets an error line and a failure with an empty transaction_id, and nothing
        // becomes owned.
        assertEquals(ERR + "OnBuyProductResult responseCode NG(1)\n"
                + EV + "\"PaymentTransactionFailed\", \"transaction_id\":\"\"}\n", run(0));
        assertNull(iab.GetOwnedProductOrderID());
    }

    @Test
    public void b3_ownedPurchasesByOrderIdAndConsumed() throws Exception {
        // Purchases placed before connecting are loaded on connect, and each getter looks them up
        // by order ID.
        own("GPA.1", "coin", 1);
        own("GPA.2", "gem", 1);
        connected();
        assertEquals("GPA.1", iab.GetOwnedProductOrderID());
        assertEquals("gem", iab.GetProductID("GPA.2"));
        assertEquals("t-GPA.2", iab.GetPurchaseToken("GPA.2"));
        assertEquals("s-GPA.2", iab.GetSignature("GPA.2"));
        assertEquals("p-GPA.2", iab.GetDeveloperPayload("GPA.2"));
        assertTrue(iab.GetInAppPurchaseData("GPA.2").contains("\"orderId\":\"GPA.2\""));
        // Consuming an unknown ID logs an error and changes nothing; "GPA.1" is removed from the
        // store, so reconnecting does not bring it back.
        iab.ConsumePurchase("GPA.1");
        iab.ConsumePurchase("GPA.9");
        assertEquals(ERR + "consumePurchase unknown orderID : GPA.9\n", run(0));
        assertEquals("GPA.2", iab.GetOwnedProductOrderID());
        iab.connect();
        run(0);
        assertEquals("GPA.2", iab.GetOwnedProductOrderID());
        assertNull(iab.GetProductID("GPA.1"));
    }

    @Test
    public void b4_purchaseStatusLastMatchWinsAndHistory() throws Exception {
        own("GPA.1", "coin", 1);
        own("GPA.2", "gem", 1);
        // Two purchases exist for "coin"; the later one, in state 2, decides the reported status,
        // while a product with no purchase reports 0.
        own("GPA.3", "coin", 2);
        connected();
        iab.getPurchaseStatusByProduct("coin");
        iab.getPurchaseStatusByProduct("none");
        iab.requestPurchaseHistory();
        assertEquals(EV + "\"PurchaseStatusRequest\", \"status\": 2}\n" + EV + "\"PurchaseStatusRequest\", \"status\": 0}\n"
                + EV + "\"HistoryRequestCompleted\"}\n", run(0));
    }

    @Test
    public void b5_failedSetupRetriedAfterDelayNotAfterDestroy() {
        // Setup fails with code 2 and a retry is scheduled: nothing is sent at 999 ms, and the
        // details request completes at 1000 ms.
        BillingClient.setResponseCode(BillingResponseCode.SERVICE_UNAVAILABLE);
        assertEquals(ERR + "onBillingSetupFinished: Connect failed, responseCode: 2\n", connected());
        BillingClient.setResponseCode(BillingResponseCode.OK);
        assertEquals("", run(999));
        assertEquals(COMPLETED + "\n", run(1));
        // After the service is lost and the activity destroyed, no reconnect is attempted, even in
        // 2000 ms.
        BillingClient.loseService();
        run(0);
        ctl.destroy();
        assertEquals("", run(2000));
    }

    @Test
    public void b5_lostClientReportedThenReconnected() {
        connected();
        // Each call made while the client is lost reports on its own, and a reconnect completes
        // 1000 ms later.
        BillingClient.loseService();
        run(0);
        iab.BuyProduct("coin", "");
        iab.OnBuyProductResult(Activity.RESULT_CANCELED, null);
        iab.getPurchaseStatusByProduct("coin");
        String sent = run(0);
        assertTrue(sent.contains(EV + "\"BillingClientIsLost\"}"));
        assertTrue(sent.contains(EV + "\"ProductsRequestInvalid\"}"));
        assertTrue(sent.contains(EV + "\"PurchaseStatusRequest\", \"status\": 0}"));
        assertEquals(COMPLETED + "\n", run(1000));
    }

    @Test
    public void answersNotOkOrWithoutPurchasesFail() throws Exception {
        own("GPA.1", "coin", 1);
        connected();
        // Under a not-OK code every call fails: indexOf and lastIndexOf differ, so
        // ProductsRequestInvalid is sent at least twice, and the failed consume leaves "GPA.1"
        // owned.
        BillingClient.setResponseCode(BillingResponseCode.SERVICE_UNAVAILABLE);
        iab.connect();
        iab.getPurchaseStatusByProduct("coin");
        iab.requestPurchaseHistory();
        iab.ConsumePurchase("GPA.1");
        String sent = run(0);
        String invalid = EV + "\"ProductsRequestInvalid\"}";
        assertNotEquals(sent.indexOf(invalid), sent.lastIndexOf(invalid));
        assertTrue(sent.contains(EV + "\"PurchaseStatusRequest\", \"status\": 0}"));
        assertTrue(sent.contains(EV + "\"HistoryRequestInvalid\"}"));
        assertTrue(sent.contains(ERR + "consumePurchase failed. orderID : GPA.1"));
        assertEquals("GPA.1", iab.GetOwnedProductOrderID());
        // An OK update with a null purchase list is still treated as a failure with an empty
        // transaction_id.
        iab.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), null);
        assertTrue(run(0).endsWith(EV + "\"PaymentTransactionFailed\", \"transaction_id\":\"\"}\n"));
    }
}
