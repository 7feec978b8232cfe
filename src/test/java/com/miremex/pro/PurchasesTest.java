/*
 * Drives the purchase calls of FouraceBridge through the Play Billing classes and the game server,
 * then checks the requests, analytics events and engine messages they cause. Each test starts
 * after gameInitPlugin has run and settled and the Robolectric log has been cleared, so log counts
 * cover only the test's own calls. A flow is paid only when BillingStandIn.payNextFlow was called
 * just before it; otherwise it ends unpaid and its order is cancelled. pay, last and lastOrder
 * read tokens, order ids and payloads back from the newest matching entry.
 */
package com.miremex.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingStandIn;
import com.miremex.pro.example.GameExample;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import app.base.PrefsHelper;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.net.HttpURLConnection;
import java.net.URL;

/** Buy, subscribe, subscription state, restore, finish purchases. */
public class PurchasesTest extends GameCase {
    private static final String COINS = "{\"product\":\"coins_100\",\"scene\":\"shop\"}";
    private static final String VIP = "{\"product\":\"vip_weekly\",\"scene\":\"vip\"}";

    @Before
    public void gameReady() throws Exception {
        FouraceBridge.gameInitPlugin();
        settle();
        ShadowLog.clear();
    }

    /** The order id of the last billing flow. */
    private static String lastOrder() {
        // The flow's log line ends with the profile id, which carries the order id: for
        // "launchBillingFlow coins_100 account A profile O" this returns O. It throws
        // NoSuchElementException when no flow was launched.
        String launch = logs("Billing").stream().filter(m -> m.startsWith("launchBillingFlow")).reduce((a, b) -> b).get();
        return launch.substring(launch.lastIndexOf(' ') + 1);
    }

    /**
     * Engine messages read as "method: payload", and this returns the newest payload, e.g. "[...]"
     * from "paidSuccess: [...]", skipping the name and the two characters of ": ". It throws when
     * there is none.
     */
    private static String last(String method) {
        return engine().stream().filter(m -> m.startsWith(method + ": ")).reduce((a, b) -> b).get()
                .substring(method.length() + 2);
    }

    /** Pays for the product and answers the token of the purchase. */
    private static String pay(boolean subscription) throws Exception {
        // This is set before the call so that the flow this call launches is the one that pays;
        // that flow uses up the flag.
        BillingStandIn.payNextFlow();
        if (subscription) {
            FouraceBridge.doSub(VIP);
        } else {
            FouraceBridge.doPay(COINS);
        }
        settle();
        return new JSONArray(last("paidSuccess")).getJSONObject(0).getString("token");
    }

    /** Lets the flow reach the billing stand-in, whose answer then waits on the main looper. */
    private static void launchFlow(String productInfo) throws InterruptedException {
        FouraceBridge.doPay(productInfo);
        // This runs what is queued so far. The billing answer posted after the flow is logged
        // stays on the main looper until the looper is idled again, which lets the test change the
        // server first.
        shadowOf(Looper.getMainLooper()).idle();
        awaitLog("Billing", "launchBillingFlow");
    }

    @Test
    public void unpaidPurchaseAndSubscriptionAreCancelledAndBadRequestsAnswerPaidError() throws Exception {
        FouraceBridge.doPay(COINS);
        settle();
        String gaid = PrefsHelper.getString(activity, "googleAdvertisement");
        // The create request carries the Sensors distinct id, the stored advertising id, package,
        // product and order_type. Unpaid, the order is then cancelled, and the server answers code
        // 200.
        assertEquals(1, count("GameServer", "POST /pcs?action=create&uid=" + SensorsDataAPI.sharedInstance().getDistinctId()
                + "&gaid=" + gaid + "&package=com.miremex.pro&product_id=coins_100&order_type=inapp"));
        assertEquals(1, count("SensorsData", "track purchase_submit "));
        assertEquals(1, count("SensorsData", "\"purchase_failtype\":\"cancel\""));
        assertEquals(1, count("GameServer", "POST /pcs?action=cancel&order_id=" + lastOrder() + " -> {\"code\":200"));
        FouraceBridge.doSub(VIP);
        settle();
        assertEquals(1, count("GameServer", "&product_id=vip_weekly&order_type=subs"));
        assertEquals(1, count("GameServer", "POST /pcs?action=cancel&order_id=" + lastOrder() + " -> {\"code\":200"));
        assertEquals(2, count("Unity", "paidCancel: "));
        assertFalse(FouraceBridge.getSubsAvailable());

        // An unknown product id gives a paidError naming it. Text that is not JSON gives a
        // paidError carrying org.json's parse message.
        FouraceBridge.doPay("{\"product\":\"gems_999\",\"scene\":\"shop\"}");
        FouraceBridge.doPay("not json");
        settle();
        assertTrue(engine().contains("paidError: gems_999"));
        assertEquals(1, count("Unity", "paidError: Value not of type java.lang.String cannot be converted to JSONObject"));
    }

