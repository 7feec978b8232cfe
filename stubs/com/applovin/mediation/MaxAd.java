// Stand-in for an AppLovin MAX ad (com.applovin.mediation.MaxAd): one filled ad of a unit, served
// by the stand-in network with the revenue set in MaxStandIn.
package com.applovin.mediation;

public class MaxAd {
    private static int served;
    private final String adUnitId;
    private final MaxAdFormat format;
    private final String creativeId;
    private final double revenue;

    public MaxAd(String adUnitId, MaxAdFormat format, double revenue) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.revenue = revenue;
        synchronized (MaxAd.class) {
            creativeId = "creative-" + (++served);
        }
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public String getNetworkName() {
        return "AppLovin";
    }

    public String getNetworkPlacement() {
        return adUnitId + "-placement";
    }

    public String getPlacement() {
        return null;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public double getRevenue() {
        return revenue;
    }
}
