package com.adjust.sdk;

/** Hands the listener of the Adjust stand-in's last configuration an attribution, as Adjust's server would. */
public final class Attributions {
    private Attributions() {
    }

    public static void deliver(String network) {
        AdjustAttribution attribution = null;
        if (network != null) {
            attribution = new AdjustAttribution();
            attribution.network = network;
            attribution.campaign = "spring";
            attribution.costAmount = 1.25;
            attribution.costCurrency = "USD";
        }
        Adjust.config.attributionListener.onAttributionChanged(attribution);
    }
}
