// Stand-in for Adjust's attribution (com.adjust.sdk.AdjustAttribution): the fields the app reads.
package com.adjust.sdk;

/**
 * Unlike Adjust's class, this does not override equals or hashCode.
 */
public class AdjustAttribution {
    public String trackerName;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
    public String adid;
    public Double costAmount;
    public String costCurrency;

    @Override
    public String toString() {
        return "tn:" + trackerName + " net:" + network + " cam:" + campaign + " adg:" + adgroup
                + " cre:" + creative + " adid:" + adid + " ca:" + costAmount + " cc:" + costCurrency;
    }
}
