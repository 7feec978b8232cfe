// Part of the Play Billing stand-in: the catalogue (catalogue.tsv beside this file), the purchases
// that are owned, and the one setting a test may make: pay the next billing flow. Without it every
// flow answers unpaid.
package com.android.billingclient.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class BillingStandIn {
    static final List<Purchase> owned = new ArrayList<>();
    private static List<SkuDetails> catalogue;
    private static volatile boolean payNextFlow;

    private BillingStandIn() {
    }

    /** Makes the next launched billing flow pay, as a user who completes the purchase would. */
    public static void payNextFlow() {
        payNextFlow = true;
    }

    static boolean takePayNextFlow() {
        boolean pay = payNextFlow;
        payNextFlow = false;
        return pay;
    }

    static synchronized List<SkuDetails> catalogue() {
        if (catalogue != null) {
            return catalogue;
        }
        List<SkuDetails> products = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                BillingStandIn.class.getResourceAsStream("catalogue.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty() && !line.startsWith("#")) {
                    String[] f = line.split("\t");
                    products.add(new SkuDetails(f[0], f[1], f[2], Long.parseLong(f[3]), f[4], f[5]));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("catalogue.tsv", e);
        }
        catalogue = products;
        return catalogue;
    }
}
