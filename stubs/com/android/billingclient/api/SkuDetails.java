// Stand-in for Play Billing's product details (com.android.billingclient.api.SkuDetails): one line of
// the stand-in's catalogue.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String sku;
    private final String type;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;
    private final String title;

    /**
     * The library's public constructor takes a JSON string instead.
     */
    SkuDetails(String sku, String type, String price, long priceAmountMicros, String priceCurrencyCode, String title) {
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.title = title;
    }

    /**
     * Rebuilt from these six fields; the library returns the JSON it was built from.
     */
    public String getOriginalJson() {
        try {
            return new JSONObject()
                    .put("productId", sku)
                    .put("type", type)
                    .put("price", price)
                    .put("price_amount_micros", priceAmountMicros)
                    .put("price_currency_code", priceCurrencyCode)
                    .put("title", title)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getTitle() {
        return title;
    }
}
