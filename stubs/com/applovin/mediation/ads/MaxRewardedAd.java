// Stand-in for AppLovin's rewarded ad (com.applovin.mediation.ads.MaxRewardedAd): one per unit id;
// a shown ad starts, completes and rewards before its revenue is paid and it is hidden.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd extends FullscreenAd {
    static final Map<String, MaxRewardedAd> INSTANCES = new HashMap<>();

    private MaxRewardedAd(String adUnitId) {
        super(adUnitId, MaxAdFormat.REWARDED);
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return INSTANCES.computeIfAbsent(adUnitId, MaxRewardedAd::new);
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    @Override
    void started(MaxAd ad) {
        ((MaxRewardedAdListener) listener).onRewardedVideoStarted(ad);
    }

    @Override
    void finished(MaxAd ad) {
        ((MaxRewardedAdListener) listener).onRewardedVideoCompleted(ad);
        ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward());
    }
}
