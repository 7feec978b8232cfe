// Stand-in for AppLovin's banner (com.applovin.mediation.ads.MaxAdView): a real view that loads like
// the full-screen ads, shows its ad (displayed, then revenue paid) once it is on screen, and
// reports a tap on it as a click.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

public class MaxAdView extends FrameLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd ad;
    private boolean displayed;

    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
        this.adUnitId = adUnitId;
        setBackgroundColor(Color.DKGRAY);
        setOnClickListener(view -> {
            if (ad != null) {
                listener.onAdClicked(ad);
            }
        });
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    /**
     * Answers after the fixed full-screen load delay and never refreshes; the library's banner
     * reloads on its own until stopAutoRefresh is called.
     */
    public void loadAd() {
        Log.i("AppLovin", "loadAd " + adUnitId);
        main.postDelayed(() -> {
            if (!MaxStandIn.fill) {
                listener.onAdLoadFailed(adUnitId, new MaxError(204, "No Fill"));
                return;
            }
            ad = new MaxAd(adUnitId, MaxAdFormat.BANNER, MaxStandIn.revenue);
            displayed = false;
            listener.onAdLoaded(ad);
            displayIfShown();
        }, FullscreenAd.LOAD_MILLIS);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        main.post(this::displayIfShown);
    }

    private void displayIfShown() {
        if (ad == null || displayed || !isShown()) {
            return;
        }
        displayed = true;
        listener.onAdDisplayed(ad);
        if (revenueListener != null) {
            revenueListener.onAdRevenuePaid(ad);
        }
    }
}
