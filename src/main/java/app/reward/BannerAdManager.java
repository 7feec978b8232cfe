/*
 * Manages a single banner ad built on AppLovin MAX. The caller sets the ad unit id and then calls
 * initialize with an activity and an optional container, which creates the MaxAdView and starts
 * loading. showAd clears pendingShow and asks updateVisibility to attach or reveal the view on the
 * UI thread. A later successful load reveals it again silently only while pendingShow is false.
 * closeBanner hides the view and sets pendingShow again, so loads stay invisible until the next
 * showAd, while load and display failures reload immediately.
 */
package app.reward;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.miremex.pro.TaichiTool;

import app.analytics.EngineBridge;
import analytics.const_.SensorsEventReporter;
import app.base.LogHelper;

public class BannerAdManager {

    private static final String TAG = "AcmeBannerAd";
    /**
     * Created eagerly; the private constructor leaves getInstance as the only way to reach it.
     */
    private static BannerAdManager INSTANCE = new BannerAdManager();
    private MaxAdView adView;
    /**
     * When true, updateVisibility sets the view to GONE. It is cleared when a view is created and
     * on each successful load, and set again on a load failure.
     */
    private boolean hidden;
    private Activity activity;
    /**
     * Banner height in pixels, fixed in initialize from 90 dp on tablets or 50 dp otherwise.
     */
    private int adHeight;
    private int screenWidth;
    /**
     * May be null, in which case the banner is added over the activity content with
     * addContentView.
     */
    private ViewGroup container;
    private String adUnitId;

    /**
     * Starts hidden and pending, so nothing can appear before initialize and showAd have both run.
     */
    private BannerAdManager() {
        adUnitId = "";
        activity = null;
        container = null;
        hidden = true;
        pendingShow = true;
    }

    public static BannerAdManager getInstance() {
        return INSTANCE;
    }

    /**
     * True until showAd is called and again after closeBanner; onAdLoaded only reveals the banner
     * while this is false.
     */
    private boolean pendingShow;

    // 显示横幅
    public void showAd() {
        // Cleared before updating so that a load finishing after this call also reveals the
        // banner; showAd passes silent=false so onBannerShow is sent.
        pendingShow = false;
        updateVisibility(false);
    }

    /*** 初始化信息 start ****/
    public BannerAdManager setAdUnitId(String id) {
        adUnitId = id;
        return this;
    }

    public void initialize(Activity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
        createAdView();
        // screenWidth and adHeight are read only when updateVisibility attaches the view, not by
        // createAdView itself.
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // 根据设备类型确定横幅高度
        boolean isTablet = AppLovinSdkUtils.isTablet(activity);
        // Converted to pixels for the current density, for example 50 dp at a density of 3 gives
        // 150 px.
        adHeight = AppLovinSdkUtils.dpToPx(activity, isTablet ? 90 : 50);
    }

