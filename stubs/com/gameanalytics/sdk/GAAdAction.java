// Stand-in for GameAnalytics' enum (com.gameanalytics.sdk.GAAdAction): the values the app uses.
package com.gameanalytics.sdk;

public enum GAAdAction {
    Undefined, Request, Show, Clicked, RewardReceived
}
