// Stand-in for GameAnalytics' enum (com.gameanalytics.sdk.GAResourceFlowType): the values the app uses.
package com.gameanalytics.sdk;

public enum GAResourceFlowType {
    Source, Sink
}
