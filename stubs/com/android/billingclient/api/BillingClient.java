// Stand-in for Google Play Billing's client (com.android.billingclient.api.BillingClient): connects
// with OK, answers product queries from the stand-in's catalogue and purchase queries from what is
// owned, and answers every launched flow unpaid (USER_CANCELED) unless a test made it pay. Answers
// come on the main thread; calls are written to the log as "Billing".
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    private static final String TAG = "Billing";
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Play Billing's build throws without a context, a listener or enablePendingPurchases;
         * this one checks none of them.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Setup always succeeds on the main looper, and onBillingServiceDisconnected is never called,
     * whereas Play Billing can fail setup or lose the service.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        Log.i(TAG, "startConnection");
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        Log.i(TAG, "querySkuDetails " + params.type + " " + params.skus);
        main.post(() -> {
            if (!ready) {
                responseListener.onSkuDetailsResponse(disconnected(), null);
                return;
            }
            List<SkuDetails> found = new ArrayList<>();
            for (SkuDetails details : BillingStandIn.catalogue()) {
                if (details.getType().equals(params.type) && params.skus.contains(details.getSku())) {
                    found.add(details);
                }
            }
            responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
        });
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        Log.i(TAG, "queryPurchases " + skuType);
        main.post(() -> {
            if (!ready) {
                responseListener.onQueryPurchasesResponse(disconnected(), Collections.emptyList());
                return;
            }
            List<Purchase> found = new ArrayList<>();
            synchronized (BillingStandIn.owned) {
                for (Purchase purchase : BillingStandIn.owned) {
                    if (purchase.type.equals(skuType)) {
                        found.add(purchase);
                    }
                }
            }
            responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), found);
        });
    }

    /**
     * Play Billing answers SERVICE_DISCONNECTED here when not ready and ITEM_ALREADY_OWNED for an
     * unconsumed in-app product; this always returns OK, and a paid flow adds another purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails details = params.skuDetails;
        Log.i(TAG, "launchBillingFlow " + details.getSku() + " account " + params.accountId + " profile " + params.profileId);
        boolean pay = BillingStandIn.takePayNextFlow();
        main.post(() -> {
            if (!pay) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
                return;
            }
            Purchase purchase;
            try {
                JSONObject json = new JSONObject();
                json.put("productId", details.getSku());
                json.put("purchaseState", Purchase.PurchaseState.PURCHASED);
                json.put("purchaseTime", System.currentTimeMillis());
                json.put("purchaseToken", UUID.randomUUID().toString());
                if (SkuType.SUBS.equals(details.getType())) {
                    json.put("autoRenewing", true);
                }
                purchase = new Purchase(json.toString(), details.getType(),
                        new AccountIdentifiers(params.accountId, params.profileId));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            synchronized (BillingStandIn.owned) {
                BillingStandIn.owned.add(purchase);
            }
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases);
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /**
     * Unlike Play Billing, neither this nor consumeAsync checks readiness before answering.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Log.i(TAG, "acknowledgePurchase " + params.purchaseToken);
        Purchase purchase = find(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result(purchase)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Log.i(TAG, "consume " + params.purchaseToken);
        Purchase purchase = find(params.purchaseToken);
        synchronized (BillingStandIn.owned) {
            BillingStandIn.owned.remove(purchase);
        }
        main.post(() -> responseListener.onConsumeResponse(result(purchase), params.purchaseToken));
    }

    private static Purchase find(String token) {
        synchronized (BillingStandIn.owned) {
            for (Purchase purchase : BillingStandIn.owned) {
                if (purchase.getPurchaseToken().equals(token)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    private static BillingResult result(Purchase purchase) {
        return purchase == null
                ? new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned")
                : new BillingResult(BillingResponseCode.OK, "");
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected");
    }
}