    private void createAdView() {
        // With no unit id only an error is logged; adView stays null, so updateVisibility and
        // closeBanner do nothing.
        if (TextUtils.isEmpty(adUnitId)) {
            LogHelper.getInstance().error(TAG, "unit is is empty");
        } else {
            // Marked visible before any ad arrives, so an early showAd already attaches the empty
            // view at the bottom.
            hidden = false;
            adView = new MaxAdView(adUnitId, activity);
            adView.setListener(new MaxAdViewAdListener() {

                @Override
                public void onAdExpanded(MaxAd ad) {
                    LogHelper.getInstance().error(TAG, "onAdExpanded:" + ad.getAdUnitId());
                    SensorsEventReporter.getInstance().trackAdInfo("banner_onAdExpanded", ad);
                }

                @Override
                public void onAdCollapsed(MaxAd ad) {
                    LogHelper.getInstance().error(TAG, "onAdCollapsed:" + ad.getAdUnitId());
                    SensorsEventReporter.getInstance().trackAdInfo("banner_onAdCollapsed", ad);
                }

                @Override
                public void onAdLoaded(MaxAd ad) {
                    LogHelper.getInstance().error(TAG, "onAdLoaded--" + ad.getAdUnitId());
                    hidden = false;
                    // Revealed only if showAd was requested and not closed since; silent=true
                    // avoids a second onBannerShow.
                    if (!pendingShow) {
                        updateVisibility(true);
                    }
                }

                @Override
                public void onAdLoadFailed(String adUnitId, MaxError error) {
                    if (error != null) {
                        LogHelper.getInstance().error(TAG, "load_failed--" + adUnitId + "::" + error.getCode() + "::" + error.getMessage() + "::" + error.getAdLoadFailureInfo());
                    }
                    // Hides the banner on the next visibility update and requests a new ad
                    // straight away, with no delay or attempt count.
                    hidden = true;
                    adView.loadAd();
                }

                @Override
                public void onAdDisplayed(MaxAd ad) {
                    LogHelper.getInstance().error(TAG, "onAdDisplayed:" + ad.getAdUnitId());
                    // The same revenue value is passed to both reportThreshold and reportTotal.
                    TaichiTool.getInstance().reportImpression(ad);
                    TaichiTool.getInstance().reportThreshold(ad.getRevenue());
                    TaichiTool.getInstance().reportTotal(ad.getRevenue());
                }

                @Override
                public void onAdHidden(MaxAd ad) {
                    SensorsEventReporter.getInstance().trackAdInfo("banner_onAdHidden", ad);
                    LogHelper.getInstance().error(TAG, "onAdHidden:" + ad.getAdUnitId());
                    // A hide reported by the SDK is handled like a user close, including the
                    // onBannerClose engine event.
                    closeBanner();
                }

                @Override
                public void onAdClicked(MaxAd ad) {
                    SensorsEventReporter.getInstance().trackAdInfo("banner_onAdClicked", ad);
                    LogHelper.getInstance().error(TAG, "onAdClicked:" + ad.getAdUnitId());
                    EngineBridge.getInstance().sendToEngine("onBannerClicked", "");
                }

                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                    if (error != null) {
                        SensorsEventReporter.getInstance().trackAdError("banner_onAdDisplayFailed", error);
                        LogHelper.getInstance().error(TAG, "onAdDisplayFailed:" + ad.getAdUnitId() + "::" + error.getCode() + "::" + error.getMessage() + "::" + error.getWaterfall());
                    }
                    // A display failure reloads without changing hidden or pendingShow.
                    adView.loadAd();
                }
            });
            adView.loadAd();
        }
        // The revenue listener is attached only when createAdView actually built a view.
        if (adView != null) {
            adView.setRevenueListener(new MaxAdRevenueListener() {
                @Override
                public void onAdRevenuePaid(MaxAd ad) {
                    LogHelper.getInstance().error(TAG, "onAdRevenuePaid:" + ad.getAdUnitId() + "revenue::" + ad.getRevenue());
                    SensorsEventReporter.getInstance().trackAdInfo("banner_onAdRevenuePaid", ad);
                }
            });
        }
    }
    /*** 初始化信息 end ****/


    /**
     * 控制显示与隐藏
     *
     * @param silent 是否隐式的显示出来
     */
    private void updateVisibility(final boolean silent) {
        // Nothing happens without a view or activity; every view change is posted with
        // runOnUiThread, so callers and SDK callbacks on any thread can call this.
        if (adView != null && hasActivity()) {
            if (hidden) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adView.setVisibility(View.GONE);
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adView.setVisibility(View.VISIBLE);

                        // An already attached banner only needs its visibility changed; adding the
                        // same view to a second parent would throw IllegalStateException.
                        if (adView.getParent() != null) {
                            return;
                        }
                        if (container != null) {
                            // Layout params must match the container type: FrameLayout uses bottom
                            // gravity, RelativeLayout aligns to the parent bottom, and any other
                            // ViewGroup is given FrameLayout params centred at the bottom.
                            if (container instanceof FrameLayout) {
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth, adHeight, Gravity.BOTTOM);
                                container.addView(adView, params);
                            } else if (container instanceof RelativeLayout) {
                                RelativeLayout.LayoutParams params =
                                        new RelativeLayout.LayoutParams(screenWidth, adHeight);
                                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                container.addView(adView, params);
                            } else {
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth, adHeight);
                                params.bottomMargin = 0;
                                params.gravity = Gravity.BOTTOM | Gravity.CENTER;
                                container.addView(adView, params);
                            }
                        } else {
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth, adHeight);
                            params.bottomMargin = 0;
                            params.gravity = Gravity.BOTTOM | Gravity.CENTER;
                            activity.addContentView(adView, params);
                        }

                        // onBannerShow is sent only for showAd requests; attachments triggered by
                        // a load are silent.
                        if (!silent) {
                            EngineBridge.getInstance().sendToEngine("onBannerShow", "");
                        }
                    }
                });
            }
        }
    }

    private boolean hasActivity() {
        return activity != null;
    }

    // 关闭
    public void closeBanner() {
        if (adView != null) {
            // Hides without detaching, so a later showAd only has to make the view visible again;
            // hidden is left unchanged.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pendingShow = true;
                    adView.setVisibility(View.GONE);
                    EngineBridge.getInstance().sendToEngine("onBannerClose", "");
                }
            });
        }
    }

}
