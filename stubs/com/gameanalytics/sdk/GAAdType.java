// Stand-in for GameAnalytics' enum (com.gameanalytics.sdk.GAAdType): the values the app uses.
package com.gameanalytics.sdk;

public enum GAAdType {
    Undefined, RewardedVideo, Interstitial
}
