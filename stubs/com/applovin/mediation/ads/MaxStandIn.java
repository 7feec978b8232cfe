// Settings of the AppLovin MAX stand-in for a run or a test: whether ads fill, whether a shown
// full-screen ad displays, the revenue of the next ads, and a user's tap on the full-screen ad on
// screen (a banner is tapped with performClick).
package com.applovin.mediation.ads;

public final class MaxStandIn {
    public static volatile boolean fill = true;
    public static volatile boolean display = true;
    public static volatile double revenue = 0.002;
    static volatile FullscreenAd onScreen;

    private MaxStandIn() {
    }

    public static void clickAdOnScreen() {
        FullscreenAd ad = onScreen;
        if (ad != null) {
            ad.click();
        }
    }
}
