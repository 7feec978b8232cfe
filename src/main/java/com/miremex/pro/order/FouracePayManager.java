/*
 * Runs in-app purchases and subscriptions through the Play Billing library and a backend reached
 * at RewardedSDK's base URL, and reports each step to the game engine as EngineBridge messages. A
 * purchase starts when getProduct or doSub parses the engine's JSON and queries the SKU details.
 * createOrder then asks the backend for an order id, stores it on the billing flow as the profile
 * id and launches the flow. The purchases listener built in init passes the result to verifyOrder,
 * which reports paidSuccess, refreshes subscription state and logs revenue. doCheck and the
 * ITEM_ALREADY_OWNED path run checkHistory, which batches unfinished purchases for verifyList, and
 * completePurchase later acknowledges or consumes the returned tokens. init must run first,
 * because the other entry points use the billing client and activity it sets.
 */
package com.miremex.pro.order;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.facebook.appevents.AppEventsLogger;
import com.miremex.pro.RewardedSDK;
import com.miremex.pro.model.ConfigurationModel;
import com.gameanalytics.sdk.GameAnalytics;
import com.google.gson.Gson;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import app.analytics.EngineBridge;
import app.analytics.ExecutorHolder;
import app.analytics.MainHandler;
import app.analytics.SdkKeys;
import analytics.const_.GameAnalyticsTracker;
import analytics.const_.SensorsEventReporter;
import app.base.LogHelper;
import app.base.PrefsHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance whose fields are written from billing callbacks, from tasks on the
 * ExecutorHolder executor (createOrder sets orderId there) and from the main handler (the
 * purchasing reset).
 */
public class FouracePayManager {
    private static final String TAG = "FouracePayManager";
    /**
     * Created lazily by getInstance on first use and kept for the life of the process.
     */
    private static FouracePayManager instance;
 
    /**
     * Built once in init, so any method that touches it needs init to have run; the public entry
     * points check initSuccess for that reason.
     */
    private BillingClient mBillingClient;
    private Activity activity;
    private AppEventsLogger logger;
    /**
     * Order id returned by the backend in the most recent createOrder; the purchases listener
     * builds its cancel URL from it. It starts empty, so a cancel before any order was created
     * sends an empty order_id.
     */
    private String orderId = "";
    /**
     * Written only by getSubState; with several subscriptions in the store's list it ends up
     * holding the state of the last entry processed.
     */
    private boolean subsAvailable = false;
    private boolean initSuccess = false;
    /**
     * Set to true once SKU details arrive for a purchase, and cleared one second after the
     * purchases listener handles the result; backAndGetSubStatus does nothing while it is set.
     */
    private boolean purchasing = false;
    /**
     * The "scene" value from the engine's purchase JSON, attached to the analytics events in
     * reportEvent and to the GameAnalytics business event.
     */
    private String purchaseScene = "";
    /**
     * SKU details of the product most recently chosen for purchase; reportEvent needs it, and
     * logPurchaseSuccess falls back to it when its own query gives nothing.
     */
    private SkuDetails details;
    /**
     * Product ids of the subscriptions that getSubState last saw as auto-renewing;
     * subsAvailable(String) looks ids up here, and it is fully cleared only when the store reports
     * no subscriptions at all.
     */
    private final ArrayList<String> subIDs = new ArrayList<>();

    private FouracePayManager(){ }

    /**
     * Lazily creates the single instance on first call.
     */
    public static FouracePayManager getInstance() {
        if (instance == null)
            instance = new FouracePayManager();
        return instance;
    }

