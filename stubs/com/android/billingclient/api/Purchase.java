// Stand-in for a Play Billing purchase (com.android.billingclient.api.Purchase): made by a paid flow
// of the stand-in, owned until consumed.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String originalJson;
    private final JSONObject json;
    final String type;
    private final AccountIdentifiers accountIdentifiers;
    volatile boolean acknowledged;

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    Purchase(String originalJson, String type, AccountIdentifiers accountIdentifiers) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
        this.type = type;
        this.accountIdentifiers = accountIdentifiers;
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public List<String> getSkus() {
        return Collections.singletonList(json.optString("productId"));
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    /**
     * Play Billing reads this from the purchase JSON, so a Purchase already held never changes;
     * here acknowledgePurchase flips it in place.
     */
    public boolean isAcknowledged() {
        return acknowledged;
    }
}