    @Test
    public void paidPurchaseIsVerifiedAndItsRevenueReported() throws Exception {
        String token = pay(false);
        String gaid = PrefsHelper.getString(activity, "googleAdvertisement");
        assertEquals(1, count("GameServer", "POST /pcs?action=verify&order_id=" + lastOrder() + "&uid="
                + SensorsDataAPI.sharedInstance().getDistinctId() + "&gaid=" + gaid));
        assertEquals("[{\"token\":\"" + token + "\",\"product\":\"coins_100\",\"order_type\":\"inapp\"}]", last("paidSuccess"));
        assertEquals(1, count("SensorsData", "track purchase_success "));
        assertTrue(logs("Facebook").contains("logPurchase 0.99 USD coins_100"));
        // GameAnalytics takes the amount in cents, so the 0.99 USD price is reported as 99.
        assertTrue(logs("GameAnalytics").contains("addBusinessEvent USD 99 100 Coins coins_100 shop"));
        assertTrue(logs("Adjust").contains("trackEvent adjust-revenue-token revenue 0.99 USD"));
    }

    @Test
    public void serverAnswersOtherThanSuccessReachTheGame() throws Exception {
        BillingStandIn.payNextFlow();
        launchFlow(COINS);
        // The order is cancelled on the server while the paid answer still waits. The server's
        // reply to the later verification then reaches the game as paidCancel.
        HttpURLConnection cancel = (HttpURLConnection) new URL(RewardedSDK.getInstance().getBaseURL()
                + "/pcs?action=cancel&order_id=" + lastOrder()).openConnection();
        cancel.setRequestMethod("POST");
        assertEquals(200, cancel.getResponseCode());
        settle();
        assertEquals(1, count("Unity", "paidCancel: "));

        ShadowLog.clear();
        BillingStandIn.payNextFlow();
        launchFlow(COINS);
        // The restarted server is expected not to know the pending order, so verifying it answers
        // "order not found".
        server.stop();
        server = GameExample.startServer();
        settle();
        assertEquals("order not found", last("paidError"));

        ShadowLog.clear();
        server.stop();
        // With the server down, the create request fails. The game gets the connection error, and
        // no billing flow is launched.
        FouraceBridge.doPay(COINS);
        settle();
        server = GameExample.startServer();
        assertTrue(last("paidError").contains("Connection refused"));
        assertEquals(0, count("Billing", "launchBillingFlow"));
    }

    @Test
    public void paidSubscriptionIsAvailable() throws Exception {
        pay(true);
        assertEquals(1, count("GameServer", "&product_id=vip_weekly&order_type=subs&token="));
        assertEquals("true", last("subsAvailable"));
        assertTrue(Long.parseLong(last("startTime")) > 0);
        assertEquals("[{\"productId\":\"vip_weekly\",\"subsAvailable\":true}]", last("subsAvailableArray"));
        assertTrue(FouraceBridge.getSubsAvailable());
        assertTrue(FouraceBridge.getSubsAvailable("vip_weekly"));
        assertFalse(FouraceBridge.getSubsAvailable("vip_monthly"));
    }

    @Test
    public void subscriptionStateIsRefreshedOnResume() throws Exception {
        pay(true);
        ShadowLog.clear();
        // Resuming queries owned subscriptions again. The still unacknowledged vip_weekly purchase
        // keeps subsAvailable true and is expected to go to verify_list and come back as
        // incompleteList.
        RewardedSDK.getInstance().onResume();
        settle();
        assertEquals(1, count("Billing", "queryPurchases subs"));
        assertEquals("true", last("subsAvailable"));
        assertEquals(1, count("GameServer", "POST /pcs?action=verify_list"));
        assertEquals(1, count("Unity", "incompleteList: [{\"token\""));
    }

    @Test
    public void restoreSendsOwnedPurchasesToVerifyListAndProductsAgain() throws Exception {
        String token = pay(false);
        String order = lastOrder();
        ShadowLog.clear();
        // Restoring lists the unconsumed coins purchase with its token, product, order id, uid and
        // order_type, then sends the product and subscription lists again.
        FouraceBridge.queryIncomplete();
        settle();
        assertEquals("[{\"token\":\"" + token + "\",\"product_id\":\"coins_100\",\"order_id\":\"" + order + "\",\"uid\":\""
                + SensorsDataAPI.sharedInstance().getDistinctId() + "\",\"order_type\":\"inapp\"}]", last("incompleteList"));
        assertEquals(1, count("Unity", "productList: "));
        assertEquals(1, count("Unity", "subList: "));
    }

    @Test
    public void finishedPurchasesAreConsumedAndAcknowledged() throws Exception {
        String coins = pay(false);
        String vip = pay(true);
        ShadowLog.clear();
        FouraceBridge.purchaseComplete("[{\"order_type\":\"inapp\",\"token\":\"" + coins + "\"},"
                + "{\"order_type\":\"subs\",\"token\":\"" + vip + "\"}]");
        settle();
        assertTrue(logs("Billing").contains("consume " + coins));
        assertTrue(logs("Billing").contains("acknowledgePurchase " + vip));
        // The consumed purchase is no longer owned and the subscription is acknowledged, so no
        // verify_list request is expected, while the owned subscription still keeps subsAvailable
        // true.
        FouraceBridge.queryIncomplete();
        settle();
        assertEquals(0, count("GameServer", "verify_list"));
        assertEquals("true", last("subsAvailable"));
    }
}