    /**
     * Keeps the activity for the billing flow and preferences, creates the Facebook purchase
     * logger, builds the billing client with the purchases listener, and then loads subscription
     * state and the product lists once the client is connected.
     */
    public void init(Activity activity) {
        this.activity = activity;
        logger = AppEventsLogger.newLogger(activity);
        // Receives the outcome of every billing flow started by createOrder; each branch tells the
        // engine the result and, except for OK, cancels the backend order.
        PurchasesUpdatedListener purchasesUpdatedListener = (response, purchases) -> {
            LogHelper.getInstance().error(TAG, "response==" + response.getResponseCode());
            // Built when the callback runs, so it carries the orderId that createOrder stored for
            // the flow that just finished.
            String cancelUrl = RewardedSDK.getInstance().getBaseURL() + "/pcs?action=cancel&order_id=" + orderId;
            switch (response.getResponseCode()) {
                case BillingClient.BillingResponseCode.OK:
                    // A null purchase list with OK carries nothing to verify, so no event or
                    // server call follows.
                    if(purchases == null){
                        return;
                    }
                    // Each purchased item is sent to the backend for verification; the engine
                    // hears paidSuccess only after that verification.
                    handlePayment(purchases);
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    // The store already holds this item, so the new order is treated as cancelled:
                    // the engine gets paidCancel and the backend order is cancelled on the
                    // executor.
                    reportEvent("purchase_fail", "item_already_owned");
                    EngineBridge.getInstance().sendToEngine("paidCancel", "");
                    ExecutorHolder.getInstance().getExecutor().execute(() -> cancelOrder(cancelUrl));
                    // 未验证的订单进行补发
                    checkHistory(false);
                    break;
                default:
                    // A user cancel is reported with fail type "cancel"; any other code is
                    // reported as the debug message plus the code, for example "<message>::6".
                    if(response.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
                        reportEvent("purchase_fail", "cancel");
                    }else {
                        reportEvent("purchase_fail", response.getDebugMessage() + "::" + response.getResponseCode());
                    }
                    // cancel
                    EngineBridge.getInstance().sendToEngine("paidCancel", "");
                    // The cancel request runs on the executor because it does network I/O; its
                    // outcome is only logged.
                    ExecutorHolder.getInstance().getExecutor().execute(() -> cancelOrder(cancelUrl));
                    break;
            }
            // Clears the flag on the main thread one second later, so a backAndGetSubStatus call
            // made as the purchase screen closes still skips.
            MainHandler.getHandler().postDelayed(() -> {
                purchasing = false;
            }, 1000);
        };
        // Set before the client is built; the public entry points read it as the sign that
        // mBillingClient exists.
        initSuccess = true;
        mBillingClient = BillingClient.newBuilder(activity).setListener(purchasesUpdatedListener)
                .enablePendingPurchases().build();

        // When the client is not yet connected, connect first; the setup callback loads
        // subscription state and product lists without checking the result code.
        if(mBillingClient.isReady()){
            getSubState(false);
            getProducts();
        }else {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() { }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    getSubState(false);
                    getProducts();
                }
            });
        }
    }

    /**
     * Returns the flag cached by the last getSubState; it does not query the store.
     */
    public boolean subsAvailable() {
        return subsAvailable;
    }

    /**
     * 判断指定sku是否有效
     */
    public boolean subsAvailable(String productId) {
        // An empty or null id is never an active subscription.
        if (TextUtils.isEmpty(productId))
            return false;
        LogHelper.getInstance().error(TAG, "subsAvailable::" + productId);

        // Both the global flag and membership of the id in subIDs are required, so an id listed
        // while the last processed subscription was not renewing still returns false.
        if (!subsAvailable)
            return false;

        return subIDs.contains(productId);
    }

    /**
     * 获取商品
     */
    public void getProduct(String productInfo) {
        // Expects the engine's JSON, for example {"product":"coins_100","scene":"shop"}; a missing
        // key throws JSONException, which is reported to the engine as paidError with its message.
        try {
            JSONObject object = new JSONObject(productInfo);
            String product = object.getString("product");
            // The scene is stored even when init has not run and the method returns right after.
            purchaseScene = object.getString("scene");
            if (!initSuccess)
                return;
            // Connects on demand; a failed setup or a disconnect reports paidError with the
            // product id so the engine can leave its waiting state.
            if (!mBillingClient.isReady()) {
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        EngineBridge.getInstance().sendToEngine("paidError", "BillingServiceDisconnected::"+product);
                    }

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            doQuery(product);
                        } else {
                            EngineBridge.getInstance().sendToEngine("paidError", "billingResult::"+product);
                        }
                    }
                });
            } else {
                // Already connected, so the in-app SKU query starts at once.
                doQuery(product);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            EngineBridge.getInstance().sendToEngine("paidError", e.getMessage());
        }
    }

    /**
     * 进行补发检测
     */
    public void doCheck() {
        // Does nothing until init has built the client.
        if (!initSuccess)
            return;
        if(mBillingClient.isReady()) {
            // True also reloads the product lists after the purchase checks are queued.
            checkHistory(true);
        }else {
            // The setup callback runs checkHistory without checking the result code.
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    checkHistory(true);
                }

                @Override
                public void onBillingServiceDisconnected() { }
            });
        }
    }

    /**
     * 订阅商品
     */
    public void doSub(String productInfo) {
        // Unlike getProduct, the init check comes before parsing, so neither the scene nor an
        // error is recorded when init has not run.
        if (!initSuccess)
            return;
        try {
            JSONObject object = new JSONObject(productInfo);
            // The product id is parsed here only for the error messages; doQueryAndSub receives
            // the whole JSON and parses it again.
            String product = object.getString("product");
            purchaseScene = object.getString("scene");
            if (mBillingClient.isReady()) {
                doQueryAndSub(productInfo);
            } else {
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            doQueryAndSub(productInfo);
                        } else {
                            EngineBridge.getInstance().sendToEngine("paidError", "billingResult::"+product);
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        EngineBridge.getInstance().sendToEngine("paidError", "BillingServiceDisconnected::"+product);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
            EngineBridge.getInstance().sendToEngine("paidError", e.getMessage());
        }
    }

    /**
     * 合并商品查询
     * 该方法会在初始化时进行调用
     */
    public void getProducts() {
        // Without a pay model in the configuration there are no ids to query, so nothing is sent
        // to the engine.
        ConfigurationModel.GooglePayModel payModel = ConfigurationModel.getConfig().getGooglePayModel();
        if (payModel == null)
            return;
        // Called from init and from checkHistory(true); only a successful setup leads to the
        // query.
        if (!mBillingClient.isReady()) {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() { }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        doQuery(payModel);
                    }
                }
            });
        } else {
            doQuery(payModel);
        }
    }

    /**
     * 通知订单完成补发
     */
    public void completePurchase(String tokens) {
        // Takes tokens the engine sends back after verification and finishes them in the store;
        // does nothing before init.
        if (!initSuccess)
            return;
        try {
            // Expects a JSON array such as
            // [{"order_type":"subs","token":"t1"},{"order_type":"inapp","token":"t2"}], which
            // acknowledges t1 and consumes t2.
            JSONArray array = new JSONArray(tokens);

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = (JSONObject) array.get(i);
                String orderType = object.getString("order_type");
                String token = object.getString("token");
                // Subscriptions are acknowledged, which keeps them owned; every other order_type
                // is consumed, which lets the in-app item be bought again.
                if ("subs".equals(orderType)) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(token)
                                    .build();
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                            response -> {
                                // The acknowledge result is only logged; nothing is reported to
                                // the engine.
                                LogHelper.getInstance().error(TAG,"acknowledgePurchase==" + response.getResponseCode());
                            });
                } else {
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(token)
                                    .build();
                    // The consume result is only logged as well.
                    ConsumeResponseListener listener = (billingResult, outToken) -> LogHelper.getInstance().error(TAG,"consumeAsync==" + billingResult.getResponseCode());
                    mBillingClient.consumeAsync(consumeParams, listener);
                }
            }
        } catch (Exception e) {
            // A malformed element or non-object entry throws out of the loop, so tokens after it
            // in the array are not processed.
            e.printStackTrace();
        }
    }

    /**
     * 检测订阅状态，购买进行中时跳过
     */
    public void backAndGetSubStatus() {
        // Refreshes subscription state, typically when the app returns to the foreground, and
        // skips while a purchase is in progress so it does not interfere with the pending flow.
        if (!initSuccess)
            return;
        if (purchasing)
            return;

        if (mBillingClient.isReady()) {
            getSubState(false);
        } else {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() { }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    getSubState(false);
                }
            });
        }
    }

    /**
     * 订阅状态检测
     */
    private void getSubState(boolean paySuccess) {
        // Queries owned subscriptions and pushes their state to the engine; paySuccess is true
        // only when called from verifyOrder, which has just verified the purchase itself.
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
                        int ret = billingResult.getResponseCode();
                        if (ret == BillingClient.BillingResponseCode.OK) {
                            // With no subscriptions owned, the flag and the id list are reset and
                            // the engine hears "false".
                            if (purchasesList.isEmpty()) {
                                EngineBridge.getInstance().sendToEngine("subsAvailable", "false");
                                subsAvailable = false;
                                subIDs.clear();
                            } else {
                                // Outside a fresh verified payment, the list also goes to
                                // handlePurchase so unacknowledged subscriptions are sent to
                                // verify_list.
                                if (!paySuccess)
                                    handlePurchase(purchasesList);
                                try {
                                    JSONArray array = new JSONArray();
                                    for (Purchase purchase : purchasesList) {
                                        JSONObject subState = new JSONObject();
                                        String originalJson = purchase.getOriginalJson();
                                        JSONObject purchaseJson = new JSONObject(originalJson);
                                        // Only the first product id of each purchase is used.
                                        String productId = purchase.getSkus().get(0);
                                        subState.put("productId", productId);
                                        // The purchase's autoRenewing field decides whether the
                                        // subscription counts as active.
                                        boolean storeSubAvailable = purchaseJson.getBoolean("autoRenewing");
                                        long purchaseState = purchaseJson.getInt("purchaseState");

                                        // An active subscription adds its id, tells the engine
                                        // "true" and sends the purchase time as a millisecond
                                        // epoch value.
                                        if (storeSubAvailable) {
                                            subState.put("subsAvailable", true);
                                            subIDs.add(productId);
                                            EngineBridge.getInstance().sendToEngine("subsAvailable", "true");
                                            // 发送订阅开始时间
                                            long purchaseTime = purchaseJson.getLong("purchaseTime");
                                            EngineBridge.getInstance().sendToEngine("startTime", "" + purchaseTime);
                                            subsAvailable = true;
                                        } else {
                                            subState.put("subsAvailable", false);
                                            subIDs.remove(productId);
                                            EngineBridge.getInstance().sendToEngine("subsAvailable", "false");
                                            // Subs are no longer available.
                                            LogHelper.getInstance().error(TAG,"No Subs");
                                            subsAvailable = false;
                                        }
                                        array.put(subState);
                                    }
                                    // Sends one entry per purchase, for example
                                    // [{"productId":"vip_week","subsAvailable":true}].
                                    EngineBridge.getInstance().sendToEngine("subsAvailableArray", array.toString());
                                } catch (JSONException e) {
                                    // A purchase JSON that fails to parse marks subscriptions
                                    // unavailable and skips the array message.
                                    subsAvailable = false;
                                    EngineBridge.getInstance().sendToEngine("subsAvailable", "false");
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // Any failed query is treated as no active subscription.
                            subsAvailable = false;
                            LogHelper.getInstance().error(TAG,"responseCode==" + ret);
                            EngineBridge.getInstance().sendToEngine("subsAvailable", "false");
                        }
                    }
                });
    }

    /**
     * 补发检测
     */
    private void checkHistory(boolean checkSubs) {
        // Both queries are asynchronous, so the in-app and the subscription results can arrive in
        // either order.
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                (billingResult, list) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Consumed in-app purchases no longer appear here, so the list holds only
                        // items that completePurchase has not finished yet.
                        if(!list.isEmpty()) {
                            handlePurchase(list);
                        }
                    }
                });
        // Also gathers unacknowledged subscriptions, since getSubState(false) passes them to
        // handlePurchase.
        getSubState(false);
        if (checkSubs) {
            getProducts();
        }
    }

    /**
     * Subscription path: queries the product as SUBS, creates the backend order, then launches the
     * flow; unlike doQuery it sends no purchase_submit event.
     */
    private void doQueryAndSub(String productInfo) {
        try {
            JSONObject object = new JSONObject(productInfo);
            String product = object.getString("product");
            purchaseScene = object.getString("scene");
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            List<String> skus = new ArrayList<>();
            skus.add(product);
            params.setSkusList(skus).setType(BillingClient.SkuType.SUBS);
            mBillingClient.querySkuDetailsAsync(params.build(),
                    (billingResult, skuList) -> {
                        // A null list or a non-OK code sends paidError with an empty message,
                        // while an empty list sends paidError with the product id.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuList != null) {
                            if (skuList.size() != 0){
                                // Set here so backAndGetSubStatus waits until the purchases
                                // listener has handled the flow.
                                purchasing = true;
                                details = skuList.get(0);
                                LogHelper.getInstance().error(TAG,"subJson==" + details.getOriginalJson());
                                // 订阅
                                String distinctId = SensorsDataAPI.sharedInstance().getDistinctId();
                                String gaid = PrefsHelper.getString(activity, SdkKeys.googleAdvertisementKey, orderId);
                                BillingFlowParams.Builder billingFlowParams = BillingFlowParams
                                        .newBuilder()
                                        .setSkuDetails(details)
                                        .setObfuscatedAccountId(distinctId);
                                // Describes the order to the backend in the query string, for
                                // example
                                // ...&product_id=vip_week&order_type=subs&micros=4990000&currency=USD.
                                String url = RewardedSDK.getInstance().getBaseURL() + "/pcs?action=create&uid=" + distinctId + "&gaid=" + gaid + "&package=" + activity.getPackageName()
                                        + "&product_id=" + details.getSku() + "&order_type=" + details.getType() + "&title=" + details.getTitle() + "&price=" + details.getPrice()
                                        + "&micros=" + details.getPriceAmountMicros() + "&currency=" + details.getPriceCurrencyCode();
                                // Runs on the executor because createOrder does network I/O; the
                                // flow is launched only after the backend returns an order id.
                                ExecutorHolder.getInstance().getExecutor().execute(() -> createOrder(url, billingFlowParams));
                            } else {
                                EngineBridge.getInstance().sendToEngine("paidError", product);
                            }
                        }else{
                            LogHelper.getInstance().error(TAG,"code != 0");
                            EngineBridge.getInstance().sendToEngine("paidError", "");
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            EngineBridge.getInstance().sendToEngine("paidError", e.getMessage());
        }
    }

    /**
     * In-app path: queries a single product as INAPP, stores its details and hands the order to
     * createOrder.
     */
    private void doQuery(String product) {
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(product);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(), (billingResult, list) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                // The store does not know the id, so the engine gets paidError with the product
                // id.
                if(list.size() == 0){
                    // 没有商品
                    LogHelper.getInstance().error(TAG,"size == 0");
                    EngineBridge.getInstance().sendToEngine("paidError", product);
                    return;
                }
                // Marks a purchase as in progress and keeps the details for reportEvent and
                // logPurchaseSuccess.
                purchasing = true;
                details = list.get(0);
                LogHelper.getInstance().error(TAG,"inappJson==" + details.getOriginalJson());
                String distinctId = SensorsDataAPI.sharedInstance().getDistinctId();
                String gaid = PrefsHelper.getString(activity, SdkKeys.googleAdvertisementKey, orderId);
                BillingFlowParams.Builder billingFlowParams = BillingFlowParams
                        .newBuilder()
                        .setSkuDetails(details)
                        .setObfuscatedAccountId(distinctId);
                // Same order description as the subscription path, with order_type taken from the
                // SKU details.
                String url = RewardedSDK.getInstance().getBaseURL() + "/pcs?action=create&uid=" + distinctId + "&gaid=" + gaid + "&package=" + activity.getPackageName()
                        + "&product_id=" + details.getSku() + "&order_type=" + details.getType() + "&title=" + details.getTitle() + "&price=" + details.getPrice()
                        + "&micros=" + details.getPriceAmountMicros() + "&currency=" + details.getPriceCurrencyCode();
                ExecutorHolder.getInstance().getExecutor().execute(() -> createOrder(url, billingFlowParams));
                // Reported after the order task is queued and uses the details just stored.
                reportEvent("purchase_submit", "");
            } else {
                // Any failed query reports paidError with the product id; the code is only logged.
                LogHelper.getInstance().error(TAG, "code == " + billingResult.getResponseCode());
                EngineBridge.getInstance().sendToEngine("paidError", product);
            }
        });
    }

    /**
     * Loads the configured in-app and subscription catalogs with two independent queries; each is
     * skipped when its id array is null or empty.
     */
    private void doQuery(ConfigurationModel.GooglePayModel payModel) {
        String[] inAppIDs = payModel.getProductIDs();
        if (inAppIDs != null && inAppIDs.length != 0) {
            List<String> skuList = Arrays.asList(inAppIDs);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            mBillingClient.querySkuDetailsAsync(params.build(), (billingResult, list) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    // An empty result sends nothing, so the engine keeps whatever list it had.
                    if(list.isEmpty()){
                        return;
                    }
                    Gson gson = new Gson();
                    List<Object> jsonObjects = new ArrayList<>();
                    for (SkuDetails skuDetails: list) {
                        // The Gson round trip turns each SKU JSON string into a generic map, so
                        // the output is one JSON array of product objects, for example
                        // [{"productId":"coins_100",...}].
                        Object o = gson.fromJson(skuDetails.getOriginalJson(), Object.class);
                        jsonObjects.add(o);
                    }
                    String json = gson.toJson(jsonObjects);
                    // In-app catalog for the engine's store.
                    EngineBridge.getInstance().sendToEngine("productList", json);
                    LogHelper.getInstance().error(TAG,"doQuery==" + json);
                }else {
                    LogHelper.getInstance().error(TAG,"code != OK");
                }
            });
        }
        String[] subIDs = payModel.getSubIDs();
        if (subIDs != null && subIDs.length != 0) {
            List<String> skuList = Arrays.asList(subIDs);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
            mBillingClient.querySkuDetailsAsync(params.build(), (billingResult, list) -> {
                // This callback checks for a null list before the result code, so a null list with
                // an error code is not logged.
                if(list == null){
                    return;
                }
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if(list.isEmpty()){
                        return;
                    }
                    Gson gson = new Gson();
                    List<Object> jsonObjects = new ArrayList<>();
                    for (SkuDetails skuDetails: list) {
                        Object o = gson.fromJson(skuDetails.getOriginalJson(), Object.class);
                        jsonObjects.add(o);
                    }
                    String subListJson = gson.toJson(jsonObjects);
                    // Subscription catalog for the engine's store.
                    EngineBridge.getInstance().sendToEngine("subList", subListJson);
                    LogHelper.getInstance().error(TAG, "subListJson==" + subListJson);
                }else {
                    LogHelper.getInstance().error(TAG, "code==" + billingResult.getResponseCode() + ", size==" + list.size());
                }
            });
        }
    }

    /**
     * Builds one verify_list batch from restored purchases and sends it to the backend on the
     * executor.
     */
    private void handlePurchase(List<Purchase> purchaseList) {
        JSONArray array = new JSONArray();
        // Falls back to "0000" when no advertising id has been saved.
        String gaid = PrefsHelper.getString(activity, SdkKeys.googleAdvertisementKey, "0000");
        for (Purchase purchase : purchaseList) {
            // Pending or unspecified purchases are not sent.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if(purchase.getSkus().isEmpty()){
                    return;
                }
                // The account identifiers carry what createOrder set on the flow: the profile id
                // is the backend order id and the account id is the analytics distinct id.
                AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                if(accountIdentifiers == null){
                    return;
                }
                try {
                    String orderId = accountIdentifiers.getObfuscatedProfileId();
                    String uid = accountIdentifiers.getObfuscatedAccountId();
                    String originalJson = purchase.getOriginalJson();
                    String product = purchase.getSkus().get(0);
                    LogHelper.getInstance().error(TAG,"handlePurchase==" + originalJson);

                    String token = purchase.getPurchaseToken();
                    JSONObject object = new JSONObject();
                    object.put("token", token);
                    object.put("product_id", product);
                    object.put("order_id", orderId);
                    object.put("uid", uid);
                    // A purchase whose JSON contains autoRenewing is treated as a subscription and
                    // sent only while unacknowledged; in-app items are always sent, since they
                    // stay in the query results until completePurchase consumes them.
                    if (originalJson.contains("autoRenewing")) {
                        if (!purchase.isAcknowledged()) {
                            object.put("order_type", "subs");
                            array.put(object);
                        }
                    } else {
                        object.put("order_type", "inapp");
                        array.put(object);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // An empty batch makes no request.
        if(array.length() != 0){
            String order = array.toString();
            // The body is the JSON array, for example
            // [{"token":"...","product_id":"coins_100","order_id":"...","uid":"...","order_type":"inapp"}].
            String url = RewardedSDK.getInstance().getBaseURL() + "/pcs?action=verify_list&gaid=" + gaid + "&package=" + activity.getPackageName();
            ExecutorHolder.getInstance().getExecutor().execute(() -> verifyList(url, order));

        }
    }

    /**
     * Verifies each purchase from a just-finished flow with its own verify request.
     */
    private void handlePayment(List<Purchase> purchaseList) {
        for (Purchase purchase : purchaseList) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if(purchase.getSkus().isEmpty()){
                    return;
                }
                AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                if(accountIdentifiers == null){
                    return;
                }
                try {
                    String orderId = accountIdentifiers.getObfuscatedProfileId();
                    // The saved advertising id, or the order id when none is stored.
                    String gaid = PrefsHelper.getString(activity, SdkKeys.googleAdvertisementKey, orderId);
                    String uid = accountIdentifiers.getObfuscatedAccountId();
                    String originalJson = purchase.getOriginalJson();
                    String product = purchase.getSkus().get(0);
                    LogHelper.getInstance().error(TAG,"handlePayment==" + purchase.getOriginalJson());

                    String token = purchase.getPurchaseToken();
                    JSONObject object = new JSONObject();
                    object.put("token", token);
                    object.put("product", product);
                    // An acknowledged subscription needs no verification, so it produces no
                    // request and no engine message.
                    if (originalJson.contains("autoRenewing")) {
                        if (!purchase.isAcknowledged()) {
                            object.put("order_type", "subs");
                            JSONArray array = new JSONArray();
                            array.put(object);
                            // This one-element array is not posted; verifyOrder forwards it to the
                            // engine as the paidSuccess payload.
                            String order = array.toString();
                            // All verification data goes in the query string, including the
                            // purchase token and the backend order id read back from the profile
                            // id.
                            String url = RewardedSDK.getInstance().getBaseURL() + "/pcs?action=verify&order_id=" + orderId + "&uid=" + uid + "&gaid=" + gaid + "&package=" + activity.getPackageName() + "&product_id=" + product
                                        + "&order_type=subs&token=" + token;
                            ExecutorHolder.getInstance().getExecutor().execute(() -> verifyOrder(url, order));
                        }
                    } else {
                        object.put("order_type", "inapp");
                        JSONArray array = new JSONArray();
                        array.put(object);
                        String order = array.toString();
                        // Same request for in-app items with order_type=inapp.
                        String url = RewardedSDK.getInstance().getBaseURL() + "/pcs?action=verify&order_id=" + orderId + "&uid=" + uid + "&gaid=" + gaid + "&package=" + activity.getPackageName() + "&product_id=" + product
                                + "&order_type=inapp&token=" + token;
                        ExecutorHolder.getInstance().getExecutor().execute(() -> verifyOrder(url, order));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts the order description to the backend and, on success, launches the billing flow with
     * the returned order id; runs on the executor thread.
     */
    private void createOrder(String url, BillingFlowParams.Builder flowParamsBuilder) {
        LogHelper.getInstance().error(TAG,"createOrder::" + url);
        InputStream is = null;
        BufferedReader br = null;
        String result = null;
        try {
            URL u = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            connection.setReadTimeout(30 * 1000);
            connection.setRequestMethod("POST");
            int code = connection.getResponseCode();
            // Error responses are read from the error stream so their body can still be logged.
            if (code == 200) {
                // 正常响应，拿到输入流
                is = connection.getInputStream();
            } else {
                // 非正常响应拿到错误流
                is = connection.getErrorStream();
            }
            // 封装读取流
            br = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
            String temp = null;
            while (null != (temp = br.readLine())) {
                sb.append(temp);
            }
            result = sb.toString();
            int responseCode = connection.getResponseCode();
            // Only HTTP 200 is parsed; other statuses are logged and nothing reaches the engine.
            if(responseCode == 200){
                JSONObject jsonObject = new JSONObject(result);
                // Expects a body like {"code":200,"data":{"order_id":"abc"}}; a missing code reads
                // as 0 and goes to the error branch.
                int serverCode = jsonObject.optInt("code");
                if(serverCode == 200){
                    JSONObject data = jsonObject.optJSONObject("data");
                    // A success without a data object launches nothing and sends nothing to the
                    // engine.
                    if(data != null){
                        // Stored before the launch so the purchases listener's cancel URL names
                        // this order.
                        orderId = data.optString("order_id");
                        // The order id rides on the flow so it comes back in the purchase's
                        // account identifiers, where handlePayment and handlePurchase read it.
                        flowParamsBuilder.setObfuscatedProfileId(orderId);
                        BillingFlowParams billingFlowParams = flowParamsBuilder.build();
                        BillingResult billingResult = mBillingClient.launchBillingFlow(activity, billingFlowParams);
                        int billingCode = billingResult.getResponseCode();
                        // The launch result is only logged.
                        LogHelper.getInstance().debug( TAG, "orderId::" + orderId + ",result billingCode==" + billingCode);
                    }
                }else {
                    // 创建订单的错误信息
                    String message = jsonObject.optString("message");
                    // The backend's message goes to the engine as paidError.
                    EngineBridge.getInstance().sendToEngine("paidError", message);
                }
            }
            LogHelper.getInstance().error(TAG,"create order result = " + result);
        }catch (Exception e){
            // A network or JSON failure is sent to the engine and tracked as create_order_error.
            EngineBridge.getInstance().sendToEngine("paidError", e.getMessage());
            e.printStackTrace();
            HashMap<String, Object> value = new HashMap<>();
            value.put("error_msg", e.getMessage());
            SensorsEventReporter.getInstance().track("create_order_error", value);
        }finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Tells the backend an order was abandoned; the response and any error are only logged, and
     * the engine is not told anything here.
     */
    private void cancelOrder(String url) {
        LogHelper.getInstance().error(TAG,"cancelOrder::" + url);
        InputStream is = null;
        BufferedReader br = null;
        String result = null;
        try {
            URL u = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            connection.setReadTimeout(30 * 1000);
            connection.setRequestMethod("POST");
            int code = connection.getResponseCode();
            if (code == 200) {
                // 正常响应，拿到输入流
                is = connection.getInputStream();
            } else {
                // 非正常响应拿到错误流
                is = connection.getErrorStream();
            }
            // 封装读取流
            br = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
            String temp = null;
            while (null != (temp = br.readLine())) {
                sb.append(temp);
            }
            result = sb.toString();
            LogHelper.getInstance().error(TAG,"cancelOrder::" + result);
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Confirms one purchase with the backend; on success it tells the engine, refreshes
     * subscription state without resending purchases and logs revenue for the product the backend
     * names.
     */
    private void verifyOrder(String url, String order) {
        LogHelper.getInstance().error(TAG,"verifyOrder::" + url);
        InputStream is = null;
        BufferedReader br = null;
        String result = null;
        try {
            URL u = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            connection.setReadTimeout(30 * 1000);
            connection.setRequestMethod("POST");
            int code = connection.getResponseCode();
            if (code == 200) {
                // 正常响应，拿到输入流
                is = connection.getInputStream();
            } else {
                // 非正常响应拿到错误流
                is = connection.getErrorStream();
            }
            // 封装读取流
            br = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
            String temp = null;
            while (null != (temp = br.readLine())) {
                sb.append(temp);
            }
            result = sb.toString();
            LogHelper.getInstance().error(TAG,"verify order result = " + result);
            // Expects {"code":200,"data":{"product_id":"..."}}; getInt throws when code is
            // missing, which ends in the catch and a paidError.
            if(connection.getResponseCode() == 200){
                JSONObject jsonObject = new JSONObject(result);
                int serverCode = jsonObject.getInt("code");
                if(serverCode == 200){
                    JSONObject data = jsonObject.optJSONObject("data");
                    if(data != null){
                        String productId = data.optString("product_id");
                        reportEvent("purchase_success", "");
                        EngineBridge.getInstance().sendToEngine("paidSuccess", order);
                        // True keeps getSubState from passing the just-verified subscription to
                        // handlePurchase a second time.
                        getSubState(true);
                        logPurchaseSuccess(productId);
                    }
                }else {
                    String message = jsonObject.optString("message");
                    // Server code 40009 turns into paidCancel; any other non-200 server code sends
                    // the backend's message as paidError.
                    if (serverCode == 40009) {
                        EngineBridge.getInstance().sendToEngine("paidCancel", "");
                    } else {
                        EngineBridge.getInstance().sendToEngine("paidError", message);
                    }
                }
            }else {
                // 其他错误
                EngineBridge.getInstance().sendToEngine("paidError", result);
            }
        }catch (Exception e){
            // Failures also go to analytics as verify_order_error.
            EngineBridge.getInstance().sendToEngine("paidError", e.getMessage());
            LogHelper.getInstance().error(TAG,"verify order Exception = ");
            e.printStackTrace();
            HashMap<String, Object> value = new HashMap<>();
            value.put("error_msg", e.getMessage());
            SensorsEventReporter.getInstance().track("verify_order_error", value);
        }finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts a JSON array of purchases in the request body and forwards the entries the backend
     * returns to the engine.
     */
    private void verifyList(String url, String order) {
        LogHelper.getInstance().error(TAG,"verifyList::" + url);
        InputStream is = null;
        BufferedReader br = null;
        OutputStream os = null;
        String result = null;
        try {
            URL u = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            connection.setReadTimeout(30 * 1000);
            // Output must be enabled before getOutputStream, or the body cannot be sent.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // The header is set before the stream opens, since request properties cannot change
            // once the connection is open.
            connection.setRequestProperty("Content-Type", "application/json");
            //开启流
            os = connection.getOutputStream();
            //发送数据
            os.write(order.getBytes());
            //刷新流，使数据立即发送到服务器
            os.flush();
            int code = connection.getResponseCode();
            if (code == 200) {
                // 正常响应，拿到输入流
                is = connection.getInputStream();
            } else {
                // 非正常响应拿到错误流
                is = connection.getErrorStream();
            }
            // 封装读取流
            br = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
            String temp = null;
            while (null != (temp = br.readLine())) {
                sb.append(temp);
            }
            result = sb.toString();
            LogHelper.getInstance().error(TAG,"verify list result = " + result);
            // Any non-200 status, or a server code other than 200, ends silently with only the log
            // line above.
            if(code == 200){
                JSONObject jsonObject = new JSONObject(result);
                int serverCode = jsonObject.optInt("code");
                if(serverCode == 200){
                    JSONArray data = jsonObject.optJSONArray("data");
                    if(data != null){
                        // The engine gets the backend's data array as incompleteList, and each
                        // product_id in it is logged as a purchase success.
                        EngineBridge.getInstance().sendToEngine("incompleteList", data.toString());
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject object = data.getJSONObject(i);
                            String productId = object.optString("product_id");
                            logPurchaseSuccess(productId);
                        }
                    }
                }
            }
        }catch (Exception e){
            // Errors reach only the log and analytics as verify_list_error; the engine is not
            // notified.
            LogHelper.getInstance().error(TAG,"verify list Exception = ");
            e.printStackTrace();
            HashMap<String, Object> value = new HashMap<>();
            value.put("error_msg", e.getMessage());
            SensorsEventReporter.getInstance().track("verify_list_error", value);
        }finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Closed after the reader so both streams are released on every path.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends a purchase event with the current product's details to Sensors and GameAnalytics;
     * nothing is sent until a product has been queried.
     */
    private void reportEvent(String type, String failType) {
        if(details == null){
            return;
        }
        HashMap<String, Object> value = new HashMap<>();
        value.put("purchase_id", details.getSku());
        value.put("purchase_scene", purchaseScene);
        value.put("purchase_type", details.getType());
        value.put("purchase_currency_code", details.getPriceCurrencyCode());
        // Micros become currency units, for example 4990000 becomes 4.99.
        value.put("purchase_price", details.getPriceAmountMicros() / 1000000.d);
        // The fail type key is added only for failure events.
        if(!TextUtils.isEmpty(failType)){
            value.put("purchase_failtype", failType);
        }
        SensorsEventReporter.getInstance().track(type, value);
        GameAnalyticsTracker.getInstance().logEvent(type, value) ;
    }

    /**
     * 上报充值成功数据
     * @param purchaseId 充值点
     */
    private void logPurchaseSuccess(String purchaseId) {
        // The logger exists only after init, so without it nothing is reported.
        if(logger == null)
            return;
        // 成功充值
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(purchaseId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // Queried as INAPP; when this query fails or returns no entry, the details of the last
        // chosen product are used instead.
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(), (billingResult, list) -> {
            String amountString = "";
            String currency = "";
            String productName = "";
            int cent = 0;
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null && list.size() != 0) {
                SkuDetails details = list.get(0);
                long micros = details.getPriceAmountMicros();
                // 货币转换成分
                cent = (int) (micros / 10000);
                // 货币转换成元
                double amount = micros / 1000000.d;
                amountString = Double.toString(amount);

                currency = details.getPriceCurrencyCode();
                productName = details.getTitle();
            }else if(this.details != null){
                long micros = this.details.getPriceAmountMicros();
                cent = (int) (micros / 10000);
                double amount = micros / 1000000.d;
                amountString = Double.toString(amount);
                currency = this.details.getPriceCurrencyCode();
                productName = this.details.getTitle();
            }
            // With no price or currency from either source, nothing is reported.
            if (TextUtils.isEmpty(amountString) || TextUtils.isEmpty(currency))
                return;
            // 上报到Facebook
            Bundle fbParams = new Bundle();
            fbParams.putString("fb_content_id", purchaseId);
            // Facebook receives the amount as a BigDecimal built from the string, with the product
            // id as content id.
            logger.logPurchase(new BigDecimal(amountString), Currency.getInstance(currency),
                    fbParams);
            LogHelper.getInstance().error(TAG, "logPurchaseSuccess::" + amountString + "::" + currency);

            // 上报游戏数据管理
            GameAnalytics.addBusinessEvent(currency, cent, productName, purchaseId, purchaseScene);

            // 上报adjust
            String eventToken = ConfigurationModel.getConfig().getGooglePayModel().getEventToken();
            // Adjust revenue is tracked only when the configuration supplies an event token.
            if (TextUtils.isEmpty(eventToken))
                return;
            AdjustEvent adjustEvent = new AdjustEvent(eventToken);
            // The revenue is parsed back from the same string sent to Facebook, so both report the
            // same amount.
            adjustEvent.setRevenue(Double.parseDouble(amountString), currency);
            Adjust.trackEvent(adjustEvent);
        });
    }

}
