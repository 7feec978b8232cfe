// Part of the AppLovin MAX stand-in: what its rewarded and interstitial ads share. A load answers on
// the main thread after the network's time; a shown ad stays on screen for its play time.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

abstract class FullscreenAd {
    /**
     * Fixed delays here; with the real SDK, load time depends on the networks and an ad stays up
     * until the user closes it.
     */
    static final long LOAD_MILLIS = 500;
    static final long PLAY_MILLIS = 1000;
    final Handler main = new Handler(Looper.getMainLooper());
    final String adUnitId;
    private final MaxAdFormat format;
    MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean loading;
    private MaxAd loaded;
    private MaxAd shown;

    FullscreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public synchronized void loadAd() {
        Log.i("AppLovin", "loadAd " + adUnitId);
        if (loading || loaded != null) {
            return;
        }
        loading = true;
        main.postDelayed(() -> {
            synchronized (this) {
                loading = false;
                if (MaxStandIn.fill) {
                    loaded = new MaxAd(adUnitId, format, MaxStandIn.revenue);
                }
            }
            if (loaded != null) {
                listener.onAdLoaded(loaded);
            } else {
                listener.onAdLoadFailed(adUnitId, new MaxError(204, "No Fill"));
            }
        }, LOAD_MILLIS);
    }

    public synchronized boolean isReady() {
        return loaded != null;
    }

    public synchronized void showAd() {
        Log.i("AppLovin", "showAd " + adUnitId);
        final MaxAd ad = loaded;
        if (ad == null) {
            return;
        }
        loaded = null;
        if (!MaxStandIn.display) {
            main.post(() -> listener.onAdDisplayFailed(ad, new MaxError(-23, "Failed to display")));
            return;
        }
        main.post(() -> {
            shown = ad;
            MaxStandIn.onScreen = this;
            listener.onAdDisplayed(ad);
            started(ad);
        });
        main.postDelayed(() -> {
            finished(ad);
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
            shown = null;
            MaxStandIn.onScreen = null;
            listener.onAdHidden(ad);
        }, PLAY_MILLIS);
    }

    void click() {
        if (shown != null) {
            listener.onAdClicked(shown);
        }
    }

    void started(MaxAd ad) {
    }

    void finished(MaxAd ad) {
    }
}
